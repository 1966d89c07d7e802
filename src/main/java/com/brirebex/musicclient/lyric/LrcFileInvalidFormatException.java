/*
 * Checked exception with a message and no other state.
 */
package com.brirebex.musicclient.lyric;

class LrcFileInvalidFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public LrcFileInvalidFormatException(String msg) {
		super(msg);
	}
}
