/*
 * Builds album-art and lyrics request URLs by appending the given music ID, as-is, as the md5
 * query value.
 */
package com.brirebex.musicclient.player;

public class HttpUtils {
	
	public static String getPicUrl(String musicID) {

		String url = "http://media.example/app/image/album?size=big&md5="
				+ musicID;
		return url;
	}

	public static String getLyricUrl(String musicID) {

		String url = "http://media.example/app/music/lyrics?md5="
				+ musicID;
		return url;
	}
	
}
