/*
 * Holds the splash screen until AppMRadar finishes its background setup, then opens the guide on
 * first launch and MainActivity on later launches. It registers as the init observer in onResume.
 * initEnd may run on the setup thread, so it only posts a message, and the handler does the
 * preference check and navigation on the main thread.
 */
package com.brirebex.musicclient.lite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * splash界面，等待AppMRadar初始化完成后跳转到主界面或新手引导界面
 * */
public class ActivitySplash extends ActivityBase implements AppMRadar.InitObserver{
	
	private static final String SPLASH = "splash";
	private static final String NEWAPP = "doresoair_new_1.0";//这里加版本号，用于判断是否是新安装app
	private SharedPreferences mPreferences;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The flag defaults to false, so a missing or renamed key counts as a first launch. It
			// is written true before the guide opens, so the guide shows once.
			boolean isNew = mPreferences.getBoolean(NEWAPP, false);
			if(isNew) {
				Intent intent = new Intent(ActivitySplash.this, MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean(NEWAPP, true);
				editor.commit();
				ActivityNew.toActivity(ActivitySplash.this, true);
				finish();
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		mPreferences = getSharedPreferences(SPLASH, MODE_PRIVATE);
	}
	
	@Override
	public void onThemeChange(int theme) {
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		AppMRadar.getInstance().setInitObserver(this);
	}

	@Override
	public void initEnd() {
		mHandler.sendMessageDelayed(new Message(), 0);
	}
}
