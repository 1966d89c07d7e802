package com.brirebex.musicclient.lite;

import android.app.Fragment;
import android.view.View;

/**
 * MainActivity五个页面的基类，由MainActivity在翻页时通知显示、隐藏和返回键
 */
public class FragmentBase extends Fragment {
	protected String TAG = getClass().getSimpleName();
	protected View rootView;

	/**
	 * The page became the current one; lastIndex is the page it came from (-1 on resume).
	 */
	protected void onShow(int lastIndex) {
	}

	/**
	 * The page stops being the current one; index is the page being moved to.
	 */
	protected void onHide(int index) {
	}

	protected void onScrollStart(int index) {
	}

	protected void onScrollEnd(int index) {
	}

	/**
	 * Back on a side page returns to the main page and is consumed; true lets MainActivity leave.
	 */
	protected boolean onBackClick() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity.getCurrentIndex() != MainActivity.MAIN_NORMAL) {
			activity.setCurrentIndex(MainActivity.MAIN_NORMAL);
			return false;
		}
		return true;
	}
}
