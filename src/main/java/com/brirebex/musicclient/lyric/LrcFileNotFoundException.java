/*
 * Checked exception carrying just a message string, nothing more.
 */
package com.brirebex.musicclient.lyric;

class LrcFileNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public LrcFileNotFoundException(String msg) {
		super(msg);
	}
}
