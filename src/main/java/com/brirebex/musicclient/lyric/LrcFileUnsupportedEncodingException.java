/*
 * Checked exception that stores only the message given to it.
 */
package com.brirebex.musicclient.lyric;

class LrcFileUnsupportedEncodingException extends Exception {
	private static final long serialVersionUID = 1L;

	public LrcFileUnsupportedEncodingException(String msg) {
		super(msg);
	}
}
