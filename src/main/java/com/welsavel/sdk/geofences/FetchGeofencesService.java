/*
 * Runs a geofence fetch in an intent service. startFetch raises a process-wide flag and starts the
 * service, and readyToSend decides whether the request can go out. GeofenceManager builds the
 * request and receives the response, and the flag is cleared when handling ends. When the device
 * is offline, the network-state receiver is enabled and nothing is sent.
 */
package com.welsavel.sdk.geofences;

import android.content.Context;
import android.content.Intent;

import com.welsavel.sdk.geofences.request.FetchGeofencesRequest;
import com.welsavel.sdk.geofences.request.FetchGeofencesResponse;
import com.welsavel.sdk.network.model.SdkResponse;
import com.welsavel.sdk.service.SdkNetworkIntentService;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the geofences for the current location and hands them to the GeofenceManager, which
 * registers them.
 */
public class FetchGeofencesService extends SdkNetworkIntentService<FetchGeofencesResponse, FetchGeofencesRequest> {

    /**
     * Static, so isFetchingGeofences works without an instance. It is set before the service
     * starts, so a check right after startFetch already sees true.
     */
    private static final AtomicBoolean fetching = new AtomicBoolean(false);

    private GeofenceManager manager;

    public FetchGeofencesService() {
        super("FetchGeofencesService");
    }

    public static boolean isFetchingGeofences() {
        return fetching.get();
    }

    public static void startFetch(Context context) {
        fetching.set(true);
        context.startService(new Intent(context, FetchGeofencesService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Looked up once each time the service is created; it may be null, and readyToSend checks
        // that before any request is built.
        manager = GeofenceManager.findInstance();
    }

    @Override
    protected boolean readyToSend(Intent intent) {
        if (!SdkUtils.isOnline(this)) {
            GeofencesNetStatReceiver.enableReceiver(this);
            return false;
        }
        // Both the manager and its data provider must exist, because getOutgoingRequest uses the
        // manager without a null check.
        return manager != null && manager.dataProvider != null;
    }

    @Override
    protected FetchGeofencesRequest getOutgoingRequest(Intent intent) {
        return (FetchGeofencesRequest) manager.buildFetchRequest();
    }

    @Override
    protected <X extends SdkResponse> void onRequestCompleted(FetchGeofencesRequest request, X response) {
        super.onRequestCompleted(request, response);
        manager.processFetchResponse((FetchGeofencesResponse) response);
    }

    @Override
    protected void onHandleIntentComplete(Intent intent) {
        // Clears the flag once an intent has been handled, so isFetchingGeofences reports false
        // again.
        fetching.set(false);
    }
}
