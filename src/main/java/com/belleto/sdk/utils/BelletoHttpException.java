/*
 * Checked exception holding a message; its constructor leaves errorMsg unset.
 */
package com.belleto.sdk.utils;

public class BelletoHttpException extends Exception {

	private static final long serialVersionUID = 1L;
	public String errorMsg;

	public BelletoHttpException(String msg) {
		super(msg);
	}

}
