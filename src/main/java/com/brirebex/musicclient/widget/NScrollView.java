/*
 * ScrollView with a stretchable header. When the content is at the top, dragging down grows the
 * header by a third of the drag. On release, a background task shrinks it back over about 200 ms
 * by posting heights to mHandler on the main thread. A HeaderStretchObserver receives a percentage
 * after each change. Touches above mUntouchY are refused while interception is on. setHeader and
 * setImageView must be called before any touch reaches onTouchEvent, which reads both views.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.lite.ActivitySingle;
import com.brirebex.musicclient.lite.AppMRadar;
import com.brirebex.musicclient.lite.R;

import java.util.ArrayList;
import java.util.List;

public class NScrollView extends ScrollView {

    /**
     * First child, found after inflation; without it the stretch handling is skipped.
     */
    private View mInner;
    private float mDownY;
    private float mTapY;
    private View mTopView;
    private List<View> mWorkers;
    /**
     * Message codes for mHandler: one step to an intermediate height, or the final snap back to
     * mHeight.
     */
    private final int REFRESH = 0;
    private final int REFRESH_END = 1;
    private int mHeight;
    private int mTop;
    private boolean mIsMoveing = false;
    private boolean mIsNeedAnimation = false;
    /**
     * Shrink duration and step interval in milliseconds: 200 / 10 gives about 20 steps.
     */
    private float mAllTime = 200;
    private long mRefreshTime = 10;
    private boolean mIsStart = false;
    /**
     * Content y-coordinate above which touches are refused while mIsInterceptTouch is true.
     */
    private int mUntouchY = 0;
    private boolean mIsInterceptTouch = true;
    private boolean mIsInit = false;
    /**
     * Header height at the first touch, used as the baseline for the stretch percentage.
     */
    private int mInitHeight;
    private int mMaxRange;

    @Override
    protected void onFinishInflate() {

        if (getChildCount() > 0) {
            mInner = getChildAt(0);
        }
    }

    private int mCurrentScrollY = 0;

    public NScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mMaxRange = context.getResources().getDimensionPixelSize(R.dimen.stretch_range);
    }

    public void setHeader(View view) {
        mTopView = view;
    }

    public void setWorker(View view){
        if(mWorkers == null){
            mWorkers = new ArrayList<View>();
        }
        mWorkers.add(view);
    }

    private HeaderStretchObserver mHeaderStretchObserver;
    private ImageView mImageView;
    private Context mContext;

    public void setHeaderStretchObserver(HeaderStretchObserver observer) {
        mHeaderStretchObserver = observer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Captured on the first touch, when the header has already been laid out.
        if(!mIsInit){
            mIsInit = true;
            mInitHeight = mTopView.getHeight();
        }

        // The view-relative y is compared with the threshold shifted by the scroll. Example:
        // mUntouchY 300 scrolled by 100 accepts touches at y >= 200.
        if (!mIsInterceptTouch || ev.getY() >= mUntouchY - mCurrentScrollY) {
            if (mInner != null) {
                commOnTouchEvent(ev);
            }

            return super.onTouchEvent(ev);
        }
        return false;
    }

    public void setUntouchY(int untouchY) {
        this.mUntouchY = untouchY;
    }

    public void setInterceptTouch(boolean is) {
        mIsInterceptTouch = is;
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (!mIsInterceptTouch || ev.getY() >= mUntouchY - mCurrentScrollY) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // Returns true so child views do not get the touch; onTouchEvent then refuses it by
            // the same test.
            return mIsInterceptTouch;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mCurrentScrollY = t;
    }

    public void commOnTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsStart = true;
                mDownY = ev.getY();
                mTapY = mDownY;
                mTop = 0;
                // Resting header height, restored at the end of the shrink animation.
                mHeight = mTopView.getHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveY = ev.getY();
                int deltaY = (int) (moveY - mDownY);
                // mDownY is updated on every move, so deltaY is the step since the last move.
                // Stretching stops once mTop exceeds the image view's height.
                if (deltaY > 0 && mTop <= mImageView.getHeight() && mIsStart) {
                    isNeedMove();
                    if (mIsMoveing) {
                        ViewGroup.LayoutParams lParams = mTopView.getLayoutParams();
                        // Example: a 30 pixel step grows the header by 10.
                        lParams.height += (deltaY / 3);
                        mTopView.setLayoutParams(lParams);
                        mTop += (deltaY / 3);
                        mIsNeedAnimation = true;

                        if (mHeaderStretchObserver != null) {
                            int nowRange = mTopView.getHeight() - mInitHeight;
                            // Example: max range 300, initial height 200, current 260 gives
                            // (300-60)*100/300 = 80, so 100 means unstretched. A max range of 0
                            // would divide by zero.
                            mHeaderStretchObserver.onHeaderStretch((mMaxRange - nowRange) * 100 / mMaxRange);
                        }
                    }
                    mDownY = moveY;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Registered worker views receive the release event as well.
                if (mWorkers != null) {
                    for (View worker : mWorkers) {
                        worker.onTouchEvent(ev);
                    }
                }

                // A tap moving under 10 pixels inside the header's height shows lyrics when
                // MRadarUtil.isCH is true. The context must be an ActivitySingle for the cast.
                if(MRadarUtil.isCH(mContext) && Math.abs(ev.getY() - mTapY) < 10 && ev.getY() < mHeight) {
                    ((ActivitySingle)mContext).showLyc();
                }

                mDownY = 0;
                mIsMoveing = false;
                if (mIsNeedAnimation) {
                    animation();
                    mIsNeedAnimation = false;
                }

                mIsStart = false;
                break;
        }
    }

    /**
     * Example: header 260 and mHeight 200 give 60/200*10 = 3 pixels per step. Steps run until i
     * passes 20, so 21 REFRESH messages are sent (the last sets 197), followed by REFRESH_END,
     * which snaps to 200. Interruption also sends REFRESH_END.
     */
    public void animation() {

        AppMRadar.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {

                int curHeight = mTopView.getHeight();
                int dHeight = curHeight - mHeight;
                float everyHeight = (dHeight / mAllTime) * mRefreshTime;
                int i = 0;
                do {
                    i++;
                    try {
                        mHandler.obtainMessage(REFRESH, (int) (curHeight - i * everyHeight)).sendToTarget();
                        Thread.sleep(mRefreshTime);
                        if (i > (mAllTime / mRefreshTime)) {
                            mHandler.obtainMessage(REFRESH_END).sendToTarget();
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        mHandler.obtainMessage(REFRESH_END).sendToTarget();
                        break;
                    }
                } while (true);
            }
        });
    }

    /**
     * Created with the view, so messages run on that thread and the layout changes happen there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ViewGroup.LayoutParams lp = mTopView.getLayoutParams();
            switch (msg.what) {
                case REFRESH:
                    lp.height = (Integer) msg.obj;
                    mTopView.setLayoutParams(lp);
                    break;

                case REFRESH_END:
                    lp.height = mHeight;
                    mTopView.setLayoutParams(lp);
                    break;
                default:
                    break;
            }
            // The observer is updated after every step and after the final snap.
            if(mHeaderStretchObserver != null){
                int nowRange = mTopView.getHeight() - mInitHeight;
                mHeaderStretchObserver.onHeaderStretch((mMaxRange - nowRange) * 100 / mMaxRange);
            }
        }
    };

    /**
     * Only ever sets the flag; the release event clears it.
     */
    public void isNeedMove() {
        int scrollY = getScrollY();
        if (scrollY == 0) {
            mIsMoveing = true;
        }
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;
    }
}
