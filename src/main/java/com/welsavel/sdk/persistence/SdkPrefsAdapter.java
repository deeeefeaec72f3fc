/*
 * Gives access to one SharedPreferences file, with separate steps to start an edit and save it.
 */
package com.welsavel.sdk.persistence;

import android.content.SharedPreferences;

/**
 * Access to one SharedPreferences file.
 */
public interface SdkPrefsAdapter {
    SharedPreferences getSharedPrefs();

    SharedPreferences.Editor edit();

    void saveSharedPrefs(SharedPreferences.Editor editor);
}
