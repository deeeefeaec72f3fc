/*
 * Immutable settings for the geofence feature, fixed at construction and read through getters. The
 * no-argument constructor supplies the defaults, and the field names carry the units (seconds,
 * meters).
 */
package com.welsavel.sdk.geofences;

/**
 * Settings of the geofence feature.
 */
public class GeofencesConfig {

    /**
     * When enabled, each start begins clean: saved locations, the last fetch time and the stored
     * geofences are wiped. Off by default.
     */
    private final boolean enabled;
    private final long geofenceRefreshRateInSecs;
    private final long locationRefreshRateInSecs;
    private final long locationFastRefreshRateInSecs;
    private final int smallestDisplacementInMeters;
    private final int maxRegisteredGeofences;
    private final int locationAccuracyInMeters;
    private final double fetchDistanceThreshold;

    public GeofencesConfig() {
        // Defaults in parameter order: disabled, geofence refresh 86400 s (24 h), location refresh
        // 3600 s (1 h), fast location refresh 120 s, smallest displacement 0 m, at most 100
        // registered fences, 150 m accuracy, fetch distance threshold 1000.0. The products are
        // computed as int and then widened to long, and all are far below int overflow.
        this(false, 24 * 60 * 60, 60 * 60, 2 * 60, 0, 100, 150, 1000D);
    }

    /**
     * Nothing is checked, so zero or negative values are stored as given.
     */
    public GeofencesConfig(boolean enabled, long geofenceRefreshRateInSecs, long locationRefreshRateInSecs,
                           long locationFastRefreshRateInSecs, int smallestDisplacementInMeters,
                           int maxRegisteredGeofences, int locationAccuracyInMeters, double fetchDistanceThreshold) {
        this.enabled = enabled;
        this.geofenceRefreshRateInSecs = geofenceRefreshRateInSecs;
        this.locationRefreshRateInSecs = locationRefreshRateInSecs;
        this.locationFastRefreshRateInSecs = locationFastRefreshRateInSecs;
        this.smallestDisplacementInMeters = smallestDisplacementInMeters;
        this.maxRegisteredGeofences = maxRegisteredGeofences;
        this.locationAccuracyInMeters = locationAccuracyInMeters;
        this.fetchDistanceThreshold = fetchDistanceThreshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getGeofenceRefreshRateInSecs() {
        return geofenceRefreshRateInSecs;
    }

    public long getLocationRefreshRateInSecs() {
        return locationRefreshRateInSecs;
    }

    public long getLocationFastRefreshRateInSecs() {
        return locationFastRefreshRateInSecs;
    }

    public int getSmallestDisplacementInMeters() {
        return smallestDisplacementInMeters;
    }

    public int getMaxRegisteredGeofences() {
        return maxRegisteredGeofences;
    }

    public int getLocationAccuracyInMeters() {
        return locationAccuracyInMeters;
    }

    public double getFetchDistanceThreshold() {
        return fetchDistanceThreshold;
    }
}
