/*
 * Callbacks for continuous selection movement and for a settled selection.
 */
package com.brirebex.musicclient.widget;

public interface OnSelectListener {

    void onSelectChange(int position, float positionOffset);

    void onSelect(int position);
}
