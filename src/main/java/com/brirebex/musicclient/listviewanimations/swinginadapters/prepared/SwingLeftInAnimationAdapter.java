package com.brirebex.musicclient.listviewanimations.swinginadapters.prepared;

import android.widget.BaseAdapter;

/**
 * Rows swing in from the left, one after another.
 */
public class SwingLeftInAnimationAdapter extends
		com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter {

	/**
	 * @param animationDelayMillis
	 *            delay between the start of two rows' animations
	 * @param animationDurationMillis
	 *            duration of each row's animation
	 */
	public SwingLeftInAnimationAdapter(final BaseAdapter baseAdapter, final long animationDelayMillis,
			final long animationDurationMillis) {
		super(baseAdapter, animationDelayMillis, animationDurationMillis);
	}
}
