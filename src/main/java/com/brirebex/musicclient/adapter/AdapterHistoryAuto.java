/*
 * Binds automatic-recognition rows, pairing the Music at each position with the timestamp at the
 * same position of the times list. The times list is kept by reference, so whoever adds a song
 * must also add its time.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.lite.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Songs found by automatic recognition: title, artist and the time each was first found. times is
 * parallel to the song list.
 */
public class AdapterHistoryAuto extends ArrayAdapter<Music> {

	/**
	 * Must hold at least as many entries as the adapter has items; a missing time throws when that
	 * row is drawn.
	 */
	private List<Long> mTimes;
	/**
	 * Shows only the time of day, so songs found on different days at the same time look alike.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

	public AdapterHistoryAuto(Context context, List<Music> list, List<Long> times) {
		super(context, 0, list);
		mTimes = times;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_history_auto, parent, false);
		}
		Music music = getItem(position);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(music.getTitle());
		((TextView) convertView.findViewById(R.id.tv_artist)).setText(music.getArtist());
		((TextView) convertView.findViewById(R.id.tv_time)).setText(mFormat.format(new Date(mTimes.get(position))));
		return convertView;
	}
}
