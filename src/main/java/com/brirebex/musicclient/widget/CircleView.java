/*
 * Draws one circle centred in the view, filled or as a ring, with optional text centred on it. The
 * constructor reads the styled attributes once into two paints and a fixed size. onDraw works out
 * the radius and the text baseline from the view's current size on every frame, so a later resize
 * needs no extra call.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.brirebex.musicclient.lite.R;

/**
 * 居中的圆（实心或圆环），可在圆心写一段文字；主界面用它做START按钮后的呼吸圆
 */
public class CircleView extends View {
	/** circle_type: 0 draws a filled disc, 1 a ring. */
	private static final int TYPE_FILL = 0;

	private Paint mCirclePaint;
	private Paint mTextPaint;
	private int mCircleSize;
	private String mText;

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
		// Both colours default to opaque white when the layout leaves them out.
		int color = ta.getColor(R.styleable.CircleView_circlecolor, 0xFFFFFFFF);
		// 0 means the circle fills the smaller side of the view.
		mCircleSize = ta.getDimensionPixelSize(R.styleable.CircleView_circlesize, 0);
		float textSize = ta.getDimension(R.styleable.CircleView_circle_text_size, 0);
		int textColor = ta.getColor(R.styleable.CircleView_circle_text_color, 0xFFFFFFFF);
		mText = ta.getString(R.styleable.CircleView_circle_text);
		int type = ta.getInt(R.styleable.CircleView_circle_type, TYPE_FILL);
		ta.recycle();

		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setColor(color);
		if (type == TYPE_FILL) {
			mCirclePaint.setStyle(Paint.Style.FILL);
		} else {
			mCirclePaint.setStyle(Paint.Style.STROKE);
			// The ring's stroke is 2 dp; at density 2 that is 4 px.
			mCirclePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
		}
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(textColor);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// A size of 0 or less keeps Paint's default text size rather than making the text
		// invisible.
		if (textSize > 0) {
			mTextPaint.setTextSize(textSize);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float size = mCircleSize > 0 ? mCircleSize : Math.min(getWidth(), getHeight());
		float radius = size / 2f;
		if (mCirclePaint.getStyle() == Paint.Style.STROKE) {
			// The radius shrinks by half the stroke so the whole ring stays inside size. For
			// example, a 100 px circle with a 4 px stroke gets radius 50 - 2 = 48.
			radius -= mCirclePaint.getStrokeWidth() / 2f;
		}
		canvas.drawCircle(cx, cy, radius, mCirclePaint);
		if (!TextUtils.isEmpty(mText)) {
			Paint.FontMetrics fm = mTextPaint.getFontMetrics();
			// ascent is negative, so this baseline centres the glyphs vertically on cy. For
			// example, ascent -20 and descent 5 put the baseline at cy + 7.5.
			canvas.drawText(mText, cx, cy - (fm.ascent + fm.descent) / 2f, mTextPaint);
		}
	}
}
