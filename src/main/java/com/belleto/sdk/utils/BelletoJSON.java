/*
 * Turns the recognition reply, a JSON array, into an array of tracks in the server's order.
 */
package com.belleto.sdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析服务器返回的识别结果
 */
public class BelletoJSON {

	private static final String TAG = "BelletoJSON";

	/**
	 * 每个带 md5sum 的对象为一首歌曲，按服务器的顺序返回
	 */
	public static BelletoMusicTrack[] GetJSONString(String json) {
		List<BelletoMusicTrack> list = new ArrayList<BelletoMusicTrack>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				// Entries that are not objects or lack md5sum are skipped, so the result can be
				// shorter than the array.
				if (obj == null || !obj.has("md5sum")) {
					continue;
				}
				BelletoMusicTrack track = new BelletoMusicTrack();
				// Missing fields default to "" or 0 rather than null.
				track.setMd5(obj.optString("md5sum", ""));
				track.setName(obj.optString("title", ""));
				track.setArtist(obj.optString("artist", ""));
				track.setAlbum(obj.optString("album", ""));
				track.setRating(obj.optDouble("rating", 0));
				track.setOffset(obj.optLong("offset", 0));
				list.add(track);
			}
		} catch (JSONException e) {
			// Only the array parse can throw here, so an unparsable reply yields an empty array,
			// never null.
			Logger.e(TAG, "json error:" + json);
		}
		return list.toArray(new BelletoMusicTrack[list.size()]);
	}
}
