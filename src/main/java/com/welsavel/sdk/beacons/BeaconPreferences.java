/*
 * Stores the beacon feature's state in one SharedPreferences file. Each setter writes one key, or
 * three for the opt-in texts, through saveSharedPrefs(edit()...). Each getter reads with a
 * default: false, -1 or "". So a fresh install reads as never asked, not opted in, feature
 * disabled, never run and never updated.
 */
package com.welsavel.sdk.beacons;

import android.content.Context;

import com.welsavel.sdk.beacons.requests.FetchedBeacons;
import com.welsavel.sdk.persistence.SdkPrefsAdapterImpl;

/**
 * Beacon feature flags, times, opt-in state and texts, and the region UUID.
 */
class BeaconPreferences extends SdkPrefsAdapterImpl {

    private static final String PREFS_NAME = "com.welsavel.sdk.beacons.BeaconPreferences";

    BeaconPreferences(Context context) {
        super(context, PREFS_NAME);
    }

    private void putBoolean(String key, boolean value) {
        saveSharedPrefs(edit().putBoolean(key, value));
    }

    /**
     * Only records the flag; the prompt itself is not shown here, and askedUserToEnableBluetooth
     * reads the flag back.
     */
    void askUserToEnableBluetoothOnce() {
        putBoolean("asked_enable_bluetooth", true);
    }

    boolean askedUserToEnableBluetooth() {
        return getSharedPrefs().getBoolean("asked_enable_bluetooth", false);
    }

    void displayOptInDialogOnce() {
        putBoolean("displayed_opt_in_dialog", true);
    }

    boolean displayedOptInDialog() {
        return getSharedPrefs().getBoolean("displayed_opt_in_dialog", false);
    }

    void optInUser() {
        putBoolean("user_opted_in", true);
    }

    void optOutUser() {
        // Opting out stores false, the same value a user who was never asked reads as.
        putBoolean("user_opted_in", false);
    }

    boolean isUserOptedIn() {
        return getSharedPrefs().getBoolean("user_opted_in", false);
    }

    boolean isFeatureEnabled() {
        return getSharedPrefs().getBoolean("feature_enabled", false);
    }

    void setFeatureEnabled(boolean enabled) {
        putBoolean("feature_enabled", enabled);
    }

    boolean managerRanOnce() {
        return getSharedPrefs().getBoolean("manager_ran_once", false);
    }

    void setManagerRanOnce(boolean ranOnce) {
        putBoolean("manager_ran_once", ranOnce);
    }

    long getLastSuccessfulUpdateTime() {
        // -1 means no update has been saved yet.
        return getSharedPrefs().getLong("last_successful_update_time", -1L);
    }

    void saveLastSuccessfulUpdateTime(long time) {
        saveSharedPrefs(edit().putLong("last_successful_update_time", time));
    }

    long getLastUpdateTime() {
        return getSharedPrefs().getLong("last_update_time", -1L);
    }

    void saveLastUpdateTime(long time) {
        saveSharedPrefs(edit().putLong("last_update_time", time));
    }

    String getOptInMessage() {
        return getSharedPrefs().getString("opt_in_message", "");
    }

    String getOptInTitle() {
        return getSharedPrefs().getString("opt_in_title", "");
    }

    String getOptInUrl() {
        return getSharedPrefs().getString("opt_in_url", "");
    }

    String getRegionUuid() {
        return getSharedPrefs().getString("region_uuid", "");
    }

    void saveRegionUuid(String regionUuid) {
        // Null is stored as "", so getRegionUuid returns "" rather than null for a cleared UUID.
        saveSharedPrefs(edit().putString("region_uuid", regionUuid == null ? "" : regionUuid));
    }

    void updateOptInConfig(FetchedBeacons.OptInData optInData) {
        // Null opt-in data leaves the stored texts unchanged.
        if (optInData == null) {
            return;
        }
        // The three texts go in one editor, so they are saved together.
        saveSharedPrefs(edit()
                .putString("opt_in_message", optInData.getOptInMessage())
                .putString("opt_in_title", optInData.getOptInTitle())
                .putString("opt_in_url", optInData.getOptInUrl()));
    }
}
