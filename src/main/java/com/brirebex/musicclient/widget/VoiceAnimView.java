/*
 * Draws two concentric circles at the view centre in a low-alpha white. One is a filled circle of
 * radius size. The other is a 2dp-stroked ring 30dp further out. VoiceAnimThread feeds sizes
 * through setSize, which uses postInvalidate so calls from that thread are accepted.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belleto.sdk.utils.Logger;
import com.brirebex.musicclient.common.MRadarUtil;

public class VoiceAnimView extends View {

    private static final String TAG = "VoiceCircleView";

    private Paint paint_circle;
    private Paint paint_line;
    private int color = 0x1EFFFFFF;
    /**
     * Radius in pixels, half the value given to setSize.
     */
    private int size;

    public VoiceAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint_circle = new Paint();
        paint_circle.setStrokeWidth(1);
        paint_circle.setStyle(Paint.Style.FILL);
        paint_circle.setAntiAlias(true);
        paint_circle.setColor(color);

        paint_line = new Paint();
        int width = MRadarUtil.dip2px(context, 2);
        Logger.e(TAG, "width:" + width);
        paint_line.setStrokeWidth(MRadarUtil.dip2px(context, 2));
        paint_line.setStyle(Paint.Style.STROKE);
        paint_line.setAntiAlias(true);
        paint_line.setColor(color);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre uses integer division, so it can sit half a pixel off for odd dimensions.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, size, paint_circle);

        canvas.drawCircle(getWidth() / 2, getHeight() / 2, size + MRadarUtil.dip2px(getContext(), 30), paint_line);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        // The value is halved as a diameter-to-radius step, so setSize(300) makes getSize return
        // 150.
        this.size = size / 2;
        postInvalidate();
    }

}
