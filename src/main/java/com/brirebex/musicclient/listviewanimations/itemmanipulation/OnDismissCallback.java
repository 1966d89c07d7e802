/*
 * Callback interface taking an AbsListView and an int array of positions.
 */
package com.brirebex.musicclient.listviewanimations.itemmanipulation;

import android.widget.AbsListView;

public interface OnDismissCallback {

    void onDismiss(AbsListView listView, int[] reverseSortedPositions);

}
