/*
 * White loading indicator that draws eight balls along an arc of a circle centred in the view,
 * with radii taken from an eight-entry table. onDraw derives the circle radius from the canvas
 * height, fills the radius table once and draws. If no painter is running, the draw submits
 * BallPainter to the app's task pool. The painter advances every ball's size level each 200 ms and
 * requests a redraw until the view is hidden, its activity finishes or setVisibility clears
 * mIsRun.
 */
package com.brirebex.musicclient.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.lite.AppMRadar;
import com.brirebex.musicclient.lite.R;

public class BallRoundProgressBar extends View {
    private static final int mBallSize = 8;
    private int[] mBallSizeType = new int[mBallSize];
    /**
     * Levels start staggered from 0 to 7 around the arc.
     */
    private int[] mBallsSize = new int[] { 0, 1, 2, 3, 4, 5, 6, mBallSize - 1 };
    private boolean[] mBallsState = new boolean[] { true, true, true, true,
            true, true, true, true };

    private int mRadius;// 半径
    public static final float DEFAULT_FROM_DEGREES = -90f;
    /**
     * −90° is the top, because canvas y grows downward. The arc runs clockwise to 225°, a span of
     * 315°.
     */
    public static final float DEFAULT_TO_DEGREES = 225f;

    private float mFromDegrees = DEFAULT_FROM_DEGREES;
    private float mToDegrees = DEFAULT_TO_DEGREES;

    private volatile boolean mIsStart = false;// 是否绘制渲染中
    private volatile boolean mIsRun = true;

    private Activity mActivity;
    private Paint mPaint;
    private BallPainter mPainter;
    private Canvas mCanvas;
    private boolean isRefresh;
    private double size = 0.8;

    public BallRoundProgressBar(Context context, AttributeSet set) {
        super(context, set);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPainter = new BallPainter();
    }

    private void refresh() {
        if (!isRefresh) {
            // Adds the result of dip2px for 1 to every radius before scaling by 0.8. Example: 5 +
            // 3 = 8, × 0.8 = 6.4, truncated to 6.
            int offset = MRadarUtil.dip2px(getContext(), 1);
            mBallSizeType[0] = (int) ((getResources().getDimensionPixelSize(
                    R.dimen.ball_r_1) + offset) * size);
            mBallSizeType[1] = (int) ((getResources().getDimensionPixelSize(
                    R.dimen.ball_r_2)+ offset) * size);
            mBallSizeType[2] = (int) ((getResources().getDimensionPixelSize(
                    R.dimen.ball_r_3)+ offset) * size);
            mBallSizeType[3] = (int) ((getResources().getDimensionPixelSize(
                    R.dimen.ball_r_4)+ offset) * size);
            mBallSizeType[4] = (int) ((getResources().getDimensionPixelSize(
                    R.dimen.ball_r_5)+ offset) * size);
            mBallSizeType[5] = (int) ((getResources().getDimensionPixelSize(
                    R.dimen.ball_r_6) + offset)* size);
            mBallSizeType[6] = (int) ((getResources().getDimensionPixelSize(
                    R.dimen.ball_r_7)+ offset) * size);
            mBallSizeType[7] = (int) ((getResources().getDimensionPixelSize(
                    R.dimen.ball_r_8)+ offset) * size);
            isRefresh = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.mCanvas = canvas;
        // Example: height 300 minus a dip2px(15) result of 45 gives a radius of 105.
        mRadius = mCanvas.getHeight() / 2 - MRadarUtil.dip2px(getContext(), 15);
        refresh();
        drawBall();
    }

    private void drawBall() {
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        // Eight balls leave seven gaps, so they sit 45° apart: −90, −45, 0, … 225.
        float arcDegrees = (mToDegrees - mFromDegrees) / (mBallsSize.length - 1);
        float degrees = mFromDegrees;
        for (int i = 0; i < mBallsSize.length; i++) {
            float x = (float) (cx + mRadius * Math.cos(Math.toRadians(degrees)));
            float y = (float) (cy + mRadius * Math.sin(Math.toRadians(degrees)));
            mCanvas.drawCircle(x, y, mBallSizeType[mBallsSize[i]], mPaint);
            degrees = degrees + arcDegrees;
        }
        // The animation task is started when none runs; it clears mIsStart when it ends.
        if (!mIsStart) {
            mIsStart = true;
            AppMRadar.getInstance().submitTask(mPainter);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE) {
            mIsRun = true;
        } else {
            mIsRun = false;
        }
        super.setVisibility(visibility);
    }

    class BallPainter implements Runnable {
        @Override
        public void run() {
            while (mIsRun) {
                for (int i = 0; i < mBallsSize.length; i++) {
                    if (mBallsState[i]) {
                        if (mBallsSize[i] - 1 < 0) {
                            mBallsState[i] = true;
                        }
                    } else {
                        if (mBallsSize[i] + 1 >= mBallSizeType.length) {
                            mBallsState[i] = true;
                        }
                    }
                    // The modulo keeps levels within 0 to 6 after the first tick. The last ball
                    // starts at 7 and goes to (7 + 1) % 7 = 1, then each ball climbs to 6 and
                    // wraps to 0.
                    mBallsSize[i] = (mBallsSize[i] + 1) % 7;
                    Logger.e("View", i + "mBallsSize i:" + mBallsSize[i]);
                }
                // Checked after each step. Clearing mIsStart on exit lets a later onDraw submit a
                // new painter.
                if (getVisibility() != View.VISIBLE
                        || (mActivity != null && mActivity.isFinishing())) {
                    mIsStart = false;
                    return;
                }
                try {
                    // An interrupt is only printed, and the loop continues at this slower 200 ms
                    // pace.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                postInvalidate();
            }
            mIsStart = false;
        }
    };
}
