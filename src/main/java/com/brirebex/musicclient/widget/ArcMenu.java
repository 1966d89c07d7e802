/*
 * Shows items on an arc around a central control view: the constructor inflates the layout, copies
 * the arc angles and item size from attributes into the inner ArcLayout, and sizes the control to
 * one item with a bottom margin of one pad. addItem puts views into the ArcLayout, which works out
 * a radius from the item count and places each item's centre on the arc. showAnimation, called
 * once layout is done, slides each item out from the arc centre with staggered starts. The layout
 * must hold an ArcLayout with id item_layout and a control_layout inside this FrameLayout.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.brirebex.musicclient.lite.R;

/**
 * 弧形菜单：子项排在以底部控制按钮为圆心的圆弧上，showAnimation时从圆心弹出
 */
public class ArcMenu extends FrameLayout {
	/**
	 * With 0 pointing right and angles growing clockwise on screen, 180 to 360 is the upper half
	 * circle.
	 */
	private static final float DEFAULT_FROM_DEGREES = 180f;
	private static final float DEFAULT_TO_DEGREES = 360f;
	private static final int DEFAULT_CHILD_SIZE_DP = 40;
	private static final int DURATION = 300;
	private static final int ITEM_DELAY = 30;

	private ArcLayout mArcLayout;

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.arc_menu, this);
		mArcLayout = (ArcLayout) findViewById(R.id.item_layout);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcMenu);
		mArcLayout.mFromDegrees = a.getFloat(R.styleable.ArcMenu_fromDegrees, DEFAULT_FROM_DEGREES);
		mArcLayout.mToDegrees = a.getFloat(R.styleable.ArcMenu_toDegrees, DEFAULT_TO_DEGREES);
		// The default is 40 dp, which is 80 px at a density of 2.
		mArcLayout.mChildSize = a.getDimensionPixelSize(R.styleable.ArcMenu_childSize,
				(int) (DEFAULT_CHILD_SIZE_DP * getResources().getDisplayMetrics().density));
		a.recycle();
		// The control sits at the arc's centre: one child size, lifted by the arc's bottom pad.
		View control = findViewById(R.id.control_layout);
		LayoutParams lp = (LayoutParams) control.getLayoutParams();
		lp.width = mArcLayout.mChildSize;
		lp.height = mArcLayout.mChildSize;
		lp.bottomMargin = mArcLayout.getPad();
		control.setLayoutParams(lp);
	}

	public void addItem(View item, View.OnClickListener listener) {
		mArcLayout.addView(item);
		item.setOnClickListener(listener);
	}

	/**
	 * Items stay hidden until this call, then fly out one after another from the centre.
	 */
	public void showAnimation() {
		mArcLayout.setVisibility(View.VISIBLE);
		// Reads laid-out sizes and positions, so it needs a finished layout; the centre is the
		// same point onLayout uses.
		int cx = mArcLayout.getWidth() / 2;
		int cy = mArcLayout.getCenterY();
		for (int i = 0; i < mArcLayout.getChildCount(); i++) {
			View child = mArcLayout.getChildAt(i);
			float dx = cx - (child.getLeft() + child.getRight()) / 2f;
			float dy = cy - (child.getTop() + child.getBottom()) / 2f;
			// Each item starts offset to the centre and ends in its own place; starts are 0, 30,
			// 60 ms apart for items 0, 1, 2.
			TranslateAnimation animation = new TranslateAnimation(dx, 0, dy, 0);
			animation.setDuration(DURATION);
			animation.setStartOffset(i * ITEM_DELAY);
			animation.setInterpolator(new OvershootInterpolator());
			child.startAnimation(animation);
		}
	}

	/**
	 * Lays its children out evenly on an arc from mFromDegrees to mToDegrees (0 points right,
	 * angles grow clockwise), its centre at the bottom middle.
	 */
	public static class ArcLayout extends ViewGroup {
		private static final int GAP_DP = 8;
		float mFromDegrees;
		float mToDegrees;
		int mChildSize;

		public ArcLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		int getPad() {
			// A quarter of the item size, e.g. 20 px for 80 px items; the control's bottom margin
			// uses the same value.
			return mChildSize / 4;
		}

		int getCenterY() {
			return getHeight() - getPad() - mChildSize / 2;
		}

		private float getPerDegrees() {
			int count = getChildCount();
			// One item or none gives a step of 0; 180 to 360 with five items gives 45 degrees.
			return count > 1 ? (mToDegrees - mFromDegrees) / (count - 1) : 0;
		}

		private int getRadius() {
			float per = getPerDegrees();
			if (per == 0) {
				return mChildSize;
			}
			// Adjacent centres are one child size plus a gap apart along the chord.
			float gap = GAP_DP * getResources().getDisplayMetrics().density;
			// A chord at angle step θ is 2r·sin(θ/2); with 80 px items, a 16 px gap and a 45
			// degree step, r = 96 / (2·0.383) ≈ 125.
			return (int) ((mChildSize + gap) / (2 * Math.sin(Math.toRadians(Math.abs(per) / 2))));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Width spans a full circle of items, height only the upper half plus the space below
			// the centre: radius 125, items 80, pad 20 give half 185, width 370 and height 245.
			int half = getRadius() + mChildSize / 2 + getPad();
			setMeasuredDimension(resolveSize(half * 2, widthMeasureSpec), half + mChildSize / 2 + getPad());
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				// A child without a positive size in its layout params gets the item size.
				int w = lp != null && lp.width > 0 ? lp.width : mChildSize;
				int h = lp != null && lp.height > 0 ? lp.height : mChildSize;
				child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int cx = (r - l) / 2;
			int cy = getCenterY();
			int radius = getRadius();
			float per = getPerDegrees();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				double angle = Math.toRadians(mFromDegrees + per * i);
				// Screen y grows downward, so sin puts angles clockwise; the int cast drops
				// fractions of a pixel.
				int x = cx + (int) (radius * Math.cos(angle));
				int y = cy + (int) (radius * Math.sin(angle));
				int w = child.getMeasuredWidth();
				int h = child.getMeasuredHeight();
				child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
			}
		}
	}
}
