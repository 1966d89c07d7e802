/*
 * ListView whose setOnTouchListener listener observes every event dispatched to the list, before
 * normal handling. The listener's return value is ignored, so it cannot consume events or block
 * scrolling.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Registering through setOnTouchListener stores the listener here instead of in View's own
 * listener slot.
 */
public class MyListView extends ListView {

    private static final String TAG = MyListView.class.getSimpleName();

    private OnTouchListener listener;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener != null) {
            listener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        this.listener = l;
    }
}
