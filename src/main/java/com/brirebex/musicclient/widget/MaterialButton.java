/*
 * Custom view that draws a press ripple and fires a click on a short tap. Touch events record the
 * press and start redraws. Each dispatchDraw then grows the circle by DIFFUSE_GAP, asking for
 * another frame after 20 ms, until it reaches maxRadio. clearData ends the ripple. DIFFUSE_GAP and
 * TAP_TIMEOUT are static, so every instance shares them.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.brirebex.musicclient.lite.R;
import com.brirebex.musicclient.theme.ThemeManager;

public class MaterialButton extends View {

    private Paint colorPaint;
    private Paint bottomPaint;
    private int eventX;
    private int eventY;
    private static final int INVALIDATE_DURATION = 20;
    /**
     * Holds the long-press timeout, set by each constructor; a release sooner than this counts as
     * quick.
     */
    private static int TAP_TIMEOUT;
    private long downTime = 0;
    private boolean isPushButton;
    /**
     * Ripple growth per frame in pixels: 10 while held, 30 after a quick release. It is static, so
     * one button's change affects all of them.
     */
    private static int DIFFUSE_GAP = 10;
    private int shaderRadio;
    private int pointX;
    private int pointY;
    private int maxRadio;
    private Context mContext;
    private int viewWidth;
    private int viewHeight;

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initPaint();
        TAP_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    }

    private void initPaint() {
        colorPaint = new Paint();
        bottomPaint = new Paint();
        colorPaint.setColor(getResources().getColor(R.color.material_color));
        bottomPaint.setColor(getResources().getColor(ThemeManager.getInstance(mContext).getTheme()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the first press time until clearData resets it to 0.
                if (downTime == 0) {
                    downTime = SystemClock.elapsedRealtime();
                }
                eventX = (int) event.getX();
                eventY = (int) event.getY();
                // The ripple may grow to 90% of half the larger side. Example: 200x80 gives
                // 200/10*9/2 = 90.
                countMaxRadio();
                isPushButton = true;
                postInvalidateDelayed(INVALIDATE_DURATION);
                break;
            case MotionEvent.ACTION_UP:
                // A release within 20 pixels of the press is a tap. The click is delayed 150 ms so
                // the ripple is still visible when it fires.
                if (Math.abs(event.getX() - eventX) < 20
                        && Math.abs(event.getY() - eventY) < 20) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearData();
                            callOnClick();
                        }
                    }, 150);
                } else {
                    clearData();
                }
                // falls through to the tap-timeout handling
            case MotionEvent.ACTION_CANCEL:
                // A quick release speeds up the ripple so it finishes fast; a long hold clears it
                // at once.
                if (SystemClock.elapsedRealtime() - downTime < TAP_TIMEOUT) {
                    DIFFUSE_GAP = 30;
                    postInvalidate();
                } else {
                    clearData();
                }
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void countMaxRadio() {
        if (viewWidth > viewHeight) {
            maxRadio = (int) (viewWidth / 10.0f * 9 / 2);
        } else {
            maxRadio = (int) (viewHeight / 10.0f * 9 / 2);
        }
    }

    private void clearData() {
        downTime = 0;
        DIFFUSE_GAP = 10;
        isPushButton = false;
        shaderRadio = 0;
        postInvalidate();
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isPushButton) {
            canvas.save();
            // pointX and pointY are never assigned and stay 0, so the clip covers the whole view.
            canvas.clipRect(pointX, pointY,
                    pointX + viewWidth, pointY + viewHeight);
            // The circle is centred on the view, not on the touch point.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2,
                    shaderRadio, colorPaint);
            canvas.restore();
            // Example: with gap 10 and maxRadio 90, the circle grows for about nine 20 ms frames.
            if (shaderRadio < maxRadio) {
                postInvalidateDelayed(INVALIDATE_DURATION, pointX, pointY, pointX + viewWidth,
                        pointY + viewHeight);
                shaderRadio += DIFFUSE_GAP;
            }
        }
    }
}
