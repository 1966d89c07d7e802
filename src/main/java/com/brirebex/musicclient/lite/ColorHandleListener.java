package com.brirebex.musicclient.lite;

/**
 * Callback for a computed foreground color and a background color.
 */
interface ColorHandleListener{
	public void onColorOk(int color);
	public void onBgColorOk(int color);
}
