/*
 * Draws a progress ring in the theme color and recolours it when the theme changes. The ring is an
 * arc of sweeprote degrees, 60 dp in radius and 3 dp thick, centred in the view. RoteThread
 * advances the arc through setSweeprote from its own thread.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.theme.ThemeManager;
import com.brirebex.musicclient.theme.ThemeObserver;

public class RoteView extends View implements ThemeObserver {
	RectF rect = new RectF();
	private int xy;
	private int sweeprote;
	private int stroke_width;
	private Paint mPaintRote;

	public RoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		xy = MRadarUtil.dip2px(context, 60);
		stroke_width = MRadarUtil.dip2px(context, 3);

		mPaintRote = new Paint();
		mPaintRote.setStrokeWidth(stroke_width);
		mPaintRote.setStyle(Paint.Style.STROKE);
		mPaintRote.setAntiAlias(true);
		
		mPaintRote.setColor(context.getResources().getColor(ThemeManager.getInstance(context).getTheme()));
		ThemeManager.getInstance(context).registerThemeObservers(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int x = getWidth() / 2;
		int y = getHeight() / 2;
		rect.set(x - xy, y - xy, x + xy, y + xy);
		// The arc starts at -90, the top of the circle, and sweeps clockwise, so any value of 360
		// or more draws the full ring.
		canvas.drawArc(rect, -90, sweeprote, false, mPaintRote);
	}

	public int getSweeprote() {
		return sweeprote;
	}

	public void setSweeprote(int sweeprote) {
		this.sweeprote = sweeprote;
		// This uses postInvalidate rather than invalidate because callers such as RoteThread run
		// off the UI thread.
		postInvalidate();
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	@Override
	public void onThemeChange(int theme) {
		// The theme value is a color resource id, resolved the same way the constructor resolves
		// the starting theme.
		mPaintRote.setColor(getContext().getResources().getColor(theme));
	}
}
