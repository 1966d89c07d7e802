/*
 * RelativeLayout that turns a short, nearly still press into a click. A press must be released
 * within 300 ms and move under 20 pixels vertically.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class NRelativeLayout extends RelativeLayout {

    private float mDownY;
    private boolean mIsDown = false;
    private long mDownTime;

    public NRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                mDownTime = System.currentTimeMillis();
                mIsDown = true;
                // Consuming the down event is required to receive the matching up event.
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsDown) {
                    mIsDown = false;
                    // Horizontal movement is not checked; only time and vertical travel decide.
                    if(Math.abs(System.currentTimeMillis() - mDownTime) < 300 &&
                            Math.abs(ev.getRawY() - mDownY) < 20){
                        callOnClick();
                        return true;
                    }
                }
                break;
        }

        // Moves, and releases that fail the tap test, are reported as not handled.
        return false;
    }
}
