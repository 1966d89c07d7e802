/*
 * Wraps a BaseAdapter in AnimationAdapter with fixed timing: each item gets a 150 ms delay and a
 * 450 ms duration. The animator list it returns for every view is an empty array.
 */
package com.brirebex.musicclient.listviewanimations.swinginadapters.prepared;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nineoldandroids.animation.Animator;
import com.brirebex.musicclient.listviewanimations.swinginadapters.AnimationAdapter;

public class AlphaInAnimationAdapter extends AnimationAdapter {

	/**
	 * Create a new AlphaInAnimationAdapter wrapping the given BaseAdapter.
	 * 
	 * @param baseAdapter
	 *            The BaseAdapter to wrap with an AlphaInAnimationAdapter.
	 */
	public AlphaInAnimationAdapter(final BaseAdapter baseAdapter) {
		super(baseAdapter);
	}
	
    /**
     * Both timing values are constants, so every adapter wrapped this way is paced the same.
     */
    @Override
    protected long getAnimationDelayMillis() {
        return 150;
    }

    @Override
    protected long getAnimationDurationMillis() {
        return 450;
    }

    @Override
    public Animator[] getAnimators(final ViewGroup parent, final View view) {
        return new Animator[] {};
    }

}
