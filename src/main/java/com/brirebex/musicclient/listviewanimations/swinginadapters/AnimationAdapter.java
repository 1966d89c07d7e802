package com.brirebex.musicclient.listviewanimations.swinginadapters;

import android.widget.BaseAdapter;

/**
 * The project's base for list adapters whose rows animate in as they first appear; the library's
 * AnimationAdapter does the work and adds an alpha fade to the animators a subclass returns.
 */
public abstract class AnimationAdapter extends
		com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter {

	public AnimationAdapter(final BaseAdapter baseAdapter) {
		super(baseAdapter);
	}
}
