/*
 * Looks up banners for SDK mode in a JSON asset that is read once and then cached. findBanner
 * loads the asset and scans its banners array for entries whose position_name matches
 * case-insensitively, passing the shared image_recs array to each Banner it builds. With isDefault
 * set, the first banner at that position is returned; otherwise the banner's label must also
 * match, again ignoring case.
 */
package com.obrito.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsavel.sdk.utility.JsonTool;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Banners for SDK mode, read from the app asset "sypi_banners.json", which has the same shape as
 * the "banners" response ({banners:[..], image_recs:[..]}). Without the asset no banner is found.
 */
public final class LocalBannerStore {

    static final String ASSET_NAME = "sypi_banners.json";

    /**
     * Filled by the first load that succeeds; it stays null after a failure, so later calls try
     * again.
     */
    private static JsonObject banners;

    private LocalBannerStore() {
    }

    public static Banner findBanner(String positionName, String label, boolean isDefault) {
        JsonObject response = load();
        // A null or empty position name finds nothing, and so does a missing or unreadable asset.
        if (response == null || TextUtils.isEmpty(positionName)) {
            return null;
        }
        JsonArray salt = JsonTool.getJsonArray(response, "image_recs");
        JsonArray list = JsonTool.getJsonArray(response, "banners");
        if (list == null) {
            return null;
        }
        for (JsonElement item : list) {
            JsonObject banner = item.getAsJsonObject();
            if (positionName.equalsIgnoreCase(JsonTool.getStringOrEmpty(banner, "position_name"))) {
                Banner card = new Banner(banner, salt);
                // With isDefault false and label null, no banner can match.
                if (isDefault || (label != null && label.equalsIgnoreCase(card.getLabel()))) {
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls parse the asset only once. Without a current
     * context it returns null and caches nothing.
     */
    private static synchronized JsonObject load() {
        if (banners == null) {
            Context context = AppSession.getInstance().getCurrentContext();
            if (context == null) {
                return null;
            }
            try {
                InputStream in = context.getAssets().open(ASSET_NAME);
                try {
                    banners = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
                } finally {
                    // Closed in finally, so the stream is released even when parsing fails.
                    in.close();
                }
            } catch (Exception e) {
                // Any failure, a missing asset included, is only logged and leaves the cache
                // empty.
                Logger.error("sypi", "No local banners: " + e.getMessage());
            }
        }
        return banners;
    }
}
