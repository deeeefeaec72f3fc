package com.welsavel.sdk.geofences.request;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;

/**
 * Asks for the geofences near a position: request_type "fetch_geofences", the position as
 * latitude/longitude in the info packet. Response: {"geofences": [GeofenceItem, ...]}.
 */
public class FetchGeofencesRequest extends BaseGeofenceRequest<FetchGeofencesResponse> {

    public static final String REQUEST_TYPE = "fetch_geofences";

    public FetchGeofencesRequest(WelsavelSdk sdk) {
        super(sdk, REQUEST_TYPE);
    }

    public void setLatLong(double latitude, double longitude) {
        setGeoCoordinates(latitude, longitude);
    }

    @Override
    protected FetchGeofencesResponse parseResponse(JsonObject responseObject) {
        return FetchGeofencesResponse.fromJson(responseObject);
    }
}
