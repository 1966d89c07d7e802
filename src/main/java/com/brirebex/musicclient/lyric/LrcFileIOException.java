/*
 * Checked exception that holds only a message and adds no fields.
 */
package com.brirebex.musicclient.lyric;

class LrcFileIOException extends Exception {
	private static final long serialVersionUID = 1L;

	public LrcFileIOException(String msg) {
		super(msg);
	}
}
