package com.welsavel.sdk.beacons;

/**
 * How close a beacon is, nearest first; UNKNOWN when no distance is known.
 */
public enum BeaconProximity {
    IMMEDIATE, NEAR, FAR, UNKNOWN;

    /**
     * IMMEDIATE below 0.5 m, NEAR below 3 m, FAR beyond; UNKNOWN for a negative distance.
     */
    public static BeaconProximity getProximityFromDistance(double meters) {
        if (meters < 0) {
            return UNKNOWN;
        }
        if (meters < 0.5) {
            return IMMEDIATE;
        }
        if (meters < 3.0) {
            return NEAR;
        }
        return FAR;
    }
}
