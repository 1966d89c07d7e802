/*
 * Keeps one offline history file in the record directory. Saving writes the bytes to
 * "doresolite_offline_" plus the current milliseconds, then stores those milliseconds in the
 * "doresolite" preferences. Reading rebuilds the same path from the stored value. With no value
 * stored (default 0), the returned File is built from an empty path rather than null.
 */
package com.brirebex.musicclient.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class InfoUtils {
	public static final String KEY = "doresolite";
	public static final String KEY_HISTORY_OFFLINE = "doresolite_history_offline";
	
	public static File getHistoryOfflineFile(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		long timestamp = sharedPreferences.getLong(KEY_HISTORY_OFFLINE, 0);
		String filepath = "";
		
		if (timestamp != 0) {
			filepath = BelletoLite.SDPATH.SDPATH_BELLETO_RECORD +"doresolite_offline_"+timestamp;
		}
		
		return new File(filepath);
	}
	
	public static boolean saveHistoryOfflineFile(Context context, byte[] data){
		long timestamp = System.currentTimeMillis();
		String filepath = BelletoLite.SDPATH.SDPATH_BELLETO_RECORD +"doresolite_offline_"+timestamp;
		// A file that could not be written is not pointed to, so the previous one stays found.
		if (!MRadarUtil.saveFile(filepath, data)) {
			return false;
		}
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(KEY_HISTORY_OFFLINE,timestamp);
		
		// commit writes synchronously, so the result is true only when both the file and its
		// timestamp were saved.
		return editor.commit();
	}
}
