package com.obrito.plugin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The plug-in's one SharedPreferences file, opened through the session's application context.
 */
public final class PreferencesStore {

    static final String PREFS_NAME = "com.obrito.plugin.prefs";

    private PreferencesStore() {
    }

    public static SharedPreferences getPreferences() {
        Context context = AppSession.getInstance().getCurrentContext();
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        edit().putString(key, value).apply();
    }
}
