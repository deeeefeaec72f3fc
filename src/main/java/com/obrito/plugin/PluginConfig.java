/*
 * Holds the plugin's configuration as one JSON object in a process-wide instance, with typed
 * lookups for strings, colors, booleans and feature flags. The instance starts from built-in
 * defaults, is replaced by loadFromDisk from the stored JSON, or by fetchConfig from the server,
 * which also stores the response. clear() drops both the instance and the stored copy, so
 * getInstance returns null until the next load or fetch. Every lookup falls back to a caller-given
 * default when a key is missing or unusable.
 */
package com.obrito.plugin;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.JsonTool;

/**
 * Config store specific to the Synchrony plugin
 */
@SuppressWarnings("WeakerAccess")
public final class PluginConfig {

    /**
     * Used by getOffersMaxDistance when offers_maxdistance is absent or doesn't parse.
     */
    public static int defaultMaxDistance = 99999;

    private static final String PREF_KEY = "SynchronyPlugIn.ConfigPrefKey";

    /**
     * Built when the class initializes. It is null when the SDK is disabled, so getInstance can
     * return null before any load.
     */
    private static PluginConfig instance = buildDefault();
    private JsonObject config;

    public static synchronized PluginConfig getInstance() {
        return instance;
    }

    private static synchronized void setInstance(PluginConfig newInstance) {
        instance = newInstance;
    }

    public static synchronized void clear() {
        instance = null;
        PreferencesStore.edit().remove(PREF_KEY).apply();
    }

    public static void fetchConfig() throws Exception {
        // The current instance stays while the request runs, and also if it throws.
        SypiRequest request = new SypiRequest("fetch_config");
        JsonObject response = request.fetchResponse();
        // A response is rejected when it is empty or carries apiError, and also when it has
        // neither button_color nor button_color_sec.
        if (response.size() <= 0 || response.has("apiError")) {
            throw new SdkNetworkException("Invalid Sypi Config");
        }
        if (!response.has("button_color") && !response.has("button_color_sec")) {
            throw new SdkNetworkException("Invalid Sypi Config");
        }

        // The raw response is stored before the swap, so loadFromDisk can restore it in a later
        // process.
        PreferencesStore.putString(PREF_KEY, response.toString());
        setInstance(new PluginConfig(response));

        AppSession session = AppSession.getInstance();
        // The session is told only after the new instance is set, so listeners read the updated
        // values.
        session.onConfigEvent("ConfigUpdated");
    }

    public static synchronized boolean isLoaded() {
        return instance != null;
    }

    /**
     * Leaves the current instance unchanged when nothing is stored or the text parses to null.
     * Malformed JSON makes Gson throw to the caller.
     */
    public static void loadFromDisk() {

        String text = PreferencesStore.getPreferences().getString(PREF_KEY, "");
        if (TextUtils.isEmpty(text)) {
            Logger.error("sypi", "No Config on disk");
            return;
        }

        Gson gson = new Gson();
        JsonObject configJson = gson.fromJson(text, JsonObject.class);
        if (configJson == null) {
            Logger.error("sypi", "Invalid Config on disk");
            return;
        }

        setInstance(new PluginConfig(configJson));
    }

    /**
     * The defaults give colors for text, links, backgrounds and buttons, some apply-flow switches,
     * and a contact number text. Server-only keys fall to each getter's own default.
     */
    private static PluginConfig buildDefault() {

        if (!AppSession.isSdkEnabled()) {
            return null;
        }

        JsonObject config = new JsonObject();
        config.addProperty("font_color", "#000000");
        config.addProperty("link_color", "#EE2626");
        config.addProperty("background_color", "#FFFFFF");
        config.addProperty("background_color_subnav", "#808080");
        config.addProperty("button_color", "#5D7F50");
        config.addProperty("button_font_color", "#FFFFFF");
        config.addProperty("button_color_sec", "#5D7F50");
        config.addProperty("button_font_color_sec", "#FFFFFF");
        config.addProperty("button_disabled_color", "#DADADA");
        config.addProperty("button_disabled_font_color", "#FFFFFF");
        config.addProperty("apply_form_title_hint_box_enabled", true);
        config.addProperty("card_otpphonenumberdisclaimer_label_text",
                "If you do not see your phone number, please contact customer service at 1.234.566.7789");
        config.addProperty("card_otpcontact_pn_text", "1.234.566.7789");
        config.addProperty("apply_nav_bg_color", "#E4E4E4");
        config.addProperty("apply_approval_download_terms_enabled", true);
        config.addProperty("apply_annualincome_hint_box_enabled", true);

        return new PluginConfig(config);
    }

    private PluginConfig(JsonObject config) {
        this.config = config;
    }

    @NonNull
    public String getString(@NonNull String key) {
        return getString(key, "");
    }

    /**
     * Only JSON primitives are returned. A stored true comes back as "true", and objects, arrays
     * or JSON null yield the default. An empty key skips the lookup.
     */
    @SuppressWarnings("ConstantConditions")
    @NonNull
    public String getString(@NonNull String key, @NonNull String defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        JsonElement element = config.get(key);
        if (element != null && element.isJsonPrimitive()) {
            return element.getAsString();
        }
        return defaultValue;
    }

    @SuppressWarnings("ConstantConditions")
    @NonNull
    public String getStringRes(@NonNull String key, int defaultRes) {
        // The resource string is loaded on every call, even when the key is present.
        return getString(key, AppSession.getInstance().getCurrentContext().getString(defaultRes));
    }

    /**
     * Returns null for a missing or blank value and for text Color.parseColor rejects, so callers
     * pick the fallback. " #FF0000 " is trimmed first, then parsed.
     */
    public Integer getColor(String key) {
        try {
            String colorString = JsonTool.getStringOrNull(config, key);
            if (TextUtils.isEmpty(colorString)) {
                return null;
            }
            colorString = colorString.trim();
            if (TextUtils.isEmpty(colorString)) {
                return null;
            }
            return Color.parseColor(colorString);
        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    public Integer getColor(String primaryKey, int defaultValue) {
        Integer value = getColor(primaryKey);
        return (value == null) ? defaultValue : value;
    }

    @NonNull
    public Integer getColor(String primaryKey, String secondaryKey, int defaultValue) {
        Integer value = getColor(primaryKey);
        // Fallback chain: primary key, then secondary key, then the int default.
        return (value == null) ? getColor(secondaryKey, defaultValue): value;
    }

    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        return JsonTool.getBoolean(config, key, defaultValue);
    }

    public boolean isCardEnabled() {
        return getBoolean("card_enabled", false);
    }

    public boolean isRewardsEnabled() {
        return getBoolean("rewards_enabled", false);
    }

    public Integer getRewardsExpirationThreshold() {
        return CommonUtils.parseIntOrNull(getString("rewards_expiration_alerting_threshold", null));
    }

    /**
     * The enable_api_* switches and notifications default to on when the key is absent. The card,
     * rewards, apply and snapshot flags default to off.
     */
    public boolean isApiOffersEnabled() {
        return getBoolean("enable_api_offers", true);
    }

    public boolean isApiAccountEnabled() {
        return getBoolean("enable_api_account", true);
    }

    public boolean isApiSnapshotEnabled() {
        return getBoolean("enable_api_snapshot", true);
    }

    public boolean isNotificationsEnabled() {
        return getBoolean("notifications_enabled", true);
    }

    public int getOffersMaxDistance() {
        Integer distance = CommonUtils.parseIntOrNull(getString("offers_maxdistance", null));
        // With the key absent, getString yields null, parsing gives null, and the result is 99999.
        return distance == null ? defaultMaxDistance : distance;
    }

    /**
     * Reads the same card_enabled flag and default as isCardEnabled, so the two always return the
     * same value.
     */
    public boolean isCardActive() {
        return getBoolean("card_enabled", false);
    }

    public String getRootedDeviceMessage() {
        return getString("rooted_jailbroken_device_failure_message", "Can not use on a rooted device");
    }

    public boolean isApiCardEnabled() {
        return getBoolean("enable_api_card", true);
    }

    public int getBackgroundColor() {
        return getColor("background_color", Color.WHITE);
    }

    public boolean isApplyEnabled() {
        return getBoolean("apply_enabled", false);
    }

    public boolean isSnapshotEnabled() {
        return getBoolean("snapshot_enabled", false);
    }
}
