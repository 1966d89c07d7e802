/*
 * TextView that draws a horizontal track across its middle and a cover bitmap whose right edge
 * sits at the progress percentage of the width. onPreDraw records the size and clears the
 * background before each draw. onDraw calls invalidate every time, so the view redraws
 * continuously and picks up setProgress values without another call.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brirebex.musicclient.lite.R;

public class PlayProgressBar extends TextView {

    private Paint      mPaintNor;
    private Paint      mPaintProgress;
    private int        mMaxWidth;
    private int        mMaxHeight;
    private int        mProgress;
    private Bitmap     mBitmap;
    private int        mProgressWidth;

    public PlayProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Track thickness in pixels, taken from a dimension resource.
        int progressHeight = context.getResources().getDimensionPixelSize(R.dimen.progress_width);

        mPaintNor = new Paint();
        mPaintNor.setColor(getResources().getColor(R.color.progress));
        mPaintNor.setStrokeWidth(progressHeight);

        mPaintProgress = new Paint();

        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_cover);
        // The bitmap's width is subtracted when drawing, so its right edge, not its left, marks
        // the progress.
        mProgressWidth = mBitmap.getWidth();
    }

    public void setProgress(int progress) {
        // Expected range is 0 to 100, since onDraw divides by 100.
        mProgress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(0, mMaxHeight/2, mMaxWidth, mMaxHeight/2, mPaintNor);
        if(mProgress != 0) {
            // Example: width 400, progress 25 and bitmap width 40 give x = 400*25/100 - 40 = 60.
            // Progress 0 draws no bitmap.
            canvas.drawBitmap(mBitmap, mMaxWidth*mProgress/100 - mProgressWidth, 0, mPaintProgress);
        }
        invalidate();
    }

    @Override
    public boolean onPreDraw() {

        // Cleared before every draw, so any background set elsewhere never shows.
        setBackgroundResource(0);

        mMaxWidth = getWidth();
        mMaxHeight = getHeight();
        return super.onPreDraw();
    }
}
