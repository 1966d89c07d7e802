/*
 * OrmLite entity for the music table: each @DatabaseField field maps to the column named by its
 * constant, and the getters and setters move the values between the row and the app.
 */
package com.brirebex.musicclient.database.music;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One song. Rows are shared by md5: BelletoDBHelper reuses an existing row with the same md5.
 */
@DatabaseTable(tableName = "music")
public class Music implements Serializable {
	/**
	 * These constants name the columns, so queries can refer to them instead of repeating literal
	 * strings.
	 */
	public static final String ID = "_id";
	public static final String MD5 = "md5";
	public static final String TITLE = "title";
	public static final String ARTIST = "artist";
	public static final String ALBUM = "album";
	public static final String DURATION = "duration";

	/**
	 * Assigned by the database when the row is created; a new object keeps 0 until then.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	private int id;
	/**
	 * Indexed so lookups by md5 stay fast; a plain index does not make md5 unique.
	 */
	@DatabaseField(columnName = MD5, index = true)
	private String md5;
	@DatabaseField(columnName = TITLE)
	private String title;
	@DatabaseField(columnName = ARTIST)
	private String artist;
	@DatabaseField(columnName = ALBUM)
	private String album;
	/** 歌曲时长(毫秒)，0 表示未知 */
	@DatabaseField(columnName = DURATION)
	private long duration;

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public long getDuration() {
		return duration;
	}
}
