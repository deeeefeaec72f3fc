package com.welsavel.sdk.gcm.requests;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.response.SdkGsonDefaultResponse;
import com.welsavel.sdk.utility.legacy.LegacyRequestAdapter;

/**
 * Sends the device's GCM registration id: request_type "gcm_registration", element
 * "registration_id" (an empty id unregisters the device).
 */
public class GcmRegistrationRequest extends LegacyRequestAdapter<SdkGsonDefaultResponse> {

    public static final String REQUEST_TYPE = "gcm_registration";

    public GcmRegistrationRequest(WelsavelSdk sdk, String regId) {
        super(sdk, REQUEST_TYPE);
        addElement("registration_id", regId == null ? "" : regId);
    }

    @Override
    protected SdkGsonDefaultResponse parseResponse(JsonObject responseObject) {
        return new SdkGsonDefaultResponse(responseObject);
    }
}
