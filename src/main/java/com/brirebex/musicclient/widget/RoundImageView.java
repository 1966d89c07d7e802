/*
 * Clips everything the view paints, background included, to a rounded rectangle, because it
 * overrides draw rather than onDraw. A missing roundWidth or roundHeight reads as -1, which means
 * half the width or height, so the corners become an ellipse, and a circle in a square view.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brirebex.musicclient.lite.R;

/**
 * 圆角ImageView：背景和图片一起裁成圆角；未设置roundWidth/roundHeight时裁成圆形
 */
public class RoundImageView extends ImageView {
	private int mRoundWidth;
	private int mRoundHeight;
	/**
	 * The path and the rect are reused on every draw, so drawing allocates nothing.
	 */
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
		mRoundWidth = ta.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundWidth, -1);
		mRoundHeight = ta.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundHeight, -1);
		ta.recycle();
	}

	@Override
	public void draw(Canvas canvas) {
		mRect.set(0, 0, getWidth(), getHeight());
		float rx = mRoundWidth < 0 ? getWidth() / 2f : mRoundWidth;
		float ry = mRoundHeight < 0 ? getHeight() / 2f : mRoundHeight;
		mPath.reset();
		mPath.addRoundRect(mRect, rx, ry, Path.Direction.CW);
		// Saving and restoring to this count keeps the clip from reaching whatever the parent
		// draws after this view.
		int save = canvas.save();
		canvas.clipPath(mPath);
		super.draw(canvas);
		canvas.restoreToCount(save);
	}
}
