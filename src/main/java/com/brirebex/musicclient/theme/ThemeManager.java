/*
 * Holds the app-wide theme value, read once from the private "setting" preferences and written
 * back on every change, and passes changes on to registered observers. getInstance builds one
 * instance on its first call, and later calls ignore their context. A new observer is sent the
 * current value when it registers. changeTheme saves the value with apply, then notifies the
 * observers in the order they registered.
 */
package com.brirebex.musicclient.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.brirebex.musicclient.lite.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeManager {
    private SharedPreferences mSetting;
    private final String THEME = "theme";
    public static int DEFAULT = 1;
    private int mCurrentTheme;
    public static ThemeManager mThemeManager;

    private ThemeManager(Context context) {
        // The constructor replaces DEFAULT with a colour resource id, so the stored theme works as
        // a colour id that views pass to getColor.
        DEFAULT = R.color.theme_default;
        mSetting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        mCurrentTheme = mSetting.getInt(THEME, DEFAULT);
    }

    public static ThemeManager getInstance(Context context) {
        if (mThemeManager == null) {
            mThemeManager = new ThemeManager(context);
        }
        return mThemeManager;
    }

    public int getTheme() {
        return mCurrentTheme;
    }

    private List<ThemeObserver> mThemeObservers;

    public void registerThemeObservers(ThemeObserver observer) {
        if (mThemeObservers == null) {
            mThemeObservers = new ArrayList<ThemeObserver>();
        }
        // A repeated registration adds nothing and sends no second callback.
        if (!mThemeObservers.contains(observer)) {
            mThemeObservers.add(observer);
            observer.onThemeChange(getTheme());
        }
    }

    public void unRegisterThemeObservers(ThemeObserver observer) {
        if (mThemeObservers != null && mThemeObservers.contains(observer)) {
            mThemeObservers.remove(observer);
        }
    }

    public void changeTheme(int theme) {
        mCurrentTheme = theme;
        SharedPreferences.Editor editor = mSetting.edit();
        editor.putInt(THEME, mCurrentTheme);
        editor.apply();
        if (mThemeObservers != null) {
            for (ThemeObserver observer : mThemeObservers) {
                observer.onThemeChange(theme);
            }
        }
    }
}
