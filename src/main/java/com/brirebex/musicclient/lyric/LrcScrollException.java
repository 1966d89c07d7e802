/*
 * Unchecked exception with no message, cause or extra fields.
 */
package com.brirebex.musicclient.lyric;

class LrcScrollException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LrcScrollException() {
		super();
	}
}
