/*
 * Builds the app's storage folders under one folder of external storage and holds the feedback
 * address for lyric and cover errors.
 */
package com.brirebex.musicclient.common;

import android.os.Environment;

/**
 * App-wide paths and URLs. Every folder path ends with '/'.
 */
public class CommonDefine {

	/**
	 * Computed once when the class loads, so a later change of external storage is not picked up;
	 * every other path is built from it.
	 */
	public static final String SD_CARD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/brirebex/";
	public static final String SD_CARD_BELLETO_IMAGE = SD_CARD_ROOT_PATH + "image/";
	public static final String SD_CARD_BELLETO_CACHE = SD_CARD_ROOT_PATH + "cache/";
	public static final String SD_CARD_BELLETO_LYRIC = SD_CARD_ROOT_PATH + "lyric/";
	public static final String SD_CARD_BELLETO_AID = SD_CARD_ROOT_PATH + "aid/";

	// 歌词、封面报错地址
	public static final String ERROR_INFO = "http://music.service.example/apptest/v2.php/feedback/error";
}
