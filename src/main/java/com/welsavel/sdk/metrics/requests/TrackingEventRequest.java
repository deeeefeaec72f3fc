/*
 * Batches tracking events into one request. A single JsonArray is registered as the "events"
 * element in the constructor, and addEvent then appends to that same array.
 */
package com.welsavel.sdk.metrics.requests;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.metrics.model.TrackingEvent;
import com.welsavel.sdk.network.response.SdkGsonDefaultResponse;
import com.welsavel.sdk.utility.legacy.LegacyRequestAdapter;

/**
 * Sends tracking events in one request: request_type "tracking_events", element "events" = the
 * events' JSON objects.
 */
public class TrackingEventRequest extends LegacyRequestAdapter<SdkGsonDefaultResponse> {

    public static final String REQUEST_TYPE = "tracking_events";

    private final JsonArray events = new JsonArray();

    public TrackingEventRequest(WelsavelSdk sdk) {
        super(sdk, REQUEST_TYPE);
        // The array is registered while it is still empty; events added later go into this same
        // instance.
        addElement("events", events);
    }

    /**
     * Takes any number of builders and skips a null array or null entries; for example,
     * addEvent(a, null, b) adds two events. Each builder is built at call time, and the method
     * returns this so calls can be chained.
     */
    public TrackingEventRequest addEvent(TrackingEvent.Builder... builders) {
        if (builders != null) {
            for (TrackingEvent.Builder builder : builders) {
                if (builder != null) {
                    events.add(builder.build().getOutgoingTrackingEvent());
                }
            }
        }
        return this;
    }

    @Override
    protected SdkGsonDefaultResponse parseResponse(JsonObject responseObject) {
        return new SdkGsonDefaultResponse(responseObject);
    }
}
