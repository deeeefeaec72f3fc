package com.obrito.plugin;

import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;

/**
 * Values the host hands in to pre-fill the apply form, keyed like the apply request fields
 * (first_name, last_name, address1, address2, city, state, zip, email, phone, customer_id,
 * rewards_number).
 */
public class ApplyPreFillData {

    private final JsonObject data;

    public ApplyPreFillData(JsonObject data) {
        this.data = data != null ? data : new JsonObject();
    }

    /**
     * @return the value for the apply field, or "" when none was given
     */
    public String get(String field) {
        return JsonTool.getStringOrEmpty(data, field);
    }
}
