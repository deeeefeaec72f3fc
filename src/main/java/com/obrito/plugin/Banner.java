/*
 * Holds one banner's display fields, read from a JSON object, and builds an image URL by finding
 * the banner's id in a separate array of image records. Only the hash found in that array goes
 * into the URL.
 */
package com.obrito.plugin;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Banner {
    Integer bannerId;
    String label;
    String scriptType;
    String scriptValue;
    String positionName;
    String imageUrl;

    public Banner() {
    }

    public Banner(JsonObject source, JsonArray images) {
        // bannerId stays null when the key is absent, and then findImageHash returns at once and
        // no image URL is set.
        bannerId = JsonTool.getInt(source, "banner_id", null);
        label = JsonTool.getStringOrEmpty(source, "label");
        scriptType = JsonTool.getStringOrEmpty(source, "script_type");
        scriptValue = JsonTool.getStringOrEmpty(source, "script_value");
        positionName = JsonTool.getStringOrEmpty(source, "position_name");

        String imageHash = findImageHash(images, bannerId);
        // With no matching hash, imageUrl keeps its null default unless setImageUrl is called
        // later.
        if (!TextUtils.isEmpty(imageHash)) {
            imageUrl = String.format("https://static.example/img/md5/%s", imageHash);
        }
    }

    // Walks images in order and returns the image string of the first entry whose object_id equals
    // bannerId. It returns null for a null id or when nothing matches. Every entry up to the match
    // must be an object with a numeric object_id, or the Gson calls throw.
    static String findImageHash(JsonArray images, Integer bannerId) {
        if (bannerId == null) {
            return null;
        }
        for (JsonElement item : images) {
            JsonObject image = item.getAsJsonObject();
            int id = image.get("object_id").getAsInt();
            // The Integer is unboxed before comparing, so ids match by value, such as 500 against
            // 500, not by object identity.
            if (bannerId == id) {
                return image.get("image").getAsString();
            }
        }
        return null;
    }

    public Integer getBannerId() {
        return this.bannerId;
    }

    public String getLabel() {
        return this.label;
    }

    public String getScriptType() {
        return this.scriptType;
    }

    public String getScriptValue() {
        return this.scriptValue;
    }

    public String getPositionName() {
        return this.positionName;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
