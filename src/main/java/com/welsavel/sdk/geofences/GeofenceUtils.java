/*
 * Holds the string constants shared by the geofence code (local broadcast actions, intent extras
 * and store keys), plus static helpers. The helpers format timestamps, check location permissions,
 * decide whether a new location fix should replace the current one, and parse doubles leniently.
 * The private constructor keeps the class from being instantiated.
 */
package com.welsavel.sdk.geofences;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Constants (local broadcast actions, extras, geofence store keys) and helpers of the geofence
 * feature.
 */
public final class GeofenceUtils {

    private GeofenceUtils() {
    }

    public enum REQUEST_TYPE {ADD, REMOVE}

    public enum REMOVE_TYPE {INTENT, LIST}

    // Local broadcast actions
    public static final String ACTION_CONNECTION_ERROR = "com.welsavel.sdk.geofences.ACTION_CONNECTION_ERROR";
    public static final String ACTION_GEOFENCES_ADDED = "com.welsavel.sdk.geofences.ACTION_GEOFENCES_ADDED";
    public static final String ACTION_GEOFENCES_REMOVED = "com.welsavel.sdk.geofences.ACTION_GEOFENCES_REMOVED";
    public static final String ACTION_GEOFENCE_ERROR = "com.welsavel.sdk.geofences.ACTION_GEOFENCE_ERROR";
    public static final String ACTION_GEOFENCE_TRANSITION = "com.welsavel.sdk.geofences.ACTION_GEOFENCE_TRANSITION";

    public static final String CATEGORY_LOCATION_SERVICES = "com.welsavel.sdk.geofences.CATEGORY_LOCATION_SERVICES";

    // Intent extras
    public static final String EXTRA_CONNECTION_ERROR_CODE = "com.welsavel.sdk.geofences.EXTRA_CONNECTION_ERROR_CODE";
    /**
     * Carries an ArrayList of geofence request ids; ReceiveTransitionsIntentService puts it as a
     * string list.
     */
    public static final String EXTRA_GEOFENCE_IDS = "com.welsavel.sdk.geofences.EXTRA_GEOFENCE_IDS";
    public static final String EXTRA_GEOFENCE_STATUS = "com.welsavel.sdk.geofences.EXTRA_GEOFENCE_STATUS";
    /**
     * EXTRA_GEOFENCE_STATUS_CODE holds the integer error code, and EXTRA_GEOFENCE_STATUS holds a
     * readable text for the same error.
     */
    public static final String EXTRA_GEOFENCE_STATUS_CODE = "com.welsavel.sdk.geofences.EXTRA_GEOFENCE_STATUS_CODE";
    public static final String EXTRA_TRANSITION_TYPE = "com.welsavel.sdk.geofences.EXTRA_TRANSITION_TYPE";
    /**
     * EXTRA_TRANSITION_TYPE holds the integer transition, and EXTRA_TRANSITION_TYPE_MESSAGE holds
     * the text from getTransitionString.
     */
    public static final String EXTRA_TRANSITION_TYPE_MESSAGE = "com.welsavel.sdk.geofences.EXTRA_TRANSITION_TYPE_MESSAGE";
    public static final String EXTRA_TRIGGERING_LOCATION = "com.welsavel.sdk.geofences.EXTRA_TRIGGERING_LOCATION";

    // Geofence store keys: KEY_PREFIX + id + '_' + column
    public static final String KEY_PREFIX = "com.welsavel.sdk.geofences.KEY_";
    /**
     * Example key: KEY_PREFIX + "42" + "_" + KEY_LATITUDE gives
     * "com.welsavel.sdk.geofences.KEY_42_LATITUDE".
     */
    public static final String KEY_LATITUDE = "LATITUDE";
    public static final String KEY_LONGITUDE = "LONGITUDE";
    public static final String KEY_DISTANCE = "DISTANCE";
    public static final String KEY_RADIUS = "RADIUS";
    public static final String KEY_EXPIRATION_DURATION = "EXPIRATION_DURATION";
    public static final String KEY_TRANSITION_TYPE = "TRANSITION_TYPE";

    public static String getFormattedDateForTimestamp(long timeMillis) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads. The output uses the default time zone, and Locale.US keeps the digits
        // ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }

    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(Context context) {
        // Coarse permission on its own is enough; fine permission is checked first and
        // short-circuits the check.
        return hasFineLocationPermission(context)
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether a new fix should replace the current one: a missing current fix always loses; a fix
     * more than refreshMillis newer wins, one that much older loses; otherwise the more accurate
     * wins, and a newer fix also wins when it is not less accurate by more than accuracyMeters
     * from the same provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation, int accuracyMeters, long refreshMillis) {
        if (location == null) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }
        // Example with refreshMillis 120000: a fix 180000 ms newer wins at once and a fix 180000
        // ms older loses, whatever their accuracy; only fixes within two minutes of each other
        // reach the accuracy checks.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > refreshMillis;
        boolean isSignificantlyOlder = timeDelta < -refreshMillis;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
        // Accuracy is a radius, so a larger value is worse. The int cast truncates toward zero, so
        // a difference of 0.9 m counts as equal. Example: new 170.5 m against current 20 m gives a
        // delta of 150; with accuracyMeters 150 this is not significantly less accurate, so a
        // newer fix from the same provider still wins.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > accuracyMeters;
        // Two null providers count as the same provider.
        boolean isFromSameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        // Reached, for example, by a fix with the same time and the same accuracy, or by an older
        // fix that is not more accurate.
        return false;
    }

    public static double safeDoubleValueOf(String value, double defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // The input is trimmed first, so " 1.5 " parses as 1.5; null or unparseable text
            // returns defaultValue instead of throwing.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
