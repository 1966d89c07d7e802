/*
 * Draws one dot per page of an attached ViewPager, plus a filled dot marking the current page, in
 * a row or column. setViewPager makes this view the pager's page-change listener, and every event
 * is passed on to the listener given to setOnPageChangeListener. onPageScrolled stores the page
 * and drag fraction so the filled dot slides during a drag; in snap mode it moves only in
 * onPageSelected. Colors, stroke, radius, centring, orientation and snap come from attributes with
 * resource defaults, and measuring sizes the view to fit every dot unless the size is exact.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brirebex.musicclient.lite.R;

/**
 * 圆点页面指示器：每页一个圆点，当前页实心圆随ViewPager滑动
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private float mRadius;
	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private int mSnapPage;
	private float mPageOffset;
	/**
	 * Last pager scroll state, read by onPageSelected.
	 */
	private int mScrollState;
	private int mOrientation;
	private boolean mCentered;
	private boolean mSnap;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		// The style attribute lets a theme set defaults for every indicator.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator,
				R.attr.vpiCirclePageIndicatorStyle, 0);
		mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered,
				res.getBoolean(R.bool.default_circle_indicator_centered));
		mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation,
				res.getInteger(R.integer.default_circle_indicator_orientation));
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor,
				res.getColor(R.color.default_circle_indicator_page_color)));
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor,
				res.getColor(R.color.default_circle_indicator_stroke_color)));
		mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth,
				res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor,
				res.getColor(R.color.default_circle_indicator_fill_color)));
		mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius,
				res.getDimension(R.dimen.default_circle_indicator_radius));
		mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap,
				res.getBoolean(R.bool.default_circle_indicator_snap));
		a.recycle();
	}

	public void setPageColor(int pageColor) {
		mPaintPageFill.setColor(pageColor);
		invalidate();
	}

	public void setFillColor(int fillColor) {
		mPaintFill.setColor(fillColor);
		invalidate();
	}

	public void setStrokeColor(int strokeColor) {
		mPaintStroke.setColor(strokeColor);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a pager with an adapter is attached, and the page count is
		// re-read on each draw.
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		// "long" runs along the dots, "short" across them.
		int longSize, longPaddingBefore, longPaddingAfter, shortPaddingBefore;
		if (mOrientation == LinearLayout.HORIZONTAL) {
			longSize = getWidth();
			longPaddingBefore = getPaddingLeft();
			longPaddingAfter = getPaddingRight();
			shortPaddingBefore = getPaddingTop();
		} else {
			longSize = getHeight();
			longPaddingBefore = getPaddingTop();
			longPaddingAfter = getPaddingBottom();
			shortPaddingBefore = getPaddingLeft();
		}
		// Dot centres are three radii apart.
		float threeRadius = mRadius * 3;
		float shortOffset = shortPaddingBefore + mRadius;
		float longOffset = longPaddingBefore + mRadius;
		if (mCentered) {
			// Centring example: 300 px of content, 5 dots of radius 6 span 5·18 = 90, so the first
			// centre moves 150 − 45 = 105 px further along.
			longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f)
					- ((count * threeRadius) / 2.0f);
		}
		float pageFillRadius = mRadius;
		if (mPaintStroke.getStrokeWidth() > 0) {
			// The fill shrinks by half the stroke width so the ring drawn at mRadius covers its
			// edge: radius 6 with a 2 px stroke gives a fill radius of 5.
			pageFillRadius -= mPaintStroke.getStrokeWidth() / 2.0f;
		}
		for (int i = 0; i < count; i++) {
			float dx = longOffset + (i * threeRadius);
			drawDot(canvas, dx, shortOffset, pageFillRadius, mPaintPageFill);
			// The ring is drawn only when a stroke width is set, since otherwise both radii are
			// equal.
			if (pageFillRadius != mRadius) {
				drawDot(canvas, dx, shortOffset, mRadius, mPaintStroke);
			}
		}
		// The filled dot follows the drag unless snap is set, then it jumps on page change.
		float cx = (mSnap ? mSnapPage : mCurrentPage) * threeRadius;
		if (!mSnap) {
			cx += mPageOffset * threeRadius;
		}
		drawDot(canvas, longOffset + cx, shortOffset, mRadius, mPaintFill);
	}

	private void drawDot(Canvas canvas, float longPos, float shortPos, float radius, Paint paint) {
		// A fully transparent paint skips the draw entirely.
		if (paint.getAlpha() == 0) {
			return;
		}
		if (mOrientation == LinearLayout.HORIZONTAL) {
			canvas.drawCircle(longPos, shortPos, radius, paint);
		} else {
			canvas.drawCircle(shortPos, longPos, radius, paint);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		// The same pager again is ignored; a replaced pager has its listener cleared so it stops
		// driving this view, and view must not be null.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.setOnPageChangeListener(null);
		}
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Needs a pager already attached; mCurrentPage is set at once, while mSnapPage changes
		// only in onPageSelected.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void notifyDataSetChanged() {
		// Only redraws, since onDraw reads the page count itself.
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Mid-drag without snap, onPageScrolled already tracks the position, so a selection then
		// is not applied here.
		if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mSnapPage = position;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// This view holds the pager's one listener slot, so other code gets page events by
		// registering here.
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mOrientation == LinearLayout.HORIZONTAL) {
			setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
		} else {
			setMeasuredDimension(measureShort(widthMeasureSpec), measureLong(heightMeasureSpec));
		}
	}

	private int measureLong(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY || mViewPager == null || mViewPager.getAdapter() == null) {
			return specSize;
		}
		int count = mViewPager.getAdapter().getCount();
		int padding = mOrientation == LinearLayout.HORIZONTAL ? getPaddingLeft() + getPaddingRight()
				: getPaddingTop() + getPaddingBottom();
		// count diameters plus count − 1 one-radius gaps plus 1 for rounding: 5 dots of radius 6
		// need 60 + 24 + 1 = 85 px plus padding.
		int result = (int) (padding + (count * 2 * mRadius) + (count - 1) * mRadius + 1);
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	private int measureShort(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		}
		int padding = mOrientation == LinearLayout.HORIZONTAL ? getPaddingTop() + getPaddingBottom()
				: getPaddingLeft() + getPaddingRight();
		// One diameter plus padding plus 1: radius 6 needs 13 px plus padding.
		int result = (int) (2 * mRadius + padding + 1);
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}
}
