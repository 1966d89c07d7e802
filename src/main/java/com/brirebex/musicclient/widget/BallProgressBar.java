/*
 * Loading indicator that draws six balls in a row in the theme colour, each cycling through six
 * radii so the row pulses. onDraw picks a scale from the canvas size against the screen, fills the
 * radius table once, centres the row and draws it. If no painter is running, the draw submits
 * BallPainter to the app's task pool. The painter changes each ball's size level every 80 ms and
 * requests a redraw. It stops when the view is hidden, its activity finishes, or setVisibility
 * clears mIsRun.
 */
package com.brirebex.musicclient.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.lite.AppMRadar;
import com.brirebex.musicclient.lite.R;
import com.brirebex.musicclient.theme.ThemeManager;

public class BallProgressBar extends View {
    private static final int mBallSize = 6;
    /**
     * mBallSizeType holds radii by level in pixels. mBallsSize holds each ball's level, starting
     * at 0 through 5. mBallsState true means the ball is shrinking.
     */
    private int[] mBallSizeType = new int[mBallSize];
    private int[] mBallsSize = new int[] { 0, 1, 2, 3, 4, mBallSize - 1 };
    private boolean[] mBallsState = new boolean[] { true, true, true, true, true,
            true };

    private int mStartX;// 开始位置
    private int mCenterY;// 中心Y坐标
    private int mSpaceWidth = 2;// 间隔宽度

    /**
     * Volatile because the painter thread and the UI thread both read and write these flags.
     */
    private volatile boolean mIsStart = false;// 是否绘制渲染中
    private volatile boolean mIsRun = true;

    private Activity mActivity;
    private Paint mPaint;
    private BallPainter mPainter;
    private Canvas mCanvas;
    private boolean isRefresh;
    private double size = 1.5;

    public BallProgressBar(Context context, AttributeSet set) {
        super(context, set);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        mPaint = new Paint();
        int color = getResources().getColor(
                ThemeManager.getInstance(context).getTheme());
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPainter = new BallPainter();
    }

    private void refresh() {
        // The table is filled only once, using the scale in effect at the first onDraw. Example: a
        // 10 px dimen × 1.6 gives 16 px.
        if (!isRefresh) {
            mBallSizeType[0] = (int) (getResources().getDimensionPixelSize(
                    R.dimen.ball_r_1) * size);
            mBallSizeType[1] = (int) (getResources().getDimensionPixelSize(
                    R.dimen.ball_r_2) * size);
            mBallSizeType[2] = (int) (getResources().getDimensionPixelSize(
                    R.dimen.ball_r_3) * size);
            mBallSizeType[3] = (int) (getResources().getDimensionPixelSize(
                    R.dimen.ball_r_4) * size);
            mBallSizeType[4] = (int) (getResources().getDimensionPixelSize(
                    R.dimen.ball_r_5) * size);
            mBallSizeType[5] = (int) (getResources().getDimensionPixelSize(
                    R.dimen.ball_r_6) * size);
            mSpaceWidth = (int) (getResources().getDimensionPixelSize(
                    R.dimen.ball_space_width) * size);
            isRefresh = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.mCanvas = canvas;
        // The scale is 1.2 only when both width and height differ from the screen's. If either one
        // matches, the scale is 1.6.
        if ((mCanvas.getHeight() != (MRadarUtil.getHeight(getContext())))
                && (mCanvas.getWidth() != MRadarUtil.getWidth(getContext()))) {
            size = 1.2;
        } else {
            size = 1.6;
        }

        refresh();
        // 生成通用位置属性
        this.mCenterY = mCanvas.getHeight() / 2;
        // Example: width 1080, spacing 4 and largest radius 16 give 540 − (2 + 8 + 96) = 434.
        this.mStartX = mCanvas.getWidth() / 2
                - (mSpaceWidth / 2
                + (mSpaceWidth * 2) + (mBallSizeType[(mBallSizeType.length - 1)] * (mBallSize)));

        drawBall();
    }

    private void drawBall() {
        for (int i = 0; i < mBallsSize.length; i++) {
            // Centres sit one largest diameter plus a gap apart. With 434, 16 and 4, they fall at
            // 450, 486, 522 and so on.
            int x = mStartX + mBallSizeType[mBallSizeType.length - 1] +
                    ((mBallSizeType[mBallSizeType.length - 1] * 2) + mSpaceWidth) * i;
            mCanvas.drawCircle(x, mCenterY, mBallSizeType[mBallsSize[i]], mPaint);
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
            // The theme colour is re-read each time the view becomes visible. Setting mIsRun does
            // not start a painter itself, but the next onDraw does if none is running.
            int color = getResources().getColor(
                    ThemeManager.getInstance(getContext()).getTheme());
            mPaint.setColor(color);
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
                // A shrinking ball at level 0 turns to growing before it steps, and a growing ball
                // at 5 turns to shrinking. So levels bounce 0→1→…→5→4→…→0 over 10 ticks.
                for (int i = 0; i < mBallsSize.length; i++) {
                    if (mBallsState[i]) {
                        if (mBallsSize[i] - 1 < 0) {
                            mBallsState[i] = false;
                        }
                    } else {
                        if (mBallsSize[i] + 1 >= mBallSizeType.length) {
                            mBallsState[i] = true;
                        }
                    }
                    if (mBallsState[i]) {
                        mBallsSize[i] = mBallsSize[i] - 1;
                    } else {
                        mBallsSize[i] = mBallsSize[i] + 1;
                    }
                }
                // Checked after each step. Clearing mIsStart on exit lets a later onDraw submit a
                // new painter.
                if (getVisibility() != View.VISIBLE
                        || (mActivity != null && mActivity.isFinishing())) {
                    mIsStart = false;
                    return;
                }
                try {
                    // An interrupt is only printed, and the loop continues.
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                postInvalidate();
            }
            mIsStart = false;
        }
    };
}
