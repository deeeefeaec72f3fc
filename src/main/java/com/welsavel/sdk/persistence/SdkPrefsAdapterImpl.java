/*
 * Wraps one SharedPreferences file that the constructor opens by name; edit() hands out an editor,
 * and saveSharedPrefs() saves it with apply().
 */
package com.welsavel.sdk.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A private SharedPreferences file of the given name; edits are saved with apply().
 */
public class SdkPrefsAdapterImpl implements SdkPrefsAdapter {

    private final SharedPreferences sharedPreferences;

    public SdkPrefsAdapterImpl(Context context, String prefsName) {
        // MODE_PRIVATE keeps the file readable only by this app; the same name always gives the
        // same file.
        this.sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @Override
    public SharedPreferences getSharedPrefs() {
        return sharedPreferences;
    }

    @Override
    public SharedPreferences.Editor edit() {
        return sharedPreferences.edit();
    }

    @Override
    public void saveSharedPrefs(SharedPreferences.Editor editor) {
        // apply() writes to memory at once and to disk in the background, so it returns without
        // reporting whether the disk write worked.
        editor.apply();
    }
}
