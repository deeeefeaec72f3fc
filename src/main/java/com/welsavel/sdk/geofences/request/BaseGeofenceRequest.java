/*
 * Binds geofence requests to LegacyRequestAdapter with a typed response; the constructor only
 * passes the SDK and the request type up.
 */
package com.welsavel.sdk.geofences.request;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.model.SdkResponse;
import com.welsavel.sdk.utility.legacy.LegacyRequestAdapter;

/**
 * Base of the geofence feature's requests.
 */
public abstract class BaseGeofenceRequest<T extends SdkResponse> extends LegacyRequestAdapter<T> {

    public BaseGeofenceRequest(WelsavelSdk sdk, String requestType) {
        super(sdk, requestType);
    }
}
