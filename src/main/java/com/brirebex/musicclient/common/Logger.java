package com.brirebex.musicclient.common;

import android.util.Log;

/**
 * The app's log wrapper over android.util.Log.
 */
public class Logger {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
