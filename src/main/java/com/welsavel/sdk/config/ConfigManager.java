/*
 * Owns the SDK's credential data, loaded once from the prefs-backed controller, and runs a single
 * background location fetch. fetchLocation starts a one-shot fused location request on an SDK
 * executor thread and arms a latch. The latch is released when a location arrives, the update
 * fails or the locator throws, and any location received is written through the controller into
 * the shared CredentialData. awaitLocation waits on that latch for at most 20 seconds and then
 * reads whatever location CredentialData holds, which may be stale or null.
 */
package com.welsavel.sdk.config;

import android.content.Context;
import android.location.Location;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.geofences.GeofenceUtils;
import com.welsavel.sdk.geofences.OneShotFusedLocator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds the SDK's credential data (kept in prefs by PrefsCredentialDataController) and the
 * device location, fetched once on request with a OneShotFusedLocator.
 */
public class ConfigManager {

    private static final String TAG = "ConfigManager";
    /**
     * A little longer than the locator's own 15 s request timeout.
     */
    private static final long LOCATION_WAIT_MS = TimeUnit.SECONDS.toMillis(20);

    private final WelsavelSdk sdk;
    private final CredentialDataController credentialDataController;
    private final CredentialData credentialData;
    /**
     * Latch of the latest fetch: a count of 1 means a fetch is running and 0 means it has
     * finished. It is replaced under the object lock in fetchLocation and read under that lock in
     * awaitLocation.
     */
    private CountDownLatch locationLatch;

    public ConfigManager(WelsavelSdk sdk) {
        this.sdk = sdk;
        this.credentialDataController = new PrefsCredentialDataController(sdk);
        // The same CredentialData object is returned by getCredentialData and updated in place by
        // saveLocation, so callers see later locations without reloading.
        this.credentialData = credentialDataController.loadCredentialData();
    }

    public CredentialData getCredentialData() {
        return credentialData;
    }

    public CredentialDataController getCredentialDataController() {
        return credentialDataController;
    }

    /**
     * Starts one location fetch unless one is running. Without a location permission nothing is
     * fetched.
     */
    public synchronized void fetchLocation() {
        // A latch still at 1 means an earlier fetch has not finished, so a second call returns
        // without starting another. A null or released latch lets a new fetch start.
        if (locationLatch != null && locationLatch.getCount() > 0) {
            return;
        }
        final Context context = sdk.getApplicationContext();
        if (!GeofenceUtils.hasLocationPermission(context)) {
            WelsavelSdk.getLogger().d(TAG, "No location permission; location not fetched.");
            // No new latch is armed here, so awaitLocation returns at once with whatever location
            // is already stored.
            return;
        }
        // Created before the task is submitted and captured by the listener, so each callback
        // releases the latch of its own fetch even if locationLatch is later replaced.
        final CountDownLatch latch = new CountDownLatch(1);
        locationLatch = latch;
        // not on the BG looper thread: GeofenceManager waits there in awaitLocation()
        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                OneShotFusedLocator locator = new OneShotFusedLocator(context);
                // Every callback, whether it succeeds or fails, counts the latch down, so a waiter
                // is released on the first outcome. Later callbacks leave the count at 0.
                locator.setChangedLocationListener(new OneShotFusedLocator.OneShotLocationListener() {
                    @Override
                    public void onLastKnownLocationReceived(Context ctx, Location location) {
                        saveLocation(location);
                        latch.countDown();
                    }

                    @Override
                    public void onLocationChanged(Context ctx, Location location) {
                        saveLocation(location);
                        latch.countDown();
                    }

                    @Override
                    public void onLocationUpdateFailed(Context ctx) {
                        latch.countDown();
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        saveLocation(location);
                        latch.countDown();
                    }
                });
                try {
                    locator.locateOnCurrentThread();
                } catch (RuntimeException e) {
                    WelsavelSdk.getLogger().w(TAG, "Location fetch failed: " + e.getMessage(), e);
                    latch.countDown();
                }
            }
        });
    }

    private void saveLocation(Location location) {
        // Null locations are ignored, which keeps the previously stored location instead of
        // clearing it.
        if (location != null) {
            credentialDataController.updateLocation(credentialData, location);
        }
    }

    /**
     * Waits for a running fetch (bounded), then returns the last known location, or null.
     */
    public Location awaitLocation() throws InterruptedException {
        CountDownLatch latch;
        synchronized (this) {
            // Only the field read is locked. Waiting outside the lock lets fetchLocation enter the
            // monitor instead of blocking for up to 20 seconds.
            latch = locationLatch;
        }
        if (latch != null) {
            // The timeout result is ignored: after 20 seconds the method still returns the stored
            // location.
            latch.await(LOCATION_WAIT_MS, TimeUnit.MILLISECONDS);
        }
        return credentialData.getLocation();
    }
}
