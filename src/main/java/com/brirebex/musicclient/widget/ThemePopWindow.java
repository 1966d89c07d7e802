/*
 * Bottom popup for picking one of nine theme colors from an arc menu. The constructor builds one
 * round swatch per color and marks the swatch that matches ThemeManager's current theme. Tapping a
 * swatch marks it and passes its color resource to ThemeManager. A marked swatch grows to 40 dp
 * with a selection image and a 1.2 scale, while the others drop to 25 dp and scale 1. Dismissal is
 * forwarded to an optional listener.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.lite.R;
import com.brirebex.musicclient.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class ThemePopWindow implements PopupWindow.OnDismissListener {
	private String TAG = "ThemePopWindow";
	private PopupWindow pop;
	private PopupWindow.OnDismissListener listener;
	private ArcMenu mArcMenu;
	/**
	 * Swatch i in list_ivs and in the arc menu corresponds to colors[i].
	 */
	private int[] colors = new int[] { R.color.theme_color_1, R.color.theme_color_2, R.color.theme_color_3, R.color.theme_color_4, R.color.theme_color_5, R.color.theme_color_6,
			R.color.theme_color_7, R.color.theme_color_8, R.color.theme_color_9 };
	private ViewGroup.LayoutParams params_normal;
	private ViewGroup.LayoutParams params_sel;
	private List<RoundImageView> list_ivs;
	/**
	 * A value of -1 means no swatch has been enlarged yet, so setSelection has nothing to shrink
	 * back.
	 */
	private int currentIndex = -1;
	private Context context;

	public ThemePopWindow(Context context) {
		this.context = context;

		View view = LayoutInflater.from(context).inflate(R.layout.pop_theme, null);
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pop.setAnimationStyle(R.style.AnimationSleep);
		pop.setOutsideTouchable(false);
		pop.setBackgroundDrawable(new BitmapDrawable());

		list_ivs = new ArrayList<RoundImageView>();

		mArcMenu = (ArcMenu) view.findViewById(R.id.arcmenu);
		initArcMenu(mArcMenu, colors);

		params_normal = new ViewGroup.LayoutParams(MRadarUtil.dip2px(context, 25), MRadarUtil.dip2px(context, 25));
		params_sel = new ViewGroup.LayoutParams(MRadarUtil.dip2px(context, 40), MRadarUtil.dip2px(context, 40));

		pop.setOnDismissListener(this);

		// This call must come after initArcMenu and the two params fields, because changeColor
		// walks list_ivs and applies those params.
		changeColor(getSel());

		view.findViewById(R.id.control_hint).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing here also triggers onDismiss below, which notifies the listener.
				pop.dismiss();
			}
		});
	}

	public void show() {
		pop.showAtLocation(mArcMenu, Gravity.BOTTOM, 0, 0);
		// The arc animation starts 300 ms after the popup is shown.
		mArcMenu.postDelayed(new Runnable() {

			@Override
			public void run() {
				mArcMenu.showAnimation();
			}
		}, 300);
	}

	public void setDismissListener(PopupWindow.OnDismissListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the index whose color equals the current theme, or 0 if none matches, in which case
	 * the first swatch is marked.
	 */
	private int getSel() {
		for (int i = 0; i < colors.length; i++) {
			if (ThemeManager.getInstance(context).getTheme() == colors[i])
				return i;
		}
		return 0;
	}

	private void initArcMenu(ArcMenu menu, final int[] itemColors) {
		final int itemCount = itemColors.length;
		for (int i = 0; i < itemCount; i++) {
			RoundImageView item = new RoundImageView(context);
			item.setScaleType(ImageView.ScaleType.FIT_XY);
			item.setBackgroundColor(itemColors[i]);
			// Each click listener keeps its own copy of the index, so every swatch reports its own
			// color.
			final int position = i;
			menu.addItem(item, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					changeColor(position);
					ThemeManager.getInstance(context).changeTheme(itemColors[position]);
				}
			});
			list_ivs.add(item);
		}
	}

	private void changeColor(int sel) {
		for (int i = 0; i < list_ivs.size(); i++) {
			RoundImageView view = list_ivs.get(i);
			// Each swatch's color resource is set again before its selection image and size are
			// applied.
			view.setBackgroundResource(colors[i]);
			if (sel == i) {
				view.setImageResource(R.drawable.theme_sel_bg);
				view.setLayoutParams(params_sel);
			} else {
				view.setImageBitmap(null);
				view.setLayoutParams(params_normal);
			}
		}
		setSelection(sel);
	}

	@Override
	public void onDismiss() {
		Logger.e(TAG, "onDismiss");
		if (listener != null)
			listener.onDismiss();
	}

	private void setSelection(int index) {
		// This acts only when the index changes: it scales the new swatch to 1.2 and restores the
		// old one, so moving from 2 to 5 shrinks swatch 2 and grows swatch 5.
		if (index != currentIndex) {
			list_ivs.get(index).setScaleX(1.2f);
			list_ivs.get(index).setScaleY(1.2f);
			if (currentIndex != -1) {
				list_ivs.get(currentIndex).setScaleX(1f);
				list_ivs.get(currentIndex).setScaleY(1f);
			}
			currentIndex = index;
		}
	}

}
