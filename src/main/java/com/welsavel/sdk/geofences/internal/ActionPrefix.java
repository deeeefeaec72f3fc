package com.welsavel.sdk.geofences.internal;

/**
 * Prefix of the geofence feature's broadcast actions. A constant, since it is read in static
 * initialisers.
 */
public final class ActionPrefix {

    private static final String PREFIX = "com.welsavel.sdk.geofences";

    private ActionPrefix() {
    }

    public static String get() {
        return PREFIX;
    }
}
