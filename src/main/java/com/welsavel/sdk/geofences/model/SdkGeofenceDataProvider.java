/*
 * Storage contract for the geofence feature's persisted state: the current and last refresh
 * locations, the last fetch time, the refresh and location settings, the median and threshold
 * distances, and the registered fences. Units follow the method names: periods in milliseconds or
 * seconds, distances and accuracy in meters.
 */
package com.welsavel.sdk.geofences.model;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.welsavel.sdk.geofences.GeofenceManager;
import com.welsavel.sdk.geofences.SimpleGeofence;

import java.util.List;

/**
 * Stores the geofence feature's data: locations, fetch times, settings and the fences.
 */
public interface SdkGeofenceDataProvider {
    /**
     * Links the provider back to the manager it serves.
     */
    void injectDependencies(GeofenceManager manager);

    boolean didManagerRunOnce();

    Location getCurrentLocation();

    void saveCurrentLocation(Location location);

    Location getLastGeofenceRefreshLocation();

    void saveLastGeofenceRefreshLocation(Location location);

    double getCurrentLatitude();

    double getCurrentLongitude();

    void saveLastGeofenceFetchTimeMillis(long timeMillis);

    long getLastGeofenceFetchTimeMillis();

    long getGeofenceRefreshPeriodInMillis();

    long getGeofenceRefreshPeriodInSeconds();

    void setFetchDistanceThreshold(double meters);

    double getFetchDistanceThreshold();

    double getGeofenceMedianDistance();

    void setGeofenceMedianDistance(double meters);

    long getLocationFastRefreshPeriodInMillis();

    long getLocationRefreshPeriodInMillis();

    int getSmallestDisplacementInMeters();

    int getLocationAccuracyInMeters();

    void addGeofenceEntry(SimpleGeofence geofence);

    /**
     * @return the registered fences (an ArrayList)
     */
    List<Geofence> getCurrentGeofences();

    SimpleGeofence getGeofenceById(String id);

    /**
     * Stores a fence under the id given separately from the fence object; clearGeofence removes
     * one fence by id, and clearGeofences removes all of them.
     */
    void persistGeofence(String geofenceId, SimpleGeofence geofence);

    void clearGeofence(String geofenceId);

    void persistGeofences(List<SimpleGeofence> geofences);

    void clearGeofences();
}
