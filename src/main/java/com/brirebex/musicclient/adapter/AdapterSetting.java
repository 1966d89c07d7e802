/*
 * Shows the settings list, where each Settting supplies a text resource, a left icon and a tag. A
 * tap on a row calls the listener method that its tag selects. The click handler is rebound on
 * every getView, so a recycled row always dispatches the tag of the item it now shows.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirebex.musicclient.lite.R;

import java.util.List;

/**
 * The settings list: one row per Settting, each row's tag choosing the listener call on a tap.
 */
public class AdapterSetting extends ArrayAdapter<AdapterSetting.Settting> {

	/** 设置项：tag 1 反馈，2 清除缓存，3 评分，4 关于，5 主题，6 新手引导 */
	public static class Settting {
		/**
		 * Chooses the listener call; values outside 1 to 6 make the row do nothing when tapped.
		 */
		public int tag;
		/**
		 * Drawable resource shown left of the text; 0 shows no icon.
		 */
		public int drawableId;
		/**
		 * String resource id, passed to setText(int) so the text is looked up instead of the
		 * number being shown.
		 */
		public int textId;
	}

	public interface onSettingListener {
		void onFeedBackClicked();

		void onClearCacheClicked();

		void onGoodClicked();

		void onAboutClicked();

		void onThemeClicked();

		void onNewClicked();
	}

	private onSettingListener mListener;

	public AdapterSetting(Context context, List<Settting> list) {
		super(context, 0, list);
	}

	public void setListener(onSettingListener listener) {
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_setting, parent, false);
		}
		final Settting settting = getItem(position);
		TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
		tv_title.setText(settting.textId);
		// Only the left slot gets an icon; the zeros clear the other three.
		tv_title.setCompoundDrawablesWithIntrinsicBounds(settting.drawableId, 0, 0, 0);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a listener a tap is ignored rather than failing.
				if (mListener == null) {
					return;
				}
				switch (settting.tag) {
				case 1:
					mListener.onFeedBackClicked();
					break;
				case 2:
					mListener.onClearCacheClicked();
					break;
				case 3:
					mListener.onGoodClicked();
					break;
				case 4:
					mListener.onAboutClicked();
					break;
				case 5:
					mListener.onThemeClicked();
					break;
				case 6:
					mListener.onNewClicked();
					break;
				}
			}
		});
		return convertView;
	}
}
