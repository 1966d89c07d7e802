package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belleto.sdk.utils.BelletoMusicTrack;
import com.brirebex.musicclient.lite.R;

import java.util.List;

/**
 * Text-search result rows: song name and artist.
 */
public class AdapterSearchResult extends BaseAdapter {

	private Context mContext;
	private List<BelletoMusicTrack> mList;

	public AdapterSearchResult(Context context, List<BelletoMusicTrack> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_textsearch_result, parent, false);
		}
		BelletoMusicTrack track = mList.get(position);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(track.getName());
		((TextView) convertView.findViewById(R.id.tv_artist)).setText(track.getArtist());
		return convertView;
	}
}
