/*
 * Gives static access to the app's SharedPreferences, taken from the application class. It holds
 * typed getters and setters for settings flags, map-filter toggles, a distance radius, the chosen
 * map app, an identifier string, a promo list and two serialized caches. Writes go through
 * saveBoolean, saveInteger or saveString, each opening an editor and calling commit. Getters fall
 * back to false, 0 or an empty string when a key is absent, except the show-both-stations setting,
 * which defaults to true. Promos are stored as Gson JSON and the caches through Prediction's own
 * serializers.
 */
package com.quanetra.utils;

import android.content.SharedPreferences;

import com.quanetra.ChevronApplication;
import com.quanetra.models.Prediction;
import com.quanetra.models.promo.Promo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SharedPreferencesHelper {

    /**
     * PRIVATE SHARED PREFERENCE INTEGERS
     */
    private static final String APP_VERSION_CODE = "app_version_code";
    private static final String PREFS_WITHIN_DISTANCE = "prefs_within_distance";

    /**
     * PRIVATE SHARED PREFERENCE STRINGS
     */
    private static final String PREFS_PROMO_LIST = "prefs_promo_list";
    private static final String PREFS_DEFAULT_MAP_APP = "prefs_default_map_app";
    private static final String PREFS_UUID_FOR_ASCENT_REQUEST = "prefs_uuid_for_ascent_request";

    /**
     * SHARED PREFERENCE BOOLEANS
     */
    private static final String PREFS_IS_DIESEL_ONLY = "prefs_is_diesel_only";
    private static final String PREFS_IS_DIESEL_ONLY_CHOICE_MADE = "prefs_is_diesel_only_choice_made";
    private static final String PREFS_DIESEL_FILTER_STATE = "prefs_diesel_filter_state";
    private static final String PREFS_EXTRA_MILE_FILTER_STATE = "prefs_extra_mile_filter_state";
    private static final String PREFS_GROCERY_FILTER_STATE = "prefs_grocery_filter_state";
    private static final String PREFS_TAP_TO_PAY_FILTER_STATE = "prefs_tap_to_pay_filter_state";
    private static final String PREFS_STORE_FILTER_STATE = "prefs_store_filter_state";
    private static final String PREFS_CAR_WASH_FILTER_STATE = "prefs_car_wash_filter_state";
    /**
     * Public so callers can pass it to getSettingBoolean; it is the one key whose default is true.
     */
    public static final String PREFS_SETTINGS_SHOW_BOTH_STATIONS = "prefs_settings_show_both_stations";

    /**
     * PRIVATE SHARED PREFERENCE OBJECT CACHES
     */
    private static final String PREFS_PREDICTION_CACHE = "prefs_prediction_cache";
    private static final String PREFS_FREQUENCY_CACHE = "prefs_frequency_cache";

    public static SharedPreferences getSharedPreferences() {
        return ChevronApplication.getSharedPreferences();
    }

    /**
     * SHARED PREFERENCE SETTERS AND GETTERS
     */

    public static void saveAppVersionCode(int versionCode) {
        saveInteger(APP_VERSION_CODE, versionCode);
    }

    public static int getAppVersionCode() {
        // Reads 0 until saveAppVersionCode has stored a value.
        return getSharedPreferences().getInt(APP_VERSION_CODE, 0);
    }

    public static void setIsDieselOnly(Boolean isDieselOnly) {
        saveBoolean(PREFS_IS_DIESEL_ONLY, isDieselOnly);
    }

    public static boolean isDieselOnly() {
        return getSharedPreferences().getBoolean(PREFS_IS_DIESEL_ONLY, false);
    }

    public static void setIsDieselOnlyChoiceMade() {
        // Only ever writes true; nothing in this class sets the flag back to false.
        saveBoolean(PREFS_IS_DIESEL_ONLY_CHOICE_MADE, true);
    }

    public static boolean isDieselOnlyChoiceMade() {
        return getSharedPreferences().getBoolean(PREFS_IS_DIESEL_ONLY_CHOICE_MADE, false);
    }

    public static void savePredictionsCache(LinkedHashMap<String, ArrayList<Prediction>> cache) {
        saveString(PREFS_PREDICTION_CACHE, Prediction.serializeCache(cache));
    }

    public static LinkedHashMap<String, ArrayList<Prediction>> getPredictionsCache() {
        // When nothing is stored, the default is an empty map serialized by Gson, so
        // Prediction.deserialize receives JSON text rather than null on first use.
        return Prediction.deserialize(getSharedPreferences().getString(PREFS_PREDICTION_CACHE, new Gson().toJson(new LinkedHashMap<String, ArrayList<Prediction>>())));
    }

    public static String getSerializedFrequencyCache() {
        // Returns the raw stored text, or an empty string when nothing is saved. Unlike the
        // predictions cache, turning it back into a map is left to the caller.
        return getSharedPreferences().getString(PREFS_FREQUENCY_CACHE, "");
    }

    public static void saveFrequencyCache(LinkedHashMap<Prediction, Integer> cache) {
        saveString(PREFS_FREQUENCY_CACHE, Prediction.serializeFrequencyCache(cache));
    }

    public static boolean isShowingBothStationTypes() {
        return getSettingBoolean(SharedPreferencesHelper.PREFS_SETTINGS_SHOW_BOTH_STATIONS);
    }

    public static boolean getSettingBoolean(final String key) {
        // Falls back to getDefaultSetting, so an unset show-both-stations key reads true while any
        // other unset key reads false.
        return getSharedPreferences().getBoolean(key, getDefaultSetting(key));
    }

    private static boolean getDefaultSetting(String key) {
        if (key.equals(PREFS_SETTINGS_SHOW_BOTH_STATIONS)) return true;
        return false;
    }

    public static void setExtraMileFilterState(boolean filterState) {
        saveBoolean(PREFS_EXTRA_MILE_FILTER_STATE, filterState);
    }

    public static void setDieselFilterState(boolean filterState) {
        saveBoolean(PREFS_DIESEL_FILTER_STATE, filterState);
    }

    public static void setStoreFilterState(boolean filterState) {
        saveBoolean(PREFS_STORE_FILTER_STATE, filterState);
    }

    public static void setTapToPayFilterState(boolean filterState) {
        saveBoolean(PREFS_TAP_TO_PAY_FILTER_STATE, filterState);
    }

    public static void setCarWashFilterState(boolean filterState) {
        saveBoolean(PREFS_CAR_WASH_FILTER_STATE, filterState);
    }

    public static void setGroceryFilterState(boolean filterState) {
        saveBoolean(PREFS_GROCERY_FILTER_STATE, filterState);
    }

    public static void setWithinDistance(int radius) {
        saveInteger(PREFS_WITHIN_DISTANCE, radius);
    }


    public static boolean getExtraMileFilterState() {
        return getBoolean(PREFS_EXTRA_MILE_FILTER_STATE);
    }

    public static boolean getDieselFilterState() {
        return getBoolean(PREFS_DIESEL_FILTER_STATE);
    }

    public static boolean getStoreFilterState() {
        return getBoolean(PREFS_STORE_FILTER_STATE);
    }

    public static boolean getTapToPayFilterState() {
        return getBoolean(PREFS_TAP_TO_PAY_FILTER_STATE);
    }

    public static boolean getCarWashFilterState() {
        return getBoolean(PREFS_CAR_WASH_FILTER_STATE);
    }

    public static boolean getGroceryFilterState() {
        return getBoolean(PREFS_GROCERY_FILTER_STATE);
    }

    public static int getWithinDistance() {
        // 0 when no radius has been saved.
        return getInteger(PREFS_WITHIN_DISTANCE);
    }


    public static void saveDefaultMapApp(String defaultMapApp) {
        saveString(PREFS_DEFAULT_MAP_APP, defaultMapApp);
    }

    public static String getDefaultMapApp() {
        // An empty string means no map app has been chosen yet.
        return getSharedPreferences().getString(PREFS_DEFAULT_MAP_APP, "");
    }

    public static void setUUIDForAscent(String uuid) {
        saveString(PREFS_UUID_FOR_ASCENT_REQUEST, uuid);
    }

    public static String getUUIDForAscent() {
        return getSharedPreferences().getString(PREFS_UUID_FOR_ASCENT_REQUEST, "");
    }

    public static void savePromo(List<Promo> promos) {
        saveString(PREFS_PROMO_LIST, serialize(promos));
    }

    public static void removePromo() {
        // Passing null to putString removes the key, so a later getPromo reads the empty default
        // and returns an empty list.
        saveString(PREFS_PROMO_LIST, null);
    }

    public static List<Promo> getPromo() {
        // An empty stored value, including the missing-key default, yields a new empty list
        // without calling Gson. Otherwise Gson rebuilds the list from the TypeToken's generic
        // List<Promo> type.
        String json = getSharedPreferences().getString(PREFS_PROMO_LIST, "");

        if (Strings.isEmpty(json)) {
            return new ArrayList<Promo>();
        }

        return new Gson().fromJson(json, new TypeToken<List<Promo>>(){}.getType());
    }

    //Helpers

    public static boolean getBoolean(final String key) {
        // Shared by the filter-state getters, so an unset filter reads as off.
        return getSharedPreferences().getBoolean(key, false);
    }

    public static int getInteger(final String key) {
        return getSharedPreferences().getInt(key, 0);
    }

    public static void saveBoolean(final String key, final boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread and returns a success flag that this
        // helper does not check; the same holds for saveInteger and saveString.
        editor.commit();
    }

    private static void saveInteger(final String key, final int value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private static void saveString(final String key, final String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    private static String serialize(Object object) {
        // Complex map key serialization writes maps with object keys as arrays of key-value pairs
        // instead of using the keys' toString. Pretty printing only adds whitespace to the stored
        // text.
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create();
        return gson.toJson(object);
    }

    private static Object deserialize(String object, Type typeOfObject) {
        Gson gson = new Gson();
        return gson.fromJson(object, typeOfObject);
    }

}
