/*
 * Manages the geofence lifecycle for the SDK: it turns a fetched geofence response into geofences
 * registered with Play services, clears them, decides when to fetch again, and passes geofence
 * broadcasts on to the GeofenceManager. injectDependencies must run first, because it creates the
 * ids list and the helpers every other method uses, and it registers a local broadcast receiver
 * whose callbacks reach handleIntent. Add and remove work is recorded in requestType and
 * removeType and then carried out by processPendingRequest, which onHandleResultCode can run again
 * after a Play services error is resolved. Stored locations, fetch times and the median distance
 * live in the SdkGeofenceDataProvider.
 */
package com.welsavel.sdk.geofences;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.geofences.model.SdkGeofenceDataProvider;
import com.welsavel.sdk.geofences.model.SdkGeofencesController;
import com.welsavel.sdk.geofences.request.BaseGeofenceRequest;
import com.welsavel.sdk.geofences.request.FetchGeofencesRequest;
import com.welsavel.sdk.geofences.request.FetchGeofencesResponse;
import com.welsavel.sdk.geofences.request.GeofenceItem;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

class DefaultGeofencesController implements SdkGeofencesController {

    /**
     * These collaborators are assigned in injectDependencies and stay null until it runs.
     */
    SdkGeofenceDataProvider dataProvider;
    Handler handler;
    ControllerReceiver receiver;
    OneShotFusedLocator locator;
    GeofenceRequester adder;
    GeofenceRemover remover;
    GeofencesConfig config;
    private GoogleApiAvailability apiAvailability;

    /**
     * Type of the request to process once services are available.
     */
    protected GeofenceUtils.REQUEST_TYPE requestType;
    /**
     * Chooses between removing by the requester's PendingIntent and removing by the ids list; it
     * is read only when requestType is REMOVE.
     */
    protected GeofenceUtils.REMOVE_TYPE removeType;

    private Context context;
    private GeofenceManager manager;
    /**
     * Request ids of the geofences to remove; clearCurrentGeofences refills it and
     * processPendingRequest reads it for LIST removals.
     */
    private List<String> ids;

    /**
     * Carries out whatever requestType and removeType currently hold. If Play services is
     * unavailable it only logs and leaves the stored request in place, so onHandleResultCode can
     * run it again; if requestType is unset, nothing happens.
     */
    private void processPendingRequest() {
        /**
         * Check for Google Play services.
         */
        int result = apiAvailability.isGooglePlayServicesAvailable(context);
        boolean playServicesAvailable = result == ConnectionResult.SUCCESS;
        if (!playServicesAvailable) {
            /*
             * Handle incompatible versions of Google Play services
             */

            WelsavelSdk.getLogger().d("DefaultGeofencesController", "Google Play services: unable to resolve connection error.");

        } else if (GeofenceUtils.REQUEST_TYPE.ADD == requestType) {
            WelsavelSdk.getLogger().d("DefaultGeofencesController", "Attempting to add new Geofences.....");
            // Resets the requester's in-progress flag, then hands it the geofences the data
            // provider currently stores.
            adder.setInProgress(false);
            adder.setGeofences(dataProvider.getCurrentGeofences());
        } else if (GeofenceUtils.REQUEST_TYPE.REMOVE == requestType) {
            WelsavelSdk.getLogger().d("DefaultGeofencesController", "Attempting to remove existing Geofences.....");
            remover.setInProgress(false);

            if (GeofenceUtils.REMOVE_TYPE.INTENT == removeType) {
                WelsavelSdk.getLogger().d("DefaultGeofencesController", "Using a PendingIntent to remove existing Geofences.....");
                // Hands the remover the adder's PendingIntent instead of an id list.
                remover.removeByIntent(adder.getPendingIntent());
            } else if (!ids.isEmpty()) {
                WelsavelSdk.getLogger().d("DefaultGeofencesController", "Using a List of existing Geofence ID's to remove existing Geofences.....");
                remover.removeByIds(ids);
            }
        }
    }

    /**
     * Blocks while waiting for a fix, which is why the UI thread is rejected. If the one-shot fix
     * is null it falls back to the provider's stored current location, and it saves any non-null
     * result as the last refresh location that mustRefetchGeofences later measures from. It
     * returns null when neither source has a location.
     */
    Location getLocation() {
        if (SdkUtils.isOnUiThread()) {
            throw new IllegalStateException("You must call this method from a background thread.");
        }

        Location location = locator.locateOnCurrentThread();

        if (location == null) {
            location = dataProvider.getCurrentLocation();
        }

        if (location != null) {
            dataProvider.saveLastGeofenceRefreshLocation(location);
        }

        return location;
    }

    /**
     * Handles broadcasts delivered by ControllerReceiver; a null intent or empty action is
     * ignored.
     */
    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (SdkUtils.isNullOrEmpty(action)) {
            return;
        }

        if (GeofenceUtils.ACTION_GEOFENCE_ERROR.equals(action)) {
            // Missing extras are read as code 0 and a null status.
            int code = intent.getIntExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS_CODE, 0);
            String status = intent.getStringExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS);
            WelsavelSdk.getLogger().e("DefaultGeofencesController", "Geofence transition error: code %s, message %s.", code, status);

            manager.notifyTransitionError(code, status);
        } else if (SdkUtils.equals(action, GeofenceUtils.ACTION_GEOFENCES_ADDED) || SdkUtils.equals(action, GeofenceUtils.ACTION_GEOFENCES_REMOVED)) {
            String status = intent.getStringExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS);
            if (SdkUtils.equals(action, GeofenceUtils.ACTION_GEOFENCES_ADDED)) {
                WelsavelSdk.getLogger().d("DefaultGeofencesController", "Geofences Added Event. Action: %s, Status: %s.", action, status);
            } else {
                WelsavelSdk.getLogger().d("DefaultGeofencesController", "Geofences Removed Event. Action: %s, Status: %s.", action, status);
            }
        } else if (GeofenceUtils.ACTION_GEOFENCE_TRANSITION.equals(action)) {
            // The transition type defaults to 0 when absent; the location, message and ids may be
            // null and are passed on unchanged.
            int transitionType = intent.getIntExtra(GeofenceUtils.EXTRA_TRANSITION_TYPE, 0);
            Location location = intent.getParcelableExtra(GeofenceUtils.EXTRA_TRIGGERING_LOCATION);
            String message = intent.getStringExtra(GeofenceUtils.EXTRA_TRANSITION_TYPE_MESSAGE);
            ArrayList<String> geofenceIds = intent.getStringArrayListExtra(GeofenceUtils.EXTRA_GEOFENCE_IDS);
            WelsavelSdk.getLogger().d("DefaultGeofencesController", "Geofence transition event: Location: %s, transition event type (%s), transition event message (%s), Geofence ID's: %s.", location, transitionType, message, geofenceIds);

            manager.notifyTransitionEvent(transitionType, location, message, geofenceIds);
        } else {
            WelsavelSdk.getLogger().w("DefaultGeofencesController", "Invalid action " + action + " received.");
        }
    }

    /**
     * Stores each geofence and sums distance divided by count, so distances 200, 400 and 600 give
     * 200/3 + 400/3 + 600/3 = 400. It then registers the stored set if services are connected and
     * finally persists the list.
     */
    void addGeofences(List<SimpleGeofence> geofences) {
        int geofencesSize = geofences.size();
        double medianDistance = 0.0d;
        for (SimpleGeofence g : geofences) {
            dataProvider.addGeofenceEntry(g);
            medianDistance += (g.getDistance() / (double) geofencesSize);
        }
        // A sum of exactly 0, from an empty list or all-zero distances, is replaced by the 1000
        // default; the division only runs inside the loop, so an empty list never divides by zero.
        if (medianDistance == 0.0d) {
            medianDistance = 1000D;
        }
        dataProvider.setGeofenceMedianDistance(medianDistance);
        WelsavelSdk.getLogger().d("DefaultGeofencesController", "Geofence medianDistance: " + medianDistance);

        try {
            List<Geofence> currentGeofences = dataProvider.getCurrentGeofences();
            // Registration needs at least one stored geofence and connected services; the
            // geofences are persisted below either way.
            if (currentGeofences.size() > 0 && manager.servicesConnected()) {
                //Register the stored Geofences with location services.
                requestType = GeofenceUtils.REQUEST_TYPE.ADD;
                processPendingRequest();
            }
        } catch (UnsupportedOperationException uoe) {
            WelsavelSdk.getLogger().d("DefaultGeofencesController", "processGeofenceResults - adding geofence", uoe);
        }

        dataProvider.persistGeofences(geofences);
    }

    /**
     * The request is recorded before the connection check, so a later processPendingRequest, for
     * example from onHandleResultCode, still performs this LIST removal if services were not
     * connected now.
     */
    void removeGeofences() {
        requestType = GeofenceUtils.REQUEST_TYPE.REMOVE;
        removeType = GeofenceUtils.REMOVE_TYPE.LIST;

        if (!manager.servicesConnected()) {
            return;
        }

        try {
            processPendingRequest();
        } catch (Exception ce) {
            WelsavelSdk.getLogger().d("DefaultGeofencesController", "Caught while attempting to remove geofences [" + ids.toString() + "]: " + ce.getMessage(), ce);
        }
    }

    /**
     * Clears current Geofences so that we can add new ones in the processGeofenceResults step.
     */
    @Override
    public void clearCurrentGeofences() {
        // Ids are rebuilt from the stored geofences before removeGeofences reads them. The
        // provider is then cleared and the median reset to 1000, matching the fallback in
        // addGeofences, whether or not services were connected.
        ids.clear();
        List<Geofence> g = dataProvider.getCurrentGeofences();
        if (!g.isEmpty()) {
            for (Geofence gf : g) {
                ids.add(gf.getRequestId());
            }
            WelsavelSdk.getLogger().d("DefaultGeofencesController", "Attempting to remove geofences [" + ids.toString() + "] from user's device...");
            removeGeofences();
            dataProvider.clearGeofences();
            dataProvider.setGeofenceMedianDistance(1000D);
            g.clear();
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofencesController", "There are no Geofences to remove at the moment.");
        }

    }

    /**
     * Clears current Geofences by using a PendingIntent that's tied to the removal of Geofences.
     */
    @Override
    public void clearCurrentGeofencesByIntent() {
        // The ids list is not needed here. If services are not connected, the method returns
        // before clearing local data, so the stored geofences remain.
        requestType = GeofenceUtils.REQUEST_TYPE.REMOVE;
        removeType = GeofenceUtils.REMOVE_TYPE.INTENT;

        if (!manager.servicesConnected()) {
            return;
        }

        try {
            processPendingRequest();
        } catch (Exception ce) {
            WelsavelSdk.getLogger().e("DefaultGeofencesController", "Caught while attempting to remove geofences by intent: " + ce.getMessage(), ce);
        }

        // Local data is cleared even when the removal threw, because the exception is caught
        // above.
        dataProvider.clearGeofences();
        dataProvider.setGeofenceMedianDistance(1000D);
    }

    @Override
    public BaseGeofenceRequest<?> getFetchGeofencesRequest(WelsavelSdk sdk) {
        // The request carries the provider's current latitude and longitude.
        final FetchGeofencesRequest req = new FetchGeofencesRequest(sdk);
        req.setLatLong(dataProvider.getCurrentLatitude(), dataProvider.getCurrentLongitude());
        return req;
    }

    @Override
    public void injectDependencies(GeofenceManager manager) {
        // Must be called before any other method, since it creates the ids list and every
        // collaborator the other methods use.
        ids = new ArrayList<>();
        this.manager = manager;
        config = manager.getGeofencesConfig();
        context = manager.getContext();
        handler = new Handler(context.getMainLooper());
        dataProvider = manager.getGeofenceDataProvider();
        apiAvailability = GoogleApiAvailability.getInstance();
        remover = new GeofenceRemover(context);
        adder = new GeofenceRequester(context);
        locator = new OneShotFusedLocator(context);
        receiver = new ControllerReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(GeofenceUtils.ACTION_GEOFENCES_ADDED);
        filter.addAction(GeofenceUtils.ACTION_GEOFENCES_REMOVED);
        filter.addAction(GeofenceUtils.ACTION_GEOFENCE_ERROR);
        filter.addAction(GeofenceUtils.ACTION_GEOFENCE_TRANSITION);
        filter.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES);

        // From here on, matching local broadcasts reach handleIntent through ControllerReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @Override
    public boolean isGeofenceDataStale() {
        //Calculate geofence stale data
        long refreshPeriod = dataProvider.getGeofenceRefreshPeriodInMillis();
        long lastFetchTime = dataProvider.getLastGeofenceFetchTimeMillis();
        // Data counts as stale when no fetch time is recorded (-1) or the refresh period is not
        // positive. Otherwise it is stale only once now is strictly after lastFetchTime +
        // refreshPeriod: with a last fetch at 1,000 ms and a period of 500 ms, the next fetch is
        // at 1,500, which is not stale at 1,500 but is at 1,501.
        boolean staleGeofenceDataCheck = true;
        if (lastFetchTime != -1 && refreshPeriod > 0) {
            long now = System.currentTimeMillis();
            long nextFetchTime = lastFetchTime + refreshPeriod;
            final boolean rightTimeToFetch = now > nextFetchTime;
            WelsavelSdk.getLogger().d("DefaultGeofencesController", String.format("Geofence Data Refresh Times: \nMost Recent Geofence Data Refresh Time: %s.\nCurrent Time: %s.\nNext Geofence Data Refresh Time: %s", GeofenceUtils.getFormattedDateForTimestamp(lastFetchTime), GeofenceUtils.getFormattedDateForTimestamp(now), GeofenceUtils.getFormattedDateForTimestamp(nextFetchTime)));
            staleGeofenceDataCheck = rightTimeToFetch;
        }
        return staleGeofenceDataCheck;
    }

    @Override
    public boolean mustRefetchGeofences() {
        // Uses the smaller of the configured fetch threshold and the stored median distance: 5000
        // and 1000 give 1000 m, so moving 1200 m from the last refresh location triggers a
        // refetch. With no previous location it always refetches; with a previous location but no
        // current one it never does.
        Location lastLocation = dataProvider.getLastGeofenceRefreshLocation();
        Location currentLocation = dataProvider.getCurrentLocation();
        boolean refetch = false;
        final double threshold = Math.min(dataProvider.getFetchDistanceThreshold(), dataProvider.getGeofenceMedianDistance());

        if (lastLocation != null && currentLocation != null) {
            float dst = lastLocation.distanceTo(currentLocation);
            refetch = dst > threshold;
            if (refetch) {
                WelsavelSdk.getLogger().d("DefaultGeofencesController", "Moved far enough from our previous Geofence position. Fetch Geofence data.");
            }
        } else if (lastLocation == null) {
            refetch = true;
            WelsavelSdk.getLogger().d("DefaultGeofencesController", "We don't have a previous Geofence Location. Fetch Geofence data.");
        }

        if (!refetch) {
            WelsavelSdk.getLogger().d("DefaultGeofencesController", "We did not move far enough to fetch Geofence data.");
        }

        return refetch;
    }

    @Override
    public void onHandleResultCode(int requestCode, int resultCode) {
        // Retries only for REQUEST_CODE_RESOLVE_GOOGLE_PLAY_ERROR with RESULT_OK, and reuses
        // whatever request type is stored.
        if (requestCode == GeofenceManager.REQUEST_CODE_RESOLVE_GOOGLE_PLAY_ERROR && resultCode == Activity.RESULT_OK) {
            //Lets try to process this again.
            processPendingRequest();
        }
    }

    @Override
    public void processGeofenceResults(FetchGeofencesResponse response) {
        //Step 1: Remove all current Geofences since we're about to add new ones.
        clearCurrentGeofences();

        // The refresh period is converted from seconds for the locator's stale time, so 3600 s
        // becomes 3,600,000 ms.
        long refreshPeriod = dataProvider.getGeofenceRefreshPeriodInSeconds();
        locator.setStaleTimeInMillis(TimeUnit.SECONDS.toMillis(refreshPeriod));
        // getLocation blocks and throws on the UI thread, so this whole method must run on a
        // background thread.
        Location location = getLocation();

        ArrayList<GeofenceItem> geofences = null;
        // A null response or empty list leaves nothing registered, because the old geofences were
        // already cleared above, but the fetch time and alarm are still reset.
        if (response != null) {
            geofences = response.getGeofences();
        }
        if (geofences != null && !geofences.isEmpty()) {
            List<SimpleGeofence> simpleGeofences = new ArrayList<>();
            //Step 2: Add Geofences.
            for (GeofenceItem gfItem : geofences) {
                // Distance is measured from the location obtained above, which may be null.
                gfItem.calculateDistanceFromLocation(location);
                WelsavelSdk.getLogger().d("DefaultGeofencesController", "------> GeofenceJsonPacket\n" + gfItem);
                SimpleGeofence g = new SimpleGeofence(gfItem);
                // Items that SimpleGeofence reports as invalid are dropped before sorting and
                // capping.
                if (g.isValid()) {
                    simpleGeofences.add(g);
                }
            }
            // Sorted by SimpleGeofence's natural order, then everything after the first max
            // entries is removed: with max 20 and 25 valid geofences, the 21st to 25th go. A max
            // of 0 or less removes all of them, and addGeofences then stores the 1000 default
            // distance.
            Collections.sort(simpleGeofences);
            Iterator<SimpleGeofence> simpleGeofenceItr = simpleGeofences.iterator();
            int max = config.getMaxRegisteredGeofences();
            int counter = 0;
            while (simpleGeofenceItr.hasNext()) {
                counter++;
                SimpleGeofence geofence = simpleGeofenceItr.next();
                if (counter > max) {
                    WelsavelSdk.getLogger().d("DefaultGeofencesController", "Removing Geofence %s since it exceeds our Maximum Geofences value", geofence);
                    simpleGeofenceItr.remove();
                }
            }
            addGeofences(simpleGeofences);
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofencesController", "Looks like we don't have Geofences to process.");
        }
        //Step 3: Reset the time that we last did a batch download for Geofence data.
        long now = System.currentTimeMillis();
        // isGeofenceDataStale later compares against this recorded time.
        dataProvider.saveLastGeofenceFetchTimeMillis(now);

        //Step 4: Reset the alarm that controls when we fetch new Geofence data.
        GeofenceScheduler.setFetchGeofencesAlarm(context);
    }

    @Override
    public void tryToSaveBetterLocation(Location location) {
        // Whichever location wins is written back; when the new one is not better, the old one,
        // possibly null, is saved again.
        Location oldLocation = dataProvider.getCurrentLocation();
        WelsavelSdk.getLogger().d("DefaultGeofencesController", "Best last known location: " + (oldLocation != null ? oldLocation.toString() : "N/A"));
        //Check if this is a better location
        long refreshPeriod = dataProvider.getLocationRefreshPeriodInMillis();
        if (GeofenceUtils.isBetterLocation(location, oldLocation, dataProvider.getLocationAccuracyInMeters(), refreshPeriod)) {
            WelsavelSdk.getLogger().d("DefaultGeofencesController", "New Location (" + (location != null ? location.toString() : "N/A") + ") is better than last known newLocation (" + (oldLocation != null ? oldLocation.toString() : "N/A") + ")");
            oldLocation = location;
        }
        dataProvider.saveCurrentLocation(oldLocation);
    }

    //Used internally by this controller to receive Broadcast messages
    //in order to be notified when the users Geofence states has changed.
    static class ControllerReceiver extends BroadcastReceiver {

        /**
         * Holds the controller so that every received broadcast is routed to its handleIntent.
         */
        private final DefaultGeofencesController controller;

        public ControllerReceiver(DefaultGeofencesController controller) {
            this.controller = controller;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            this.controller.handleIntent(intent);
        }
    }
}
