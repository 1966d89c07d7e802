/*
 * Callback receiving the header stretch value computed by the stretching scroll view.
 */
package com.brirebex.musicclient.widget;

public interface HeaderStretchObserver {
    public abstract void onHeaderStretch(int per);
}
