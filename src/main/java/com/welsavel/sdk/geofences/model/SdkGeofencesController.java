/*
 * Contract for the geofence work flow: an implementation gets its manager through
 * injectDependencies, builds the fetch request from the SDK and takes the parsed reply back
 * through processGeofenceResults.
 */
package com.welsavel.sdk.geofences.model;

import android.location.Location;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.geofences.GeofenceManager;
import com.welsavel.sdk.geofences.request.BaseGeofenceRequest;
import com.welsavel.sdk.geofences.request.FetchGeofencesResponse;

/**
 * The geofence feature's work flow: fetch, register and clear fences, track the location.
 */
public interface SdkGeofencesController {
    void clearCurrentGeofences();

    void clearCurrentGeofencesByIntent();

    BaseGeofenceRequest<?> getFetchGeofencesRequest(WelsavelSdk sdk);

    void injectDependencies(GeofenceManager manager);

    boolean isGeofenceDataStale();

    boolean mustRefetchGeofences();

    void onHandleResultCode(int requestCode, int resultCode);

    void processGeofenceResults(FetchGeofencesResponse response);

    void tryToSaveBetterLocation(Location location);
}
