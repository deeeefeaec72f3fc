/*
 * Runs GeofenceManager end to end against the local server and the geofencing API's
 * registered-fence list. It covers fetching fences near the device, registering the nearest ones,
 * reacting to transitions and moves, and ending in the right status on a refused fetch, denied
 * permission or a missing service entry. Each test sets a device location, starts a manager
 * through startGeofences or the plug-in's activity, and polls status and fences with waitUntil.
 * Robolectric does not run started services by itself, so runStartedService takes the matching
 * started intent and runs that service by hand, in the order the SDK chains them.
 */
package com.welsavel.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.obrito.plugin.AppSession;
import com.obrito.plugin.SynchronyPlugIn;
import com.quanetra.obriTo.SynchronyActivity;
import com.quanetra.R;
import com.welsavel.sdk.geofences.FetchGeofencesService;
import com.welsavel.sdk.geofences.FusedLocationService;
import com.welsavel.sdk.geofences.LocationChangedService;
import com.welsavel.sdk.geofences.GeofenceManager;
import com.welsavel.sdk.geofences.GeofencesConfig;
import com.welsavel.sdk.geofences.ReceiveTransitionsIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkGeofencesTest extends SdkTestBase {

    /**
     * The listener records each transition as its message plus the id list, for example "entered
     * [201402]".
     */
    private final List<String> entered = new ArrayList<>();
    private final GeofenceManager.ForegroundTransitionEventListener listener = new GeofenceManager.ForegroundTransitionEventListener() {
        @Override
        public void onTransitionError(int errorCode, String errorString) {
        }

        @Override
        public void onTransitionEvent(int type, Location location, String message, ArrayList<String> ids) {
            entered.add(message + " " + ids);
        }
    };

    @Before
    public void noFences() {
        for (Geofence fence : LocationServices.GeofencingApi.getGeofences()) {
            List<String> ids = new ArrayList<>();
            ids.add(fence.getRequestId());
            LocationServices.GeofencingApi.removeGeofences(null, ids);
        }
    }

    private GeofenceManager startGeofences(int maxFences) {
        // The positional arguments work out to 86400, 3600 and 120, and maxFences goes in sixth
        // place; the tests pass 2 and then wait for exactly two registered fences.
        GeofenceManager geofences = new GeofenceManager(
                new GeofencesConfig(false, 24 * 60 * 60, 60 * 60, 2 * 60, 0, maxFences, 150, 1000D), "YOUR_OBRITO_BEACON_KEY");
        buildSdk(geofences);
        sdk.blockAndDoLiteInitialization();
        sdk.initializeFeatures();
        return geofences;
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void nearestFencesAreRegisteredAndAnEntryReachesTheListener() {
        setDeviceLocation(32.7767, -96.7970);
        server.clearRequests();
        final GeofenceManager geofences = startGeofences(2);
        waitUntil(() -> geofences.getStatus() == GeofenceManager.Status.READY
                && LocationServices.GeofencingApi.getGeofences().size() == 2);

        List<Geofence> registered = LocationServices.GeofencingApi.getGeofences();
        // The expected order puts 201402 before 201401, the fence the later entry point falls in.
        assertEquals("201402", registered.get(0).getRequestId());
        assertEquals("201401", registered.get(1).getRequestId());
        // The regex keeps the digits and dots after the last "latitude" key:
        // ...\"latitude\":32.7767,... becomes "32.7767". A minus sign is not matched, and dot does
        // not cross newlines, so this works for a positive latitude in a one-line body.
        assertEquals("32.7767", server.mobileRequests("fetch_geofences").get(0).body.replaceAll(".*\"latitude\":([0-9.]+).*", "$1"));

        // An activity is brought up first so that one is on screen when the transition is
        // delivered to the foreground listener.
        Robolectric.buildActivity(Activity.class).setup();
        geofences.registerTransitionEventListener(listener);
        // The checked point lies inside fence 201402. The resulting transition service is only
        // queued, so runStartedService runs it.
        LocationServices.GeofencingApi.checkLocation(at(32.781, -96.799));
        runStartedService(ReceiveTransitionsIntentService.class);
        waitUntil(() -> !entered.isEmpty());
        assertEquals("entered [201402]", entered.get(0));
    }

    /** The plug-in starts its SDK after SynchronyActivity has resumed; the activity stays on screen. */
    @Test
    public void aTransitionWhileThePlugInsActivityStaysOnScreenReachesTheForegroundListener() {
        setDeviceLocation(32.7767, -96.7970);
        // The host property is changed here and restored in the finally block, so later tests see
        // the original host again.
        String host = System.getProperty("obrito.host");
        // another name of the same server: a new environment, so the plug-in builds its SDK anew
        System.setProperty("obrito.host", host.replace("127.0.0.1", "localhost"));
        SynchronyActivity activity = Robolectric.buildActivity(SynchronyActivity.class).setup().get();
        try {
            // The session must be ready and fences registered before a listener can be attached to
            // the plug-in's own SDK.
            waitUntil(() -> AppSession.getInstance().isReady() && !LocationServices.GeofencingApi.getGeofences().isEmpty());
            AppSession.getInstance().getSdk().getCurrentSdkFeature(GeofenceManager.class).registerTransitionEventListener(listener);
            LocationServices.GeofencingApi.checkLocation(at(32.781, -96.799));
            runStartedService(ReceiveTransitionsIntentService.class);
            waitUntil(() -> !entered.isEmpty());
            // startsWith allows more ids to follow 201402 in the list.
            assertTrue(entered.get(0), entered.get(0).startsWith("entered [201402"));
        } finally {
            System.setProperty("obrito.host", host);
            // Resetting the context after restoring the host, and waiting for the session to be
            // ready again, leaves the plug-in set up on the original host before the activity
            // finishes.
            SynchronyPlugIn.getInstance().setContext(activity);
            waitUntil(() -> AppSession.getInstance().isReady());
            activity.finish();
        }
    }

    @Test
    public void aFetchTheServerRefusesEndsInConnectionErrorWithNoFences() {
        setDeviceLocation(32.7767, -96.7970);
        final GeofenceManager first = startGeofences(2);
        waitUntil(() -> first.getStatus() == GeofenceManager.Status.READY && LocationServices.GeofencingApi.getGeofences().size() == 2);
        WelsavelSdk.removeInstance(sdk.getEnvironment());

        // moved far, so it fetches again; the GCM id is stored, so only the fetch meets the server
        setDeviceLocation(37.7749, -122.4194);
        final GeofenceManager refused = new GeofenceManager(
                new GeofencesConfig(false, 24 * 60 * 60, 60 * 60, 2 * 60, 0, 2, 150, 1000D), "YOUR_OBRITO_BEACON_KEY");
        // The refused key makes the server reject the new fetch. The manager leaves INITIALIZING
        // for CONNECTION_ERROR, and the first run's two fences are gone as well.
        buildSdk("YOUR_OTHER_CLIENT_KEY", refused);
        sdk.blockAndDoLiteInitialization();
        sdk.initializeFeatures();
        waitUntil(() -> refused.getStatus() != GeofenceManager.Status.INITIALIZING);

        assertEquals(GeofenceManager.Status.CONNECTION_ERROR, refused.getStatus());
        assertTrue(LocationServices.GeofencingApi.getGeofences().isEmpty());
    }

    @Test
    public void aRestartNearbyKeepsTheFencesAndAMoveFarAwayFetchesAgain() throws InterruptedException {
        setDeviceLocation(32.7767, -96.7970);
        final GeofenceManager first = startGeofences(2);
        waitUntil(() -> first.getStatus() == GeofenceManager.Status.READY && LocationServices.GeofencingApi.getGeofences().size() == 2);
        WelsavelSdk.removeInstance(sdk.getEnvironment());
        server.clearRequests();

        // This point is about 38 m from the first one (0.0003° of latitude is about 33 m, and
        // 0.0002° of longitude times cos 32.8° is about 19 m), and the assertion below requires
        // that no fetch is made.
        setDeviceLocation(32.7770, -96.7972);
        final GeofenceManager nearby = startGeofences(2);
        waitUntil(() -> nearby.getStatus() == GeofenceManager.Status.READY);
        assertTrue(server.mobileRequests("fetch_geofences").isEmpty());
        WelsavelSdk.removeInstance(sdk.getEnvironment());

        setDeviceLocation(37.7749, -122.4194);
        final GeofenceManager moved = startGeofences(2);
        // the fetch ends before the main looper runs the device's remove request for the old fences
        long end = System.currentTimeMillis() + 15000;
        while (!sdkThreadsQuiet() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        waitUntil(() -> moved.getStatus() == GeofenceManager.Status.READY && !server.mobileRequests("fetch_geofences").isEmpty());
        // The new place's fence ids are told apart from the old 2014xx ids by their prefix.
        waitUntil(() -> LocationServices.GeofencingApi.getGeofences().size() == 2
                && LocationServices.GeofencingApi.getGeofences().get(0).getRequestId().startsWith("2025"));
    }

    /** Runs the next started service of that class with its intent. */
    private static void runStartedService(Class<? extends android.app.Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] intent = new Intent[1];
        // a service that an IntentService's own thread starts may come a moment later
        waitUntil(() -> {
            // Intents of other service classes are popped and dropped while searching, so a test
            // must run services in the order they were started.
            intent[0] = shadowOf(app).getNextStartedService();
            while (intent[0] != null && !type.getName().equals(intent[0].getComponent().getClassName())) {
                intent[0] = shadowOf(app).getNextStartedService();
            }
            return intent[0] != null;
        });
        // The service is created and given one start command with flags 0 and start id 1.
        Robolectric.buildService(type, intent[0]).create().startCommand(0, 1);
    }

    @Test
    public void movingFarWhileRunningFetchesTheFencesOfTheNewPlace() {
        setDeviceLocation(32.7767, -96.7970);
        final GeofenceManager geofences = startGeofences(2);
        waitUntil(() -> geofences.getStatus() == GeofenceManager.Status.READY && LocationServices.GeofencingApi.getGeofences().size() == 2);
        // The location service is run, and the main looper is idled, before requests are cleared
        // and the fix is simulated.
        runStartedService(FusedLocationService.class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        server.clearRequests();

        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location sf = at(37.7749, -122.4194);
        sf.setProvider(LocationManager.GPS_PROVIDER);
        // A GPS fix with 20 m accuracy.
        sf.setAccuracy(20);
        shadowOf(lm).simulateLocation(sf);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The move flows through LocationChangedService, which starts FetchGeofencesService, so
        // the two are run in that order.
        runStartedService(LocationChangedService.class);
        runStartedService(FetchGeofencesService.class);

        waitUntil(() -> LocationServices.GeofencingApi.getGeofences().size() == 2
                && LocationServices.GeofencingApi.getGeofences().get(0).getRequestId().startsWith("2025"));
        // A single fetch_geofences request shows that the move triggered one fetch.
        assertEquals(1, server.mobileRequests("fetch_geofences").size());
    }

    @Test
    public void deniedLocationPermissionEndsInPermissionDenied() {
        // Both fine and coarse location are denied, so no location permission remains.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        final GeofenceManager geofences = startGeofences(2);
        waitUntil(() -> geofences.getStatus() != GeofenceManager.Status.INITIALIZING);
        assertEquals(GeofenceManager.Status.LOCATION_PERMISSION_DENIED, geofences.getStatus());
        assertTrue(LocationServices.GeofencingApi.getGeofences().isEmpty());
    }

    @Test
    public void aMissingServiceEntryIsNamedAndTheFeatureStaysOff() {
        setDeviceLocation(32.7767, -96.7970);
        Application app = RuntimeEnvironment.getApplication();
        // With the fetch service removed from the package manager, the manifest check fails. The
        // manager ends NOT_READY, registers no fences, and logs the formatted missing-entry
        // message naming that class.
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, FetchGeofencesService.class));
        final GeofenceManager geofences = startGeofences(2);
        waitUntil(() -> geofences.getStatus() != GeofenceManager.Status.INITIALIZING);

        assertEquals(GeofenceManager.Status.NOT_READY, geofences.getStatus());
        assertFalse(geofences.appManifestValid());
        String logged = ShadowLog.getLogsForTag("GeofenceManager").toString();
        assertTrue(logged, logged.contains(app.getString(R.string.welsavel_service_entry_missing, FetchGeofencesService.class.getName())));
        assertTrue(LocationServices.GeofencingApi.getGeofences().isEmpty());
    }
}
