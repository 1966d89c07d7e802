/*
 * Plain holder for one song's fields, filled by BelletoJSON from recognition replies and by
 * MRadarUtil.getTrackList from search replies. Rating and offset are set only on the recognition
 * path.
 */
package com.belleto.sdk.utils;

/**
 * 识别或搜索得到的一首歌曲
 */
public class BelletoMusicTrack {

	/**
	 * Fields stay null until set; BelletoJSON writes "" for missing text fields instead.
	 */
	private String md5;
	private String name;
	private String artist;
	private String album;

	/** 相似度，0 到 1 */
	private double rating;

	/** 匹配位置，单位：ms */
	private long offset;

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}
}
