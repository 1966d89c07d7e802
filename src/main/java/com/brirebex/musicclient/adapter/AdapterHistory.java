/*
 * Fills the history rows from RecognizerHistory items and forwards row and delete taps to the
 * listener given through setListener. getView reuses recycled row views, rebinds every field and
 * replaces both click listeners on each call. A recycled row therefore never keeps an earlier
 * item's text or taps.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirebex.musicclient.database.history.RecognizerHistory;
import com.brirebex.musicclient.database.history.SimilarMusic;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.lite.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Recognition history rows: the first match's title and artist, the number of matches when there
 * are several, and the time. A tap on the row or on its delete button goes to the listener.
 */
public class AdapterHistory extends ArrayAdapter<RecognizerHistory> {

	public interface onHistoryClickListener {
		void onItemClicked(RecognizerHistory history);

		void onDelClicked(RecognizerHistory history);
	}

	/**
	 * Read when a tap happens, not when the row is bound, so a listener set after the list is
	 * shown still gets taps; while null, taps are ignored.
	 */
	private onHistoryClickListener mListener;
	/**
	 * Treats the history time as epoch milliseconds and shows it to the minute.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

	public AdapterHistory(Context context, List<RecognizerHistory> list) {
		super(context, 0, list);
	}

	public void setListener(onHistoryClickListener listener) {
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_history, parent, false);
		}
		final RecognizerHistory history = getItem(position);
		// getSimilarList must not return null; an empty list gives a blank title and artist.
		List<SimilarMusic> similars = history.getSimilarList();
		TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
		TextView tv_artist = (TextView) convertView.findViewById(R.id.tv_artist);
		TextView tv_num = (TextView) convertView.findViewById(R.id.tv_num);
		TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		// Only the first match is shown: a history with three matches shows the first one's title
		// and artist, with "3" in tv_num.
		if (similars.size() > 0) {
			Music music = similars.get(0).getMusic();
			tv_title.setText(music.getTitle());
			tv_artist.setText(music.getArtist());
		} else {
			// Blank text clears whatever a recycled view showed for an earlier item.
			tv_title.setText("");
			tv_artist.setText("");
		}
		// 多首匹配时显示匹配数
		if (similars.size() > 1) {
			tv_num.setText(String.valueOf(similars.size()));
			tv_num.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the hidden count takes no space in the row.
			tv_num.setVisibility(View.GONE);
		}
		tv_time.setText(mFormat.format(new Date(history.getTime())));
		// history is final, so each listener captures this row's item, and setting new listeners
		// on every bind replaces those of the item the view showed before.
		convertView.findViewById(R.id.item_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClicked(history);
				}
			}
		});
		convertView.findViewById(R.id.iv_del).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDelClicked(history);
				}
			}
		});
		return convertView;
	}
}
