/*
 * Builds the legacy request that reports one beacon device's health. The three setters add
 * elements to the request before it is sent, and parseResponse maps the reply onto
 * UpdateDeviceHealthStatusResponse with a default Gson.
 */
package com.welsavel.sdk.beacons.requests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.legacy.LegacyRequestAdapter;

/**
 * Reports a beacon device's health: request_type "update_device_health", elements device_id,
 * health_status and last_updated (epoch seconds). Response: {"success": 1}.
 */
public class UpdateDeviceHealthStatusRequest extends LegacyRequestAdapter<UpdateDeviceHealthStatusResponse> {

    public static final String REQUEST_TYPE = "update_device_health";

    public UpdateDeviceHealthStatusRequest(WelsavelSdk sdk) {
        super(sdk, REQUEST_TYPE);
    }

    public void setDeviceHealthStatus(int healthStatus) {
        addElement("health_status", healthStatus);
    }

    /**
     * Takes seconds, not milliseconds, so a value in milliseconds must be divided by 1000 first:
     * 5000 ms becomes 5.
     */
    public void setLastUpdated(long lastUpdatedSeconds) {
        addElement("last_updated", lastUpdatedSeconds);
    }

    public void setDeviceId(long deviceId) {
        addElement("device_id", deviceId);
    }

    @Override
    protected UpdateDeviceHealthStatusResponse parseResponse(JsonObject responseObject) {
        // A new Gson per call with no custom adapters, so fields are matched by reflection; a null
        // response object yields null.
        return new Gson().fromJson(responseObject, UpdateDeviceHealthStatusResponse.class);
    }
}
