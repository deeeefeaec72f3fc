package com.quanetra;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

import com.quanetra.utils.Log;
import com.quanetra.utils.UrbanAirshipHelper;

/**
 * Holds process-wide static access to the application context and one private preferences file,
 * both set in onCreate, and starts push and location tracking through UrbanAirshipHelper. The
 * static getters return null until onCreate has run.
 */
public class ChevronApplication extends MultiDexApplication {
    private static Context applicationContext;
    private static final String DEFAULT_PREFERENCES = "chevron";
    private static SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Applications onCreate called");
        applicationContext = this;
        sharedPreferences = getSharedPreferences(DEFAULT_PREFERENCES,
                Context.MODE_PRIVATE);
        UrbanAirshipHelper.initPush(this);
        UrbanAirshipHelper.enableLocationTracking(true);
    }

    public static Context getContext() {
        return applicationContext;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public static SharedPreferences.Editor getSharedPreferencesEditor() {
        // Returns a new editor on each call; changes take effect only after the caller applies or
        // commits them.
        return sharedPreferences.edit();
    }
}
