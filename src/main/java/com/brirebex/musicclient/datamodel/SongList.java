/*
 * Holds one song list read from a JSON object; the constructor copies each field once and the
 * getters return those values unchanged.
 */
package com.brirebex.musicclient.datamodel;

import org.json.JSONObject;

public class SongList {
	private int mId;
	private String mSourceIcon;
	private String mName;
	private String mUrl;
	private String mSource;
	private String mBgurl;
	private String mDescription;
	private int mPlayCount;
	
	/**
	 * Uses the opt getters of org.json, so a missing key gives 0 for the id and play count and an
	 * empty string for the text fields instead of throwing.
	 */
	public SongList(JSONObject songlistInfo) {
		mId = songlistInfo.optInt("id");
		mSourceIcon = songlistInfo.optString("source_icon");
		mName = songlistInfo.optString("name");
		mUrl = songlistInfo.optString("url");
		mSource = songlistInfo.optString("source");
		mBgurl = songlistInfo.optString("bgurl");
		mDescription = songlistInfo.optString("description");
		mPlayCount = songlistInfo.optInt("playCount");
	}
	
	public int getId() {
		return mId;
	}
	
	public String getSourceIcon() {
		return mSourceIcon;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getSource() {
		return mSource;
	}
	
	public String getBgurl() {
		return mBgurl;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public int getPlayCount() {
		return mPlayCount;
	}

}
