/*
 * Robolectric tests for the SDK's beacon feature. Each test declares the feature's manifest
 * entries and BLE support, builds the SDK with a new SdkBeacons, and runs lite initialization and
 * feature setup on the SDK executor. The feature then fetches beacon data once or reads data saved
 * earlier, and starts an opt-in screen when an activity starts. The tests cover a campaign beacon
 * reaching a listener and the server, a declined opt-in, restarts with fresh or stale data, a
 * refused fetch, and no BLE.
 */
package com.welsavel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanetra.R;
import com.welsavel.sdk.beacons.BeaconsNetStatReceiver;
import com.welsavel.sdk.beacons.FetchBeaconsScheduler;
import com.welsavel.sdk.beacons.FetchBeaconsService;
import com.welsavel.sdk.beacons.SdkBeacons;
import com.welsavel.sdk.beacons.SdkBeaconsBootReceiver;
import com.welsavel.sdk.beacons.model.SdkBeacon;
import com.welsavel.sdk.beacons.model.SdkBeaconRegion;
import com.welsavel.sdk.beacons.model.SdkBeaconsEventListener;
import com.welsavel.sdk.beacons.requests.BeaconDevice;
import com.welsavel.sdk.beacons.requests.Campaign;
import com.welsavel.sdk.beacons.ui.OptInActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkBeaconsTest extends SdkTestBase {

    /**
     * Filled by the listener in the first test with "deviceId title" strings.
     */
    private final List<String> campaigns = new ArrayList<>();

    /** The beacon feature's manifest entries (the tree's manifest has none, as nothing adds the feature). */
    private static void declareBeaconManifest(boolean bleSupported) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = pm.getInternalMutablePackageInfo(app.getPackageName());
        // Copied into an ArrayList because Arrays.asList is fixed-size and the Bluetooth
        // permissions are appended.
        List<String> permissions = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        permissions.add(Manifest.permission.BLUETOOTH);
        permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        info.requestedPermissions = permissions.toArray(new String[0]);
        // Registers the fetch service and the receivers, with their connectivity and boot filters,
        // so package manager lookups find them.
        pm.addServiceIfNotPresent(new ComponentName(app, FetchBeaconsService.class));
        pm.addReceiverIfNotPresent(new ComponentName(app, FetchBeaconsScheduler.class));
        pm.addReceiverIfNotPresent(new ComponentName(app, BeaconsNetStatReceiver.class));
        pm.addIntentFilterForReceiver(new ComponentName(app, BeaconsNetStatReceiver.class), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        pm.addReceiverIfNotPresent(new ComponentName(app, SdkBeaconsBootReceiver.class));
        pm.addIntentFilterForReceiver(new ComponentName(app, SdkBeaconsBootReceiver.class), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        // The BLE feature flag is what the last test turns off; the adapter is enabled in every
        // case.
        pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bleSupported);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** Runs the features on an SDK worker thread (as AppSession's init task does) and waits for them. */
    private SdkBeacons startBeacons() throws Exception {
        SdkBeacons beacons = new SdkBeacons();
        buildSdk(beacons);
        // get() blocks until the task ends and rethrows any failure wrapped in an
        // ExecutionException, so the caller sees the feature state right after initialization.
        WelsavelSdk.getExecutorService().submit(() -> {
            sdk.blockAndDoLiteInitialization();
            sdk.initializeFeatures();
        }).get();
        return beacons;
    }

    /** Starts the app's activity, which brings up the opt-in screen, and answers it. */
    private void answerOptIn(boolean yes) {
        Application app = RuntimeEnvironment.getApplication();
        // Starting an activity triggers the opt-in launch. Peeking waits without consuming, then
        // getNextStartedActivity takes the intent used to build OptInActivity.
        Robolectric.buildActivity(Activity.class).setup();
        waitUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && OptInActivity.class.getName().equals(next.getComponent().getClassName());
        });
        OptInActivity optIn = Robolectric.buildActivity(OptInActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        optIn.findViewById(yes ? R.id.welsavel_opt_in_yes_button : R.id.welsavel_opt_in_no_button).performClick();
        // Either answer finishes the opt-in screen.
        assertTrue(optIn.isFinishing());
    }

    @Test
    public void aCampaignBeaconInRangeIsReceivedTrackedAndReported() throws Exception {
        declareBeaconManifest(true);
        server.clearRequests();
        final SdkBeacons beacons = startBeacons();
        assertTrue(beacons.isFeatureEnabled());
        // Exactly one fetch_beacons call is made during initialization.
        assertEquals(1, server.mobileRequests("fetch_beacons").size());
        beacons.registerBeaconEventListener(new SdkBeaconsEventListener() {
            @Override
            public void receiveEvent(BeaconDevice beaconDevice, Campaign campaign) {
                campaigns.add(beaconDevice.getDeviceID() + " " + campaign.getTitle());
            }

            @Override
            public void receiveEvent(Collection<SdkBeacon> ranged, SdkBeaconRegion region) {
            }
        });

        answerOptIn(true);
        assertTrue(beacons.isUserOptedIn());
        // Scanning becomes possible asynchronously after opt-in; the idle then runs what its start
        // posted to the main thread.
        waitUntil(() -> beacons.canStartScanningBeacons());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The beacon uses the feature's region UUID with major 201 and minor 401, and an RSSI
        // equal to its transmit power.
        Beacon entrance = new Beacon.Builder().setId1(beacons.getRegionUuid()).setId2("201").setId3("401")
                .setRssi(-59).setTxPower(-59).build();
        BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).deliverBeacons(Collections.singletonList(entrance));
        try {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } catch (IllegalStateException e) {
            // Robolectric gives the two ordered broadcasts (ranged, received) queued for the one
            // receiver a single PendingResult, so the second finish() is refused after delivery.
            assertEquals("Broadcast already finished", e.getMessage());
        }
        // The listener received device 5001 with its campaign title. The wait then covers the
        // asynchronous device health record and the reported entrance event.
        assertEquals("5001 Welcome to Main Street", campaigns.get(0));
        waitUntil(() -> server.sdk().deviceHealth().containsKey("5001")
                && server.sdk().events().toString().contains("[\"Beacons\",\"Campaign\",\"1\",\"Entrance\",\"Welcome to Main Street\"]"));
    }

    @Test
    public void declinedOptInIsStoredAndNothingIsScanned() throws Exception {
        declareBeaconManifest(true);
        final SdkBeacons beacons = startBeacons();
        answerOptIn(false);

        assertTrue(beacons.displayedOptInDialog());
        assertFalse(beacons.isUserOptedIn());
        assertFalse(beacons.canStartScanningBeacons());
    }

    @Test
    public void aRestartWithFreshDataReadsTheSavedBeaconsWithoutFetching() throws Exception {
        declareBeaconManifest(true);
        startBeacons();
        // Removing the instance for this environment lets the next startBeacons build a fresh SDK
        // that starts from what the first run saved.
        WelsavelSdk.removeInstance(sdk.getEnvironment());
        server.clearRequests();

        SdkBeacons restarted = startBeacons();

        // The saved data is fresh, so the restart makes no fetch. It still enables the feature and
        // resolves campaign 8 and the device at major 202, minor 502.
        assertTrue(server.mobileRequests("fetch_beacons").isEmpty());
        assertTrue(restarted.isFeatureEnabled());
        assertEquals("Car wash special", restarted.getCampaignById(8).getTitle());
        assertEquals(5002, restarted.getBeaconDeviceByMajorMinor(202, 502).getDeviceID());
    }

    @Test
    public void staleBeaconsLoadedOfflineAreFetchedWhenTheNetworkIsBack() throws Exception {
        declareBeaconManifest(true);
        Application app = RuntimeEnvironment.getApplication();
        SdkBeacons first = startBeacons();
        WelsavelSdk.removeInstance(sdk.getEnvironment());
        // the beacons were fetched two days ago
        first.getContext().getSharedPreferences("com.welsavel.sdk.beacons.BeaconPreferences", Context.MODE_PRIVATE).edit()
                .putLong("last_successful_update_time", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        // Clearing the active network makes the restart load the stale data without fetching; the
        // original NetworkInfo is kept for reconnecting later.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SdkBeacons restarted = startBeacons();
        assertTrue(restarted.isFeatureEnabled());
        // Cleared after the offline start, so the single fetch counted below is the one caused by
        // reconnecting.
        server.clearRequests();

        shadowOf(cm).setActiveNetworkInfo(online);
        // The receiver is called directly with a connectivity intent and starts
        // FetchBeaconsService. Its intent is found by skipping the other started services.
        new BeaconsNetStatReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent fetch = shadowOf(app).getNextStartedService();
        while (fetch != null && !FetchBeaconsService.class.getName().equals(fetch.getComponent().getClassName())) {
            fetch = shadowOf(app).getNextStartedService();
        }
        // Robolectric does not run started services by itself, so the service is created and given
        // a start command with that intent.
        Robolectric.buildService(FetchBeaconsService.class, fetch).create().startCommand(0, 1);

        waitUntil(() -> server.mobileRequests("fetch_beacons").size() == 1);
    }

    @Test
    public void aFetchTheServerRefusesLeavesTheFeatureOff() throws Exception {
        declareBeaconManifest(true);
        SdkBeacons beacons = new SdkBeacons();
        // A different client key, which the test expects the server to refuse: the feature stays
        // disabled and campaign 7 is absent.
        buildSdk("YOUR_OTHER_CLIENT_KEY", beacons);
        WelsavelSdk.getExecutorService().submit(() -> {
            sdk.blockAndDoLiteInitialization();
            sdk.initializeFeatures();
        }).get();

        assertFalse(beacons.isFeatureEnabled());
        assertNull(beacons.getCampaignById(7));
    }

    @Test
    public void withoutBleNothingIsFetchedAndThereIsNoCampaign() throws Exception {
        // BLE reported as unsupported: no fetch is made and the feature stays off.
        declareBeaconManifest(false);
        server.clearRequests();
        SdkBeacons beacons = startBeacons();

        assertTrue(server.mobileRequests("fetch_beacons").isEmpty());
        assertFalse(beacons.isFeatureEnabled());
        assertNull(beacons.getCampaignById(7));
    }
}
