package com.belleto.sdk.utils;

import android.util.Log;

/**
 * SDK 日志输出，print 为 false 时不输出
 */
public class Logger {

	public static boolean print = true;

	public static void e(String tag, String msg) {
		if (print) {
			Log.e(tag, msg);
		}
	}
}
