/*
 * Horizontal scroller around a single GridView that snaps the item nearest the view's centre into
 * place when a touch ends. Callers must set column width, spacing and item count before the first
 * global layout. At that layout the grid is padded so the first and last items can reach the
 * centre, its width is set, and every item's centre x is computed. Each scroll change measures
 * speed and reports the nearest index. On finger up the direction of speed picks a centre, and a
 * background task steps the scroll in 15 ms ticks until the next touch down cancels it.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.brirebex.musicclient.lite.AppMRadar;
import com.brirebex.musicclient.lite.R;

import java.util.concurrent.Future;

public class AutoCenterHorizontalGridView extends HorizontalScrollView implements View.OnTouchListener {
    /**
     * Serves as both the sleep per tick in milliseconds and, times a speed of ±1, the pixel step
     * per tick.
     */
    private static final float REFRESH_TIME = 15;
    /**
     * With a limit of zero, any nonzero speed snaps by direction, and only a speed of exactly zero
     * uses toClosestCenter.
     */
    private static final float LIMIT_SPEED = 0;

    private GridView mGridView;
    private int mSize;
    private int mItemWidth;
    private int mSpaceWidth;
    private int mMargin;

    /**
     * Item centre x positions in content coordinates. mOffset is subtracted from a centre to get
     * the scrollX that puts that centre in the middle of the view.
     */
    private int[] mItemCenter;
    private int mOffset;
    private int mCurrentWidth;

    private long mLastTimeForSpeed;
    private float mCurrentSpeed;
    private OnSelectListener mSelectListener;
    private Future mScrollToFuture;

    public AutoCenterHorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressWarnings("deprecation")
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.auto_center_hori_gridview, this, true);
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        setOnTouchListener(this);
        ViewTreeObserver viewTreeObserver = getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on its first call, so padding, width and centres are computed once and
                // are not redone on later size changes.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                float itemWidth = getResources().getDimension(R.dimen.similar_result_item_width);
                mCurrentWidth = getWidth();
                // Example: view 1080 wide with a 300 px item dimen gives margin 390 and mOffset
                // 540, which is half the view. So scrolling to centre − mOffset lines an item's
                // centre up with the view's centre.
                mMargin = (int) ((mCurrentWidth - itemWidth) / 2);
                mGridView.setPadding(mMargin, 0, mMargin, 0);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
                // Example: 3 items of 300 with spacing 20 gives 900 + 40 + 780 = 1720 px.
                lp.width = mItemWidth * mSize + mSpaceWidth * (mSize - 1) + mMargin * 2;
                mGridView.setLayoutParams(lp);
                mItemCenter = new int[mSize];
                for (int i = 0; i < mItemCenter.length; i++) {
                    // With margin 390, width 300 and spacing 20, the centres are 540, 860 and
                    // 1180.
                    mItemCenter[i] = mMargin + mItemWidth / 2 + mItemWidth * i + mSpaceWidth * i;
                }
                mOffset = (int) (mMargin + itemWidth / 2);
                // Posted so that it runs after the new layout params have been applied.
                post(new Runnable() {
                    @Override
                    public void run() {
                        fullScroll(FOCUS_DOWN);
                    }
                });
            }
        });
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mSelectListener = listener;
    }

    public ViewGroup getGridView() {
        return mGridView;
    }

    public void setColumnWidth(int columnWidth) {
        mItemWidth = columnWidth;
        mGridView.setColumnWidth(columnWidth);
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        mSpaceWidth = horizontalSpacing;
        mGridView.setHorizontalSpacing(horizontalSpacing);
    }

    public void setAdapter(BaseAdapter adapter) {
        mGridView.setAdapter(adapter);
    }

    /**
     * Only records the count. It must be called before the first global layout, because centres
     * are sized from it only there.
     */
    public void refreshGridView(int size) {
        mSize = size;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Speed is in px per ms, and a zero interval is clamped to 1 to avoid dividing by zero.
        // Example: 30 px in 10 ms gives 3.0. A touch down zeroes the timestamp, so the first
        // change after it only records time.
        if (mLastTimeForSpeed != 0) {
            long timeInterval = System.currentTimeMillis() - mLastTimeForSpeed;
            timeInterval = timeInterval == 0 ? 1 : timeInterval;
            mCurrentSpeed = (float) (l - oldl) / timeInterval;
        }
        mLastTimeForSpeed = System.currentTimeMillis();

        // View centre in content coordinates. It is compared with each item centre, and the
        // earliest index wins ties.
        int currentScreenCenter = mCurrentWidth / 2 + getScrollX();
        int minInteval = Math.abs(mItemCenter[0] - currentScreenCenter);
        int index = 0;
        for (int i = 0; i < mItemCenter.length; i++) {
            int itemCenter = mItemCenter[i];
            int interval = Math.abs(itemCenter - currentScreenCenter);
            if (interval < minInteval) {
                minInteval = interval;
                index = i;
            }
        }
        if (mSelectListener != null) {
            // Distance as a percentage of half the item pitch. Example: width 300 and spacing 20
            // give a divisor of 160, so 80 px off reports 50, and centred reports 0.
            mSelectListener.onSelectChange(index, minInteval * 100 / (mItemWidth / 2 + mSpaceWidth / 2));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves normal scrolling and flinging to HorizontalScrollView.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastTimeForSpeed = 0;
            if (mScrollToFuture != null) {
                mScrollToFuture.cancel(true);
            }
            break;
        case MotionEvent.ACTION_UP:
            // Positive speed means scrollX grew, so the target is the next centre toward later
            // items. Negative speed targets earlier items.
            if (Math.abs(mCurrentSpeed) > LIMIT_SPEED) {
                if (mCurrentSpeed > 0) {
                    toRightClosestCenter(mCurrentSpeed);
                } else {
                    toLeftClosestCenter(mCurrentSpeed);
                }
            } else {
                toClosestCenter();
            }
            break;
        }

        return false;
    }

    private void toClosestCenter() {
        int closestCenterIndex = getClosestCenterIndex();
        customScrollTo(mItemCenter[closestCenterIndex] - mOffset, 0);
        if (mSelectListener != null) {
            mSelectListener.onSelect(closestCenterIndex);
        }
    }

    private void toRightClosestCenter(float currentSpeed) {
        final int currentScreenCenter = mCurrentWidth / 2 + getScrollX();
        int closestCenterIndex = getClosestCenterIndex();
        // If the nearest centre is already at or past the view centre in the direction of travel,
        // it is the target. Otherwise the next index on is used.
        if (mItemCenter[closestCenterIndex] >= currentScreenCenter) {
            customScrollTo(mItemCenter[closestCenterIndex] - mOffset, 0, checkSpeed(currentSpeed));
            if (mSelectListener != null) {
                mSelectListener.onSelect(closestCenterIndex);
            }
        } else {
            customScrollTo(mItemCenter[closestCenterIndex + 1] - mOffset, 0, checkSpeed(currentSpeed));
            if (mSelectListener != null) {
                mSelectListener.onSelect(closestCenterIndex + 1);
            }
        }
    }

    private void toLeftClosestCenter(float currentSpeed) {
        final int currentScreenCenter = mCurrentWidth / 2 + getScrollX();
        int closestCenterIndex = getClosestCenterIndex();
        // Mirror of the rightward case: a centre at or left of the view centre is kept, otherwise
        // the index before it.
        if (mItemCenter[closestCenterIndex] <= currentScreenCenter) {
            customScrollTo(mItemCenter[closestCenterIndex] - mOffset, 0, checkSpeed(currentSpeed));
            if (mSelectListener != null) {
                mSelectListener.onSelect(closestCenterIndex);
            }
        } else {
            customScrollTo(mItemCenter[closestCenterIndex - 1] - mOffset, 0, checkSpeed(currentSpeed));
            if (mSelectListener != null) {
                mSelectListener.onSelect(closestCenterIndex - 1);
            }
        }
    }

    /**
     * Reduces any speed to ±1, so every tick moves 15 px whatever the fling speed.
     */
    private float checkSpeed(float currentSpeed) {
        return currentSpeed > 0 ? 1 : -1;
    }

    private int getClosestCenterIndex() {
        final int currentScreenCenter = mCurrentWidth / 2 + getScrollX();
        int minInteval = Math.abs(mItemCenter[0] - currentScreenCenter);
        int index = 0;
        for (int i = 0; i < mItemCenter.length; i++) {
            int itemCenter = mItemCenter[i];
            int interval = Math.abs(itemCenter - currentScreenCenter);
            if (interval < minInteval) {
                minInteval = interval;
                index = i;
            }
        }
        return index;
    }

    /**
     * Posting runs smoothScrollTo on the view's UI thread, because the stepping loop calls this
     * from a pool thread.
     */
    private void customScrollTo(final int x, final int y) {
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(x, y);
            }
        });
    }

    private void customScrollBy(final int dx, final int dy) {
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollBy(dx, dy);
            }
        });
    }

    /**
     * Runs on the app's task pool, and the Future is kept so a touch down can interrupt it.
     * Example: from 0 to target 320 at speed 1 gives 21 ticks of 15 px each, 15 ms apart.
     */
    private void customScrollTo(final int x, final int y, final float speed) {
        mScrollToFuture = AppMRadar.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                int startX = getScrollX();
                // Truncates toward zero, so 320 / 15 = 21.33 becomes 21 ticks.
                int times = (int) Math.abs((x - startX) / (REFRESH_TIME * speed));
                for (int i = 0; i < times; i++) {
                    if (Thread.interrupted()) {
                        break;
                    }

                    // Remaining distance is re-read on each tick. Once it is under one step, the
                    // exact target is posted instead of another step.
                    int distance = x - getScrollX();
                    if (Math.abs(distance) < Math.abs(REFRESH_TIME * speed)) {
                        customScrollTo(x, y);
                    } else {
                        customScrollBy((int) (REFRESH_TIME * speed), 0);
                    }

                    try {
                        Thread.sleep((long) REFRESH_TIME);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
    }
}
