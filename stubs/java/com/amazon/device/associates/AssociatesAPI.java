// Stand-in for the outside Amazon Associates SDK: initialize only logs.
package com.amazon.device.associates;

import android.content.Context;
import android.util.Log;

public class AssociatesAPI {

	private static final String TAG = "AssociatesAPI";

	public static class Config {

		private final String mAppKey;

		public Config(String appKey, Context context) {
			mAppKey = appKey;
		}
	}

	public static void initialize(Config config) {
		Log.d(TAG, "initialize " + config.mAppKey);
	}
}
