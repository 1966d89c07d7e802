/*
 * Binds BelletoMusicTrack items, such as those from MRadarUtil.getTrackList, to rows showing song
 * name and artist.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belleto.sdk.utils.BelletoMusicTrack;
import com.brirebex.musicclient.lite.R;

import java.util.List;

/**
 * Text-search result rows: song name and artist.
 */
public class AdapterSearchResult extends ArrayAdapter<BelletoMusicTrack> {

	public AdapterSearchResult(Context context, List<BelletoMusicTrack> list) {
		super(context, 0, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when no recycled row is offered, with attachToRoot false because the
			// list attaches the row itself.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_textsearch_result, parent, false);
		}
		// Tracks from getTrackList carry "" for a missing title or artist, which leaves that text
		// blank rather than failing.
		BelletoMusicTrack track = getItem(position);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(track.getName());
		((TextView) convertView.findViewById(R.id.tv_artist)).setText(track.getArtist());
		return convertView;
	}
}
