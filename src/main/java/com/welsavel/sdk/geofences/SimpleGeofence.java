package com.welsavel.sdk.geofences;

import android.support.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.welsavel.sdk.geofences.request.GeofenceItem;

/**
 * This class is used to create geofence objects. Objects of this type encapsulate metadata associated with each geofence.
 */

public class SimpleGeofence implements Comparable<SimpleGeofence> {

    // Instance variables
    private final double distance;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private long expirationDuration;
    private final String fenceId;
    private int transitionType;

    public SimpleGeofence(GeofenceItem geofenceObject) {
        // Set the instance fields from the constructor
        this.fenceId = String.valueOf(geofenceObject.getFenceId());
        // The fallback of -999 is outside ±90 and ±180, so if it is used, isValid returns false.
        this.latitude = GeofenceUtils.safeDoubleValueOf(geofenceObject.getLatitude(), -999);
        this.longitude = GeofenceUtils.safeDoubleValueOf(geofenceObject.getLongitude(), -999);
        this.radius = geofenceObject.getFenceRadius();
        // -1 means no expiry, the same value as Geofence.NEVER_EXPIRE.
        this.expirationDuration = -1;
        this.distance = geofenceObject.getDistance();
        // Fences built from a GeofenceItem watch only for entry.
        this.transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
    }

    /**
     * @param fenceId                 Unique geofence ID
     * @param latitude                Geofence latitude
     * @param longitude               Geofence longitude
     * @param distance                Geofence distance
     * @param radius                  Geofence radius
     * @param expirationDuration      Geofence expiration time (-1, for no expiry)
     * @param transitionType          Bitmask used to identify/differentiate inside vs outside transitions Geofence.GEOFENCE_TRANSITION_ENTER & Geofence.GEOFENCE_TRANSITION_EXIT
     */
    public SimpleGeofence(final String fenceId, final double latitude, final double longitude, final double distance, final float radius, long  expirationDuration,
                          int transitionType) {
        // Set the instance fields from the constructor
        this.fenceId = fenceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionType = transitionType;
    }

    @Override
    public int compareTo(@NonNull SimpleGeofence geofence) {
        // Sorting by this puts the nearest fence first, for example 120.0 before 450.5. A NaN
        // distance compares as 0. Because equals is not overridden, this ordering is not
        // consistent with equals.
        double diff = this.getDistance() - geofence.getDistance();
        if (diff < 0) {
            return -1;
        } else if (diff > 0){
            return 1;
        } else {
            return 0;
        }
    }

    public double getDistance() {
        return this.distance;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    public String getId() {
        return fenceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getTransitionType() {
        return transitionType;
    }

    /**
     * All bounds are inclusive, so ±90 and ±180 pass. A radius under 1 m, or a null or empty id,
     * is rejected.
     */
    public final boolean isValid() {

        boolean valid = true;

        if(this.latitude > 90 || this.latitude < -90)
            valid = false;
        else if(this.longitude > 180 || this.longitude < -180)
            valid = false;
        else if(this.radius < 1)
            valid = false;
        else if(this.fenceId == null || this.fenceId.length() < 1)
            valid =  false;
        return valid;
    }
    /**
     * Creates a LocationServices Geofence object from this geofence.
     *
     * @return A LocationServices.Geofence object
     */
    public Geofence toGeofence() {
        // The id, transitions, center, radius and expiration are passed to the builder unchanged.
        return new Geofence.Builder()
                .setRequestId(getId())
                .setTransitionTypes(transitionType)
                .setCircularRegion(getLatitude(), getLongitude(), getRadius())
                .setExpirationDuration(expirationDuration)
                .build();
    }


}
