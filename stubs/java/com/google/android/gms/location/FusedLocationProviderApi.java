// Stand-in for Google Play services FusedLocationProviderApi: answers from Android's LocationManager (the last
// known fix of any enabled provider; updates from every enabled provider), so a Robolectric run sets the device
// location through ShadowLocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix among the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        return requestLocationUpdates(client, request, listener, Looper.getMainLooper());
    }

    public synchronized PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener, Looper looper) {
        removeLocationUpdates(client, listener);
        // Only the update count, interval and smallest displacement of the request are read here;
        // Play services also honour its priority and fastest interval.
        final int numUpdates = request.numUpdates;
        android.location.LocationListener forward = new android.location.LocationListener() {
            int delivered;

            @Override
            public void onLocationChanged(Location location) {
                // Each enabled provider's fixes are forwarded separately, unlike the single fused
                // stream of Play services, and the count spans them all.
                if (delivered < numUpdates) {
                    delivered++;
                    listener.onLocationChanged(location);
                    if (delivered == numUpdates) {
                        removeLocationUpdates(client, listener);
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listeners.put(listener, forward);
        LocationManager manager = locationManager(client);
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, forward, looper);
        }
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        LocationManager manager = locationManager(client);
        for (String provider : manager.getProviders(true)) {
            // The request's update count is not applied on this path, unlike Play services.
            manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, callbackIntent);
        }
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        locationManager(client).removeUpdates(callbackIntent);
        return new PendingResult<>(new Status(0));
    }
}
