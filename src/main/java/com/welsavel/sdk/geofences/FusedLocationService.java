/*
 * A started service that connects a GoogleApiClient to Location Services. Once connected, it
 * requests periodic balanced-power updates using the GeofenceManager's refresh periods and
 * smallest displacement. Updates are delivered to LocationChangedService through a PendingIntent
 * rather than a callback. A static flag is set when the client is first built and cleared in
 * onDestroy, which also removes the updates and disconnects. The service stops itself when the
 * connection fails or when no manager, data provider or location permission is available.
 */
package com.welsavel.sdk.geofences;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.welsavel.sdk.WelsavelSdk;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps periodic location updates running (the GeofenceManager's refresh periods and smallest
 * displacement); each update goes to LocationChangedService with action LOCATION_READY.
 */
public class FusedLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "FusedLocationService";
    public static final String ACTION_LOCATION_READY = "com.welsavel.sdk.action.LOCATION_READY";
    /**
     * Static and per process, so callers can check whether updates are active without binding to
     * the service.
     */
    private static final AtomicBoolean inProgress = new AtomicBoolean(false);

    private GoogleApiClient apiClient;
    private PendingIntent locationIntent;

    /**
     * @return true while the service is connecting or receiving location updates
     */
    public static boolean isInProgress() {
        return inProgress.get();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while a client exists does nothing, so only one connection and one
        // update request are kept.
        if (apiClient == null) {
            inProgress.set(true);
            apiClient = new GoogleApiClient.Builder(this, this, this)
                    .addApi(LocationServices.API)
                    .build();
            apiClient.connect();
        }
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then gets a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onConnected(Bundle bundle) {
        GeofenceManager manager = GeofenceManager.findInstance();
        // Checked on each connect, so a manager or permission lost after start is noticed here.
        // stopSelf leads to onDestroy, which clears the in-progress flag.
        if (manager == null || manager.dataProvider == null || !GeofenceUtils.hasLocationPermission(this)) {
            WelsavelSdk.getLogger().d(TAG, "No GeofenceManager or no location permission; stopping.");
            stopSelf();
            return;
        }
        // The intervals and displacement are read when onConnected runs, so later changes in the
        // manager do not alter a request already registered.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(manager.getLocationRefreshPeriod())
                .setFastestInterval(manager.getLocationFastRefreshPeriod())
                .setSmallestDisplacement(manager.getSmallestDisplacement());
        Intent intent = new Intent(this, LocationChangedService.class).setAction(ACTION_LOCATION_READY);
        // mutable: Location Services adds the location result to the intent
        locationIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, locationIntent);
        WelsavelSdk.getLogger().d(TAG, "Requested location updates every %d ms.", manager.getLocationRefreshPeriod());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Nothing is done on suspension; the client and the update registration are left as they
        // are.
        WelsavelSdk.getLogger().d(TAG, "Connection suspended: %d", cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        WelsavelSdk.getLogger().w(TAG, "Could not connect to Location Services: %d", connectionResult.getErrorCode());
        // A failed connection stops the service, and onDestroy then disconnects the client and
        // clears the flag, so a later start builds a new client.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (apiClient != null) {
            // Updates are removed only when the client is connected and a PendingIntent was
            // registered; otherwise the client is just disconnected.
            if (apiClient.isConnected() && locationIntent != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationIntent);
            }
            apiClient.disconnect();
            apiClient = null;
        }
        inProgress.set(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }
}
