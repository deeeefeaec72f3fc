/*
 * Click handler for a banner described by JSON: each click records a "Banner" event with the
 * position name and banner id, then runs the banner's scripted action through the plugin
 * controller.
 */
package com.obrito.plugin;

import android.view.View;

import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;

public class BannerHelper {

    public static class BannerClickListener implements View.OnClickListener {
        final JsonObject json;

        public BannerClickListener(JsonObject json) {
            this.json = json;
        }

        @Override
        public void onClick(View view) {
            EventTracker.trackEvent("Banner",
                    JsonTool.getStringOrEmpty(json, "position_name"),
                    JsonTool.getStringOrEmpty(json, "banner_id"));
            // A missing type becomes "NA" and a missing value an empty string before runAction
            // receives them.
            String type = JsonTool.getString(json, "script_type", "NA");
            String value = JsonTool.getString(json, "script_value", "");
            PlugInController.getInstance().runAction(type, value);
        }
    }
}
