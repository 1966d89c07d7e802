package com.brirebex.musicclient.lite;

import android.app.Activity;
import android.os.Bundle;

import com.brirebex.musicclient.theme.ThemeManager;
import com.brirebex.musicclient.theme.ThemeObserver;

/**
 * 所有界面的基类：登记到AppMRadar，接收主题变化
 */
public abstract class ActivityBase extends Activity implements ThemeObserver {
	protected String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppMRadar.getInstance().addActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered after the subclass's onCreate has set its views, since the first
		// registration calls onThemeChange at once; later starts are ignored by ThemeManager.
		ThemeManager.getInstance(this).registerThemeObservers(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ThemeManager.getInstance(this).unRegisterThemeObservers(this);
		AppMRadar.getInstance().removeActivity(this);
	}
}
