/*
 * Callback through which ThemeManager delivers the current theme value.
 */
package com.brirebex.musicclient.theme;

public interface ThemeObserver {
    public void onThemeChange(int theme);
}
