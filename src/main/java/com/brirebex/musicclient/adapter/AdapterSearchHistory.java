package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirebex.musicclient.database.history.SearchHistory;
import com.brirebex.musicclient.lite.R;

import java.util.List;

/**
 * Text-search history rows, one keyword each.
 */
public class AdapterSearchHistory extends BaseAdapter {

	private Context mContext;
	private List<SearchHistory> mList;

	public AdapterSearchHistory(Context context, List<SearchHistory> list) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_textsearch_history, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_content)).setText(mList.get(position).getContent());
		return convertView;
	}
}
