/*
 * Binds search-history rows, showing each item's keyword in a single text view.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirebex.musicclient.database.history.SearchHistory;
import com.brirebex.musicclient.lite.R;

import java.util.List;

/**
 * Text-search history rows, one keyword each.
 */
public class AdapterSearchHistory extends ArrayAdapter<SearchHistory> {

	public AdapterSearchHistory(Context context, List<SearchHistory> list) {
		super(context, 0, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is offered; a reused row has its text overwritten
		// below, so it never shows an old keyword.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_textsearch_history, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_content)).setText(getItem(position).getContent());
		return convertView;
	}
}
