package com.brirebex.musicclient.database.history;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * One text-search keyword. TextSearchPopWindow deletes the keyword's old row before adding a new
 * one, so each keyword has one row, and lists them by time, newest first.
 */
public class SearchHistory implements Serializable {
	public static final String ID = "_id";
	public static final String CONTENT = "content";
	public static final String TIME = "time";

	@DatabaseField(columnName = ID, generatedId = true)
	private int id;
	@DatabaseField(columnName = CONTENT)
	private String content;
	@DatabaseField(columnName = TIME)
	private long time;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
