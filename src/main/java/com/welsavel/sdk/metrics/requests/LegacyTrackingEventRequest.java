/*
 * Sends one legacy tracking event. Each setter adds one named element to the request, and the
 * reply is wrapped in a default response.
 */
package com.welsavel.sdk.metrics.requests;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.response.SdkGsonDefaultResponse;
import com.welsavel.sdk.utility.legacy.LegacyRequestAdapter;

/**
 * Sends one legacy tracking event: request_type "legacy_tracking_event", elements eventType,
 * objectType, objectId, actorId. The response may carry "error".
 */
public class LegacyTrackingEventRequest extends LegacyRequestAdapter<SdkGsonDefaultResponse> {

    public static final String REQUEST_TYPE = "legacy_tracking_event";

    public LegacyTrackingEventRequest(WelsavelSdk sdk) {
        super(sdk, REQUEST_TYPE);
    }

    public void setEventType(String eventType) {
        // The element names here are exactly the names sent in the request.
        addElement("eventType", eventType);
    }

    public void setObjectType(String objectType) {
        addElement("objectType", objectType);
    }

    public void setObjectId(String objectId) {
        addElement("objectId", objectId);
    }

    public void setActorId(String actorId) {
        addElement("actorId", actorId);
    }

    @Override
    protected SdkGsonDefaultResponse parseResponse(JsonObject responseObject) {
        // The raw response object is wrapped as it arrives.
        return new SdkGsonDefaultResponse(responseObject);
    }
}
