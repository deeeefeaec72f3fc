package com.welsavel.sdk.geofences;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.welsavel.sdk.WelsavelSdk;

/**
 * Handles incoming location updates and passes them on to the GeofenceManager.
 */
public class LocationChangedService extends IntentService {

    public static final String TAG = "LocationChangedService";

    public LocationChangedService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Everything is wrapped in a catch of Throwable, so a failure while handling one intent
        // only prints a stack trace and does not escape onHandleIntent.
        try {
            WelsavelSdk.getLogger().d(TAG, "onHandleIntent(): incoming intent " + (intent != null ? intent.toString() : "N/A"));
            // Only the LOCATION_READY action is handled. Null intents and any other action are
            // logged and ignored.
            if (intent != null && "com.welsavel.sdk.action.LOCATION_READY".equals(intent.getAction())) {

                // Pull the most recent location out of the location result
                LocationResult result = LocationResult.extractResult(intent);
                Location location = null;
                if (result != null) {
                    location = result.getLastLocation();
                }

                // If the intent held no location result, or the result had no last location,
                // nothing is saved or refreshed.
                if (location != null) {
                    // get last known sdk location, and make sure the geofence manager has already run at least once

                    GeofencePrefsAdapter prefsHelper = new GeofencePrefsAdapter(GeofenceManager.createContext(this));

                    // Until the geofence manager has run once, incoming locations are dropped and
                    // nothing is written to prefs.
                    if (prefsHelper.didRunOnce()) {
                        // locationOld is the last saved sdk location

                        Location locationOld = prefsHelper.getCurrentLocation();
                        WelsavelSdk.getLogger().d(TAG, "Best last known location: " + (locationOld != null ? locationOld.toString() : "N/A"));
                        long geofenceRefreshRateInMillis = prefsHelper.getLocationRefreshPeriodInMillis();

                        // check if new location is better than locationOld
                        boolean newLocationIsBetter = GeofenceUtils.isBetterLocation(location, locationOld, prefsHelper.getLocationAccuracyInMeters(), geofenceRefreshRateInMillis);

                        // When the new fix loses the comparison, the stored location is what gets
                        // saved again below.
                        if (newLocationIsBetter) {
                            WelsavelSdk.getLogger().d(TAG, "New Location (" + location.toString()
                                    + ") is better than last known location ("
                                    + (locationOld != null ? locationOld.toString() : "N/A") + ")");
                        } else {
                            // if location not better, keep using locationOld
                            location = locationOld;
                        }

                        // get the geofence manager and see if it needs to fetch new geofences
                        GeofenceManager manager = GeofenceManager.findInstance();

                        if (manager != null) {
                            WelsavelSdk.getLogger().d(TAG, "Location changed, attempting to fetch new Geofences.");
                            // The location is saved before the refresh, so refreshGeofencesIfMoved
                            // is called only after the chosen location has been stored.
                            manager.saveLocation(location);
                            manager.refreshGeofencesIfMoved();
                        } else {
                            // no manager instance available: save current location to shared prefs for later use.
                            WelsavelSdk.getLogger().d(TAG, "Location changed, saving current location for future GeofenceManager use.");
                            // With no live manager, the chosen location is kept in prefs so a
                            // later manager can pick it up.
                            prefsHelper.saveCurrentLocation(location);
                        }
                    } else {
                        // skip location check if GeofenceManager has never run
                        WelsavelSdk.getLogger().d(TAG, "Skipping location check, since GeofenceManager has not run at least once.");
                    }
                }
            }
        } catch (Throwable tre) {
            tre.printStackTrace();
        }
    }
}
