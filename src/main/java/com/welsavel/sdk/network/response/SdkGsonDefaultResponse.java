package com.welsavel.sdk.network.response;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.network.model.SdkResponse;

/**
 * A response kept as its JSON object.
 */
public class SdkGsonDefaultResponse implements SdkResponse {

    private final JsonObject responseObject;

    public SdkGsonDefaultResponse(JsonObject responseObject) {
        this.responseObject = responseObject != null ? responseObject : new JsonObject();
    }

    public JsonObject getResponseObject() {
        return responseObject;
    }

    /**
     * @return the member as a string, or dflt when missing or null
     */
    public String getString(String key, String dflt) {
        JsonElement element = responseObject.get(key);
        if (element == null || element.isJsonNull()) {
            return dflt;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
