/*
 * Wraps a JSON object and returns the raw element stored under a key, or null when the key is
 * absent.
 */
package com.obrito.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class JsonFieldReader {

    private JsonObject json;

    public JsonFieldReader(JsonObject json) {
        this.json = json;
    }

    public JsonElement getElement(String key) {
        return this.json.get(key);
    }
}
