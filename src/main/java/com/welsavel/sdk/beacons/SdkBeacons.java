/*
 * Runs the beacons feature inside the SDK's feature lifecycle. onPreExecute checks the app
 * manifest, picks real or unsupported controller and data-store implementations from manifest
 * validity and BLE support, sets the first state and registers activity callbacks. doInBackground
 * then fetches remote beacon data or loads persisted data, and updateScanningState turns the
 * result into feature states. Every notifying state change is stored in featureState and passed to
 * the controller. Activity resume and pause drive resumeScanning and pauseScanning, which register
 * the local receiver that turns opt-in and Bluetooth broadcasts into prompt states; the user's
 * answer returns through updateOptinPreference.
 */
package com.welsavel.sdk.beacons;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.welsavel.sdk.ActivityLifecycleCallbackHelper;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.SdkFeature;
import com.welsavel.sdk.beacons.model.SdkBeacon;
import com.welsavel.sdk.beacons.model.SdkBeaconRegion;
import com.welsavel.sdk.beacons.model.SdkBeaconsController;
import com.welsavel.sdk.beacons.model.SdkBeaconsDataStore;
import com.welsavel.sdk.beacons.model.SdkBeaconsEventListener;
import com.welsavel.sdk.beacons.model.SdkBeaconsOptInListener;
import com.welsavel.sdk.beacons.requests.BeaconDevice;
import com.welsavel.sdk.beacons.requests.Campaign;
import com.welsavel.sdk.beacons.requests.FetchBeaconsRequest;
import com.welsavel.sdk.beacons.requests.FetchedBeacons;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Instances are looked up from WelsavelSdk by class, so the static lookups work only after one is
 * registered there. Most instance methods dereference dataStore, controller or broadcastManager,
 * which onPreExecute assigns, so they need onPreExecute to have run first.
 */
public class SdkBeacons extends SdkFeature<Void> {

    /**
     * Request code that askUserToEnableBluetooth passes to startActivityForResult; the current
     * activity's onActivityResult sees it alongside the user's Bluetooth answer.
     */
    public static final int REQUEST_ENABLE_BT = 350;

    /**
     * Possible values:
     * <ul>
     * <li>NOT_INITIALIZED: Waiting for Beacons to be initialized.</li>
     * <li>INITIALIZING: Running remaining initialization tasks on a background thread.</li>
     * <li>DISABLED: Beacons feature is disabled.</li>
     * <li>NOT_COMPATIBLE: Beacons feature will start up, but the user will be unable to detect, scan, or be notified of any beacons. This is due to current device hardware not supporting BLE.</li>
     * <li>INVALID_MANIFEST: Due to a misconfigured Application manifest, attempting to initialize the beacons feature will yield no results.</li>
     * </ul>
     */
    public enum FeatureState {
        NOT_INITIALIZED,
        INVALID_MANIFEST,
        INITIALIZING,
        DISABLED,
        NOT_COMPATIBLE,
        /**
         * Besides reporting progress, this value is a guard: startFetchService returns early while
         * it is set, so a second fetch is not started on top of a running one.
         */
        FETCHING_BEACONS,
        BEACONS_FETCHED,
        /**
         * Set by readyToSendFetchBeaconsRequestImpl whenever the device is offline, including
         * during background initialization.
         */
        CONNECTION_ERROR,
        FETCH_BEACONS_ERROR,
        FEATURE_ENABLED,
        /**
         * Reached from the OPTIN_USER broadcast, from resumeScanning when the dialog has not been
         * shown yet, and from nowhere else in this class.
         */
        PROMPT_OPT_IN,
        /**
         * Set by resumeScanning when data is fresh but the controller says scanning cannot start,
         * and by updateOptinPreference on a decline.
         */
        OPTED_OUT,
        PROMPT_BT_ON,
        /**
         * Reached only after the controller allows scanning and, where an adapter exists,
         * Bluetooth is on.
         */
        READY
    }

    /**
     * Assigned in onPreExecute only while still null, except that an invalid manifest always
     * replaces it with the unsupported stub.
     */
    SdkBeaconsDataStore dataStore;

    /**
     * Same assignment rule as dataStore; applyFeatureState dereferences it on every notifying
     * change, so it must be set before any notify call.
     */
    SdkBeaconsController controller;

    SdkBeaconsConfig config;

    /**
     * Atomic because it is written from background initialization and read from activity
     * callbacks. NOT_INITIALIZED is what doInBackground takes as proof that onPreExecute never
     * ran.
     */
    final AtomicReference<FeatureState> featureState = new AtomicReference<FeatureState>(FeatureState.NOT_INITIALIZED);


    private final BeaconResources resources;

    /**
     * Set true in resumeScanning and false in pauseScanning, so it follows whether an activity is
     * currently resumed.
     */
    final AtomicBoolean scanningActive;

    /**
     * Variable that knows whether or not we've registered our {@link #optInReceiver} with {@link #broadcastManager}
     */
    private boolean receiverRegistered;

    /**
     * A Service-scoped instance of {@code android.support.v4.content.LocalBroadcastManager<LocalBroadcastManager>}
     * used internally for opt-in prompting messages.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Activity lifecycle callbacks that pause and resume scanning.
     */
    ActivityLifecycleCallbackHelper.ActivityLifecycleCallbacksAdapter activityCallbacks;

    /**
     * When null, openOptInDialog falls back to launching an opt-in Activity instead of calling a
     * listener.
     */
    SdkBeaconsOptInListener optInListener = null;

    public static final String BEACON_LAYOUT_STRING = "m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * A HashSet, so adding an equal listener twice keeps one entry and notification order is
     * unspecified. Listeners are called while this set is being iterated.
     */
    final Set<SdkBeaconsEventListener> beaconListeners = new HashSet<SdkBeaconsEventListener>();

    /**
     * This Local BroadcastReceiver, via LocalBroadcastManager, is designed to prompt the user with
     * a dialog requesting them to opt-in to the beacons feature.
     */
    final BroadcastReceiver optInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives an empty action, which equals neither action string, so nothing
            // below runs.
            String action = (intent != null ? intent.getAction() : "");

            // Attempt to retrieve a reference to our root Activity via the SDK
            final Activity activity = getSdk().getCurrentActivity();

            if (!SdkUtils.isNullOrEmpty(action)) {
                if ("com.welsavel.sdk.beacons.action.OPTIN_USER".equals(action)) {
                    // Do nothing if the root activity has not been resumed yet
                    if (activity == null) return;
                    // Do nothing if the feature has been disabled
                    if (!isFeatureEnabled()) return;
                    // Do nothing if we've already displayed the opt-in dialog at some point
                    if (displayedOptInDialog()) return;

                    // This only records and reports the prompt state to the controller; it does
                    // not open the dialog itself.
                    setFeatureStateNotifying(FeatureState.PROMPT_OPT_IN, true);
                } else if ("com.welsavel.sdk.beacons.action.ENABLE_BT_PROMPT".equals(action)) {
                    // Do nothing if the root activity has not been resumed yet
                    if (activity == null) return;
                    // Do nothing if Bluetooth is not supported on the current device
                    if (!BeaconBluetoothHelper.hasBluetoothAdapter(context)) return;
                    // Do nothing if Bluetooth is currently enabled
                    if (BeaconBluetoothHelper.isBluetoothEnabled(context)) return;

                    // Reached only when an adapter exists but Bluetooth is off, so devices without
                    // an adapter are never prompted.
                    setFeatureStateNotifying(FeatureState.PROMPT_BT_ON, true);
                }
            }
        }
    };

    public SdkBeacons() {
        // Uses a new default config and default resources.
        this(new SdkBeaconsConfig(), new BeaconResources());
    }

    public SdkBeacons(BeaconResources resources) {
        this(new SdkBeaconsConfig(), resources);
    }

    /**
     * config is stored as given, but a null resources is replaced with the default, so
     * getBeaconResources never returns null.
     */
    public SdkBeacons(SdkBeaconsConfig config, BeaconResources resources) {
        this.config = config;
        this.scanningActive = new AtomicBoolean(false);

        if (resources == null) {
            resources = new BeaconResources();
        }
        this.resources = resources;
    }

    /**
     * Returns null instead of throwing: the IllegalStateException from ensureInstance is caught
     * and logged at debug level.
     */
    static SdkBeacons tryGetInstance() {
        SdkBeacons instance = null;
        try {
            instance = getInstance();
        } catch (Exception ex) {
            WelsavelSdk.getLogger().d("SdkBeacons", "Could not get SdkBeacons since it's not yet declared in the SDK object.");
        }

        return instance;
    }

    /**
     * Throws IllegalStateException when no SdkBeacons is registered with WelsavelSdk. The public
     * lookups call this first.
     */
    protected static void ensureInstance() {
        if (WelsavelSdk.getSdkFeature(SdkBeacons.class) == null) {
            throw new IllegalStateException("Must start SDK Beacons Feature with WelsavelSdk.with() first.");
        }
    }

    @Deprecated
    public static SdkBeacons getInstance() {
        ensureInstance();
        return WelsavelSdk.getSdkFeature(SdkBeacons.class);
    }

    SdkBeaconsConfig getConfig() {
        return config;
    }

    void setFeatureState(FeatureState state) {
        setFeatureStateNotifying(state, false);
    }

    /**
     * notify=true also forwards the state to controller.onHandleFeatureState, with no beacon data
     * attached.
     */
    void setFeatureStateNotifying(FeatureState state, boolean notify) {
        applyFeatureState(state, notify, null);
    }

    /**
     * A null state is ignored outright. Otherwise the state is stored before the controller is
     * told, so code the controller runs already sees the new value. Only updateScanningState
     * passes beaconInfo, so only FEATURE_ENABLED reaches the controller with fetched data.
     */
    void applyFeatureState(FeatureState state, boolean notify, FetchedBeacons beaconInfo) {
        if (state == null) {
            return;
        }
        featureState.set(state);
        if (notify) {
            controller.onHandleFeatureState(state, beaconInfo);
        }
    }

    /**
     * Delivered synchronously on the caller's thread, one listener after another.
     */
    void notifyBeaconEvent(BeaconDevice beaconInfo, Campaign campaignInfo) {
        for (SdkBeaconsEventListener listener : beaconListeners) {
            listener.receiveEvent(beaconInfo, campaignInfo);
        }
    }

    /**
     * A non-null response is reported as BEACONS_FETCHED before its enabled flag is saved.
     * updateScanningState may then move on to FEATURE_ENABLED and a prompt or READY. A null
     * response, which fetchRemoteBeacons returns when there is no controller or request, ends in
     * FETCH_BEACONS_ERROR.
     */
    void handleFetchedBeacons(FetchedBeacons beaconResponse) {

        if (beaconResponse != null) {
            // Inform UI that we've successfully fetched the latest beacons info.
            setFeatureStateNotifying(FeatureState.BEACONS_FETCHED, true);
            // Only a fetch counts as a successful update (not data loaded from disk).
            getDataStore().saveLastSuccessfulUpdateTime(System.currentTimeMillis());
            // Record whether the fetched response has the feature enabled
            boolean beaconsAreEnabled = (beaconResponse.getEnabled() == 1);
            getDataStore().setFeatureEnabled(beaconsAreEnabled);
            updateScanningState(beaconsAreEnabled, beaconResponse);
        } else {
            setFeatureStateNotifying(FeatureState.FETCH_BEACONS_ERROR, true);
        }

        // Runs after both branches, so the next periodic fetch is scheduled whether or not this
        // one returned data.
        FetchBeaconsScheduler.scheduleFetchAlarm(getContext());
    }

    /**
     * Same synchronous fan-out as notifyBeaconEvent, for groups of beacons seen in a region.
     */
    void notifyRegionEvent(Collection<SdkBeacon> beacons, SdkBeaconRegion region) {
        for (SdkBeaconsEventListener listener : beaconListeners) {
            listener.receiveEvent(beacons, region);
        }
    }

    /**
     * Four outcomes. Enabled, no scan permission, dialog not yet shown: broadcast OPTIN_USER.
     * Enabled and scanning allowed but Bluetooth off: broadcast ENABLE_BT_PROMPT. Enabled with
     * Bluetooth on: READY. Disabled: DISABLED. Both broadcasts reach optInReceiver only while it
     * is registered between resume and pause, and it turns them into prompt states.
     */
    void updateScanningState(boolean beaconsAreEnabled,
                             FetchedBeacons beaconDetailsResponse) {

        FeatureState stateToProcess;
        // If beacons are enabled, we code for the immediate chain of events.
        if (beaconsAreEnabled) {
            Intent localIntent = new Intent();
            // The fetched response goes to the controller with FEATURE_ENABLED, before any
            // follow-up state is chosen.
            applyFeatureState(FeatureState.FEATURE_ENABLED, true, beaconDetailsResponse);

            if (!canStartScanningBeacons()) {

                // Have not yet shown dialog (record this), ask user if they want to opt-in.
                if (getDataStore().displayedOptInDialog() == false) {
                    WelsavelSdk.getLogger().d("SdkBeacons", "Prompting user to opt-in for the first time.");
                    localIntent.setAction("com.welsavel.sdk.beacons.action.OPTIN_USER");
                    broadcastManager.sendBroadcast(localIntent);
                }
                // User has opted out but we keep service running,
                // Still must monitor whether user changes preference
                else {
                    // An opted-out user is only logged; the state stays at FEATURE_ENABLED and
                    // nothing is broadcast.
                    if (!isUserOptedIn()) {
                        WelsavelSdk.getLogger().d("SdkBeacons", "User has decided to opt-out of beacon scanning.");
                    }
                }
            } else if (!BeaconBluetoothHelper.isBluetoothEnabled(getContext())) {
                WelsavelSdk.getLogger().d("SdkBeacons", "Prompting user to turn on Bluetooth.");
                localIntent.setAction("com.welsavel.sdk.beacons.action.ENABLE_BT_PROMPT");
                broadcastManager.sendBroadcast(localIntent);
            } else {
                WelsavelSdk.getLogger().d("SdkBeacons", "User is good to go, starting up scanning if we haven't already done so.");
                stateToProcess = FeatureState.READY;
                setFeatureStateNotifying(stateToProcess, true);
            }
        } else {
            setFeatureStateNotifying(FeatureState.DISABLED, true);
        }
    }

    /**
     * Does nothing when no activity is current. Otherwise it starts the system Bluetooth-enable
     * request from that activity.
     */
    void askUserToEnableBluetooth() {
        Activity activity = getSdk().getCurrentActivity();
        if (activity != null) {
            Intent enableBLEIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBLEIntent, REQUEST_ENABLE_BT);
        }
    }

    SdkBeaconsDataStore getDataStore() {
        return dataStore;
    }

    public boolean canStartScanningBeacons() {
        return controller.canStartScanningForBeacons();
    }

    /**
     * The flag makes repeated activity resumes harmless: the same receiver object is never
     * registered twice. One filter carries both actions, and onReceive tells them apart.
     */
    void registerOptInReceiver() {
        // (Safe guard) Never allow our Opt-in Receiver registered twice for two separate purposes.
        if (receiverRegistered == false) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.welsavel.sdk.beacons.action.OPTIN_USER");
            filter.addAction("com.welsavel.sdk.beacons.action.ENABLE_BT_PROMPT");

            broadcastManager.registerReceiver(optInReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Reads the persisted flag that updateOptinPreference sets through displayOptInDialogOnce.
     */
    public boolean displayedOptInDialog() {
        return getDataStore().displayedOptInDialog();
    }

    /**
     * The three skip checks depend on the state onPreExecute set: NOT_COMPATIBLE and
     * INVALID_MANIFEST are set there on purpose, and NOT_INITIALIZED means it never ran. Only
     * INITIALIZING goes on to choose between a remote fetch and persisted data.
     */
    @Override
    protected Void doInBackground() {
        if (this.featureState.get() == FeatureState.NOT_COMPATIBLE) {
            WelsavelSdk.getLogger().d("SdkBeacons", "Skipping background initialization since the device's current hardware does not support BLE.");
        }
        // Skip running this background task if our Application Manifest hasn't been declared properly
        else if (this.featureState.get() == FeatureState.INVALID_MANIFEST) {
            WelsavelSdk.getLogger().d("SdkBeacons", "Skipping background initialization since the App's manifest is currently missing required entries for this module.");
        }
        // Skip running this background task if our onPreExecute() wasn't called
        else if (this.featureState.get() == FeatureState.NOT_INITIALIZED) {
            WelsavelSdk.getLogger().d("SdkBeacons", "Skipping background initialization due to onPreExecute() not being called by the current WelsaVel SDK instance.");
        } else {
            boolean isBeaconDataStale = isBeaconDataStale();
            WelsavelSdk.getLogger().d("SdkBeacons", "Is beacon data fresh? " + (isBeaconDataStale == false ? "Yes" : "No"));

            // Called even when the data is fresh because it has side effects when offline: it
            // cancels the fetch alarm, reports CONNECTION_ERROR and enables the network-status
            // receiver so a later reconnect can be noticed.
            boolean isConnected = readyToSendFetchBeaconsRequestImpl(null);
            WelsavelSdk.getLogger().d("SdkBeacons", "Do we have network connectivity? " + (isConnected == false ? "No" : "Yes"));

            // Fetch remotely when the data is stale and we are online, otherwise fall back to persisted beacon data
            if (isBeaconDataStale && isConnected) {
                WelsavelSdk.getLogger().d("SdkBeacons", "Attempting to fetch remote beacon data during initialization....");
                // FETCHING_BEACONS is reported before the request, so the controller sees the
                // attempt even if it throws.
                markFetchingBeacons();

                // Attempt to pull remote beacons.
                try {
                    FetchedBeacons beacons = fetchRemoteBeacons();
                    handleFetchedBeacons(beacons);
                    WelsavelSdk.getLogger().d("SdkBeacons", "Remote beacon data fetch during initialization completed.");
                } catch (Exception ex) {
                    // Any exception from the request, including a network failure, becomes
                    // FETCH_BEACONS_ERROR rather than failing initialization.
                    WelsavelSdk.getLogger().e("SdkBeacons", "Caught while trying to initialize beacon data remotely: " + ex.getMessage(), ex);
                    markFetchError();
                }

                // Schedule the fetch alarm whether this succeeded or failed.
                FetchBeaconsScheduler.scheduleFetchAlarm(getContext());
            } else {
                if (isBeaconDataStale == false) {
                    WelsavelSdk.getLogger().d("SdkBeacons", "Beacon data is still fresh. Loading up persisted beacon data from disk...");
                }
                if (!isConnected) {
                    WelsavelSdk.getLogger().d("SdkBeacons", "Attempting to load stale beacon data due to lack of network connectivity...");
                }
                // Attempt to pull from disk persisted beacons.
                FetchedBeacons beacons = getDataStore().loadPersistedBeacons();
                // A null result, meaning nothing persisted, counts as disabled, so
                // updateScanningState below reports DISABLED.
                boolean beaconsAreEnabled = (beacons != null ? beacons.getEnabled() == 1 : false);
                if (beaconsAreEnabled) {
                    WelsavelSdk.getLogger().d("SdkBeacons", "Beacons feature is still enabled after loading persisted data from disk.");
                    getDataStore().setFeatureEnabled(beaconsAreEnabled);
                } else {
                    WelsavelSdk.getLogger().d("SdkBeacons", "Beacons feature is still disabled after attempting to load persisted data from disk.");
                    getDataStore().setFeatureEnabled(false);
                }
                // Reads the flag back from the data store rather than using the local value, so
                // updateScanningState works from the stored setting.
                updateScanningState(getDataStore().isFeatureEnabled(), beacons);
            }
        }

        return null;
    }

    void unregisterOptInReceiver() {
        if (receiverRegistered) {
            // Clearing the flag after unregistering lets the next registerOptInReceiver add the
            // receiver again.
            broadcastManager.unregisterReceiver(optInReceiver);
            this.receiverRegistered = false;
        }
    }

    void markFetchingBeacons() {
        setFeatureStateNotifying(FeatureState.FETCHING_BEACONS, true);
    }

    void markFetchError() {
        // Same notifying path as the null-response branch of handleFetchedBeacons.
        setFeatureStateNotifying(FeatureState.FETCH_BEACONS_ERROR, true);
    }

    /**
     * @return  a locally downloaded beacon device if found, otherwise null
     */
    public BeaconDevice getBeaconDeviceByMajorMinor(int major, int minor) {
        // Checks that some SdkBeacons is registered with WelsavelSdk; it throws
        // IllegalStateException if none is, even when this object itself is fully set up.
        ensureInstance();
        return getDataStore().getBeaconDeviceByMajorMinor(major, minor);
    }

    public BeaconResources getBeaconResources() {
        return resources;
    }

    /**
     * @return a locally downloaded campaign if found, otherwise null
     */
    public Campaign getCampaignById(int id) {
        ensureInstance();
        return getDataStore().getCampaignById(id);
    }

    /**
     * The meaning of sinceLastUpdate is decided by the data store, which this passes it to
     * unchanged.
     */
    public List<BeaconDevice> getDownloadedBeacons(long sinceLastUpdate) {
        ensureInstance();
        return getDataStore().getDownloadedBeacons(sinceLastUpdate);
    }

    /**
     * Returns null while no controller is set; fetchRemoteBeacons then returns null as well.
     */
    FetchBeaconsRequest getFetchBeaconsRequest() {
        FetchBeaconsRequest request = null;
        SdkBeaconsController beaconController = this.controller;
        if (beaconController != null) {
            request = beaconController.getFetchBeaconsRequest();
        }
        return request;
    }

    @Override
    public String getIdentifier() {
        return "com.welsavel.sdk:sdk-android-beacons";
    }

    public long getLastUpdateTime() {
        return getDataStore().getLastUpdateTime();
    }

    public SdkBeaconsOptInListener getOptInListener() {
        return optInListener;
    }

    public String getRegionUuid() {
        return getDataStore().getRegionUuid();
    }

    @Override
    public String getVersion() {
        return "4.7.0";
    }

    /**
     * The refresh rate in minutes becomes milliseconds and is added to the last successful fetch
     * time. Example: a 15 minute rate gives 900000 ms, so data last fetched at time T is stale
     * only once now is strictly past T + 900000; exactly at that instant it is still fresh. Only
     * fetches update that time, not loads from disk.
     */
    boolean isBeaconDataStale() {
        boolean isBeaconDataStale = false;

        int beaconRefreshRate = getConfig().getBeaconRefreshRateInMinutes();
        long intervalInMilliseconds = TimeUnit.MINUTES.toMillis(beaconRefreshRate);

        final long lastSuccessfulUpdate = getDataStore().getLastSuccessfulUpdateTime();
        final long nextExpectedUpdateTime = lastSuccessfulUpdate + intervalInMilliseconds;

        long currentTime = System.currentTimeMillis();

        // If current time after next expected update time, set stale.
        if (currentTime > nextExpectedUpdateTime) {
            isBeaconDataStale = true;
        }

        return isBeaconDataStale;
    }

    /**
     * The receiver is registered first so that broadcasts from paths triggered here can be
     * received. Without BLE only a log line results. An enabled feature whose dialog has not been
     * shown goes to PROMPT_OPT_IN. Otherwise stale data starts a fetch, and fresh data ends in
     * OPTED_OUT, READY or PROMPT_BT_ON.
     */
    void resumeScanning() {
        registerOptInReceiver();

        this.scanningActive.set(true);

        if (!BeaconBluetoothHelper.isBleSupported(getContext())) {
            WelsavelSdk.getLogger().d("SdkBeacons", "Current device does not support Bluetooth Low Energy, therefore it cannot scan for beacons.");
        } else {
            // Prompt for opt-in if the feature is enabled and the dialog hasn't been shown yet.
            if (isFeatureEnabled() && !displayedOptInDialog()) {
                setFeatureStateNotifying(FeatureState.PROMPT_OPT_IN, true);
            } else {
                // If our current reference of beacon data is stale then kick off
                // a new fetch service.
                boolean dataIsStale = isBeaconDataStale();
                if (dataIsStale) {
                    // startFetchService may skip silently, for example while a fetch is already
                    // under way, leaving the state as it is.
                    startFetchService();
                } else {
                    // May assume user opted out since it would have prompted otherwise.
                    FeatureState stateToSet = (canStartScanningBeacons() == false) ? FeatureState.OPTED_OUT : FeatureState.READY;
                    if (stateToSet == FeatureState.READY) {
                        if (!BeaconBluetoothHelper.isBleSupported(getContext())) {
                            return;
                        } else {
                            // A device with no Bluetooth adapter stays at READY instead of being
                            // asked to turn Bluetooth on.
                            if (BeaconBluetoothHelper.hasBluetoothAdapter(getContext()) && !BeaconBluetoothHelper.isBluetoothEnabled(getContext())) {
                                stateToSet = FeatureState.PROMPT_BT_ON;
                            }
                        }
                    }
                    setFeatureStateNotifying(stateToSet, true);
                }
            }
        }
    }

    public boolean isFeatureEnabled() {
        return getDataStore().isFeatureEnabled();
    }

    public boolean isUserOptedIn() {
        return getDataStore().isUserOptedIn();
    }

    /**
     * Unregisters the opt-in receiver and marks scanning as inactive.
     * <p/>
     * <em>Note: This does not shut down the Beacon's SDK.</em>
     */
    void pauseScanning() {
        // While paused, OPTIN_USER and ENABLE_BT_PROMPT broadcasts find no receiver and are not
        // handled.
        unregisterOptInReceiver();

        this.scanningActive.set(false);
    }

    /**
     * Fetching is refused before and during initialization, when disabled or unsupported, and
     * while a fetch is already running. Otherwise FETCHING_BEACONS is stored without notifying the
     * controller and FetchBeaconsService is started.
     */
    void startFetchService() {
        if (this.featureState.get() == FeatureState.NOT_INITIALIZED ||
                this.featureState.get() == FeatureState.INITIALIZING ||
                this.featureState.get() == FeatureState.DISABLED ||
                this.featureState.get() == FeatureState.NOT_COMPATIBLE ||
                this.featureState.get() == FeatureState.INVALID_MANIFEST ||
                this.featureState.get() == FeatureState.FETCHING_BEACONS) {
            // Feature doesn't support doing a fetch at this phase in its lifetime so avoid
            // starting the service yet.
            return;
        }

        this.featureState.set(FeatureState.FETCHING_BEACONS);
        Intent fetchService = new Intent(getContext(), FetchBeaconsService.class);
        getContext().startService(fetchService);
    }

    /**
     * Any exception from the request goes to the caller, which is doInBackground. A missing
     * controller or request gives null rather than an exception.
     */
    FetchedBeacons fetchRemoteBeacons() throws Exception {
        FetchedBeacons beacons = null;
        // Attempt to pull remote beacons.
        FetchBeaconsRequest request = getFetchBeaconsRequest();
        if (request != null) {
            beacons = request.getResponse();
        }
        return beacons;
    }

    /**
     * Never throws for a missing entry. It adds one formatted message per missing permission,
     * service or receiver, so an empty list means the manifest is complete. Each message is a
     * string resource from BeaconResources filled with the permission name or component class
     * name.
     */
    ArrayList<String> checkManifestPermissions() {

        ArrayList<String> manifestErrors = new ArrayList<String>();

        Resources appResources = getContext().getResources();

        final Context context = getContext();

        // Verify BLUETOOTH permission
        if (SdkUtils.checkPermission(context, Manifest.permission.BLUETOOTH) == false) {
            String errorMessage = appResources.getString(resources.getStringResIdPermissionEntryMissing(), Manifest.permission.BLUETOOTH);
            manifestErrors.add(errorMessage);
        } else {
            WelsavelSdk.getLogger().d("SdkBeacons", "App Manifest has declared required permission %s", Manifest.permission.BLUETOOTH);
        }

        // Verify BLUETOOTH_ADMIN permission
        if (SdkUtils.checkPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == false) {
            String errorMessage = appResources.getString(resources.getStringResIdPermissionEntryMissing(), Manifest.permission.BLUETOOTH_ADMIN);
            manifestErrors.add(errorMessage);
        } else {
            WelsavelSdk.getLogger().d("SdkBeacons", "App Manifest has declared required permission %s", Manifest.permission.BLUETOOTH_ADMIN);
        }

        // Verify INTERNET permission
        if (SdkUtils.checkPermission(context, Manifest.permission.INTERNET) == false) {
            String errorMessage = appResources.getString(resources.getStringResIdPermissionEntryMissing(), Manifest.permission.INTERNET);
            manifestErrors.add(errorMessage);
        } else {
            WelsavelSdk.getLogger().d("SdkBeacons", "App Manifest has declared required permission %s", Manifest.permission.INTERNET);
        }

        // Verify ACCESS_NETWORK_STATE permission
        if (SdkUtils.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == false) {
            String errorMessage = appResources.getString(resources.getStringResIdPermissionEntryMissing(), Manifest.permission.ACCESS_NETWORK_STATE);
            manifestErrors.add(errorMessage);
        } else {
            WelsavelSdk.getLogger().d("SdkBeacons", "App Manifest has declared required permission %s", Manifest.permission.ACCESS_NETWORK_STATE);
        }

        // Verify RECEIVE_BOOT_COMPLETED permission
        if (SdkUtils.checkPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) == false) {
            String errorMessage = appResources.getString(resources.getStringResIdPermissionEntryMissing(), Manifest.permission.RECEIVE_BOOT_COMPLETED);
            manifestErrors.add(errorMessage);
        } else {
            WelsavelSdk.getLogger().d("SdkBeacons", "App Manifest has declared required permission %s", Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }

        // Verify FetchBeaconsService
        Intent bleServiceIntent = new Intent(context, FetchBeaconsService.class);
        if (SdkUtils.checkServiceMatchDefaultOnly(context, bleServiceIntent) == false) {
            String errorMessage = appResources.getString(resources.getStringResIdServiceEntryMissing(), FetchBeaconsService.class.getCanonicalName());
            manifestErrors.add(errorMessage);
        } else {
            WelsavelSdk.getLogger().d("SdkBeacons", "App has valid manifest entry for FetchBeaconsService.");
        }

        // Verify BeaconNetStatReceiver
        Intent beaconsNetStatIntent = new Intent(context, BeaconsNetStatReceiver.class);
        // The action makes the lookup require a receiver declaring a connectivity-change intent
        // filter, not just any declaration of the class.
        beaconsNetStatIntent.setAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Unlike the other receiver checks, this one passes PackageManager flags that include
        // disabled components and intent filters. That lets a receiver declared disabled still
        // pass; readyToSendFetchBeaconsRequestImpl turns it on at runtime.
        if (SdkUtils.checkReceiver(context, beaconsNetStatIntent, PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_INTENT_FILTERS) == false) {
            String errorMessage = appResources.getString(
                    resources.getStringResIdReceiverEntryMissingWithIntentFilter(),
                    BeaconsNetStatReceiver.class.getCanonicalName(),
                    appResources.getString(resources.getStringResIdServiceEntryIntentFilterAction(), ConnectivityManager.CONNECTIVITY_ACTION));
            manifestErrors.add(errorMessage);
        } else {
            WelsavelSdk.getLogger().d("SdkBeacons", "App has valid manifest entry for BeaconsNetStatReceiver with the following Action: android.net.conn.CONNECTIVITY_CHANGE");
        }

        // Verify FetchBeaconsScheduler
        Intent fetchBeaconsSchedulerIntent = new Intent(context, FetchBeaconsScheduler.class);
        if (SdkUtils.checkReceiverMatchDefaultOnly(context, fetchBeaconsSchedulerIntent) == false) {
            String errorMessage = appResources.getString(resources.getStringResIdReceiverEntryMissing(), FetchBeaconsScheduler.class.getCanonicalName());
            manifestErrors.add(errorMessage);
        } else {
            WelsavelSdk.getLogger().d("SdkBeacons", "App has valid manifest entry for FetchBeaconsScheduler.");
        }

        // Verify SdkBeaconsBootReceiver
        Intent sdkBeaconsBootReceiverIntent = new Intent(context, SdkBeaconsBootReceiver.class);
        // The boot action is required, so the boot receiver must declare a BOOT_COMPLETED filter
        // to pass.
        sdkBeaconsBootReceiverIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
        if (SdkUtils.checkReceiverMatchDefaultOnly(context, sdkBeaconsBootReceiverIntent) == false) {
            String errorMessage = appResources.getString(
                    resources.getStringResIdReceiverEntryMissingWithIntentFilter(),
                    SdkBeaconsBootReceiver.class.getCanonicalName(),
                    appResources.getString(resources.getStringResIdServiceEntryIntentFilterAction(), Intent.ACTION_BOOT_COMPLETED));
            manifestErrors.add(errorMessage);
        } else {
            WelsavelSdk.getLogger().d("SdkBeacons", "App has valid manifest entry for SdkBeaconsBootReceiver with the following Action: android.intent.action.BOOT_COMPLETED");
        }

        return manifestErrors;
    }

    public boolean managerRanOnce() {
        return getDataStore().managerRanOnce();
    }

    /**
     * broadcastManager is fetched before anything else. An invalid manifest installs both
     * unsupported stubs, sets INVALID_MANIFEST and returns false before callbacks are registered
     * or dependencies injected. A valid manifest chooses implementations by BLE support and sets
     * INITIALIZING or NOT_COMPATIBLE for doInBackground to read.
     */
    @Override
    protected boolean onPreExecute() {

        // Fetch it immediately since it returns a Service-scoped reference (no UI association)
        broadcastManager = LocalBroadcastManager.getInstance(getContext());

        // Verify our application's manifest declares everything this module requires
        ArrayList<String> errorMessages = checkManifestPermissions();
        // Example: a missing INTERNET permission alone gives one message, so the size is 1 and the
        // manifest counts as invalid.
        boolean validManifest = errorMessages.size() == 0;
        if (!validManifest) {
            controller = new UnsupportedBeaconsController(getSdk());
            dataStore = new UnsupportedBeaconsDataStore(getSdk());
            setFeatureState(FeatureState.INVALID_MANIFEST);
            String message = "You must address the following manifest issues in order to use Beacons: \n" + TextUtils.join("\n", errorMessages);
            SdkUtils.logOrThrowIllegalStateException("SdkBeacons", message);
            return false;
        }

        boolean isBleSupported = BeaconBluetoothHelper.isBleSupported(getContext());

        // Assigned only when null, so an instance set earlier, or one left by a previous run, is
        // kept.
        if (controller == null) {
            controller = (isBleSupported ? new SdkBeaconsControllerImpl(getSdk()) : new UnsupportedBeaconsController(getSdk()));
        }

        if (dataStore == null) {
            dataStore = (isBleSupported ? new SdkBeaconsDataStoreImpl() : new UnsupportedBeaconsDataStore(getSdk()));
        }

        // Devices without BLE support skip background initialization.
        FeatureState stateToSet = FeatureState.INITIALIZING;
        if (isBleSupported == false) {
            WelsavelSdk.getLogger().d(
                    "SdkBeacons",
                    "Current device does not support BLE beacons, thus it will not initialize in the background. " +
                    "Note that this state WILL NOT prevent SDK initialization from succeeding.");
            stateToSet = FeatureState.NOT_COMPATIBLE;
        }
        setFeatureState(stateToSet);

        // Built once, so later onPreExecute runs reuse the same adapter object when registering.
        if (activityCallbacks == null) {
            activityCallbacks = new ActivityLifecycleCallbackHelper.ActivityLifecycleCallbacksAdapter() {

                @Override
                public void onActivityPaused(Activity activity) {
                    pauseScanning();
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    resumeScanning();
                }

            };
        }

        // Register our Activity Life Cycle callbacks so that {@link #resumeScanning()}
        // can intercept the onActivityResumed event and handle scheduling and subsequent checks.
        ActivityLifecycleCallbackHelper activityCallbackHelper = getSdk().getActivityLifecycleCallbackHelper();
        activityCallbackHelper.registerActivityCallbacks(activityCallbacks);

        // Injection comes last so each object gets this feature after both controller and
        // dataStore hold their final values.
        dataStore.injectSdkFeatureDependency(this);
        controller.injectSdkFeatureDependency(this);

        return true;
    }

    /**
     * With a listener set, the app shows its own prompt, and the decision object sends accept or
     * decline to updateOptinPreference. Without one, an Activity is launched: the configured class
     * if one is set and not empty, otherwise the built-in OptInActivity. Only the message and UI
     * config are passed to it, not the title or URL.
     */
    void openOptInDialog() {

        SdkBeaconsOptInListener optInListener = getOptInListener();
        if (optInListener != null) {
            optInListener.displayOptInPrompt(
                    getDataStore().getOptInTitle(),
                    getDataStore().getOptInMessage(),
                    getDataStore().getOptInUrl(),
                    new SdkBeaconsOptInListener.SdkBeaconsOptInDecision() {
                        @Override
                        public void accept() {
                            updateOptinPreference(true);
                        }

                        @Override
                        public void decline() {
                            updateOptinPreference(false);
                        }
                    });
        } else {
            try {
                Intent intent = new Intent();

                String activityClassName = "com.welsavel.sdk.beacons.ui.OptInActivity";
                String optInActivityClass = getConfig().getBeaconOptInActivityClass();
                // If a custom Opt-in activity was configured with this SDK module, use that name
                if (!SdkUtils.isNullOrEmpty(optInActivityClass)) {
                    activityClassName = optInActivityClass;
                }

                intent.setClassName(getContext(), activityClassName);
                intent.putExtra("extra_ui_config", getConfig().getOptInUiConfig());
                intent.putExtra("extra_beacon_optin_message", getDataStore().getOptInMessage());
                // resources goes in as an extra, so BeaconResources must stay Parcelable or
                // Serializable for this putExtra call to compile.
                intent.putExtra("extra_beacon_resources", resources);
                // NEW_TASK lets startActivity work when getContext is not an Activity; SINGLE_TOP
                // stops a second copy from stacking when the opt-in screen is already on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                getContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                WelsavelSdk.getLogger().w("SdkBeacons", "Could not open Opt-in Dialog Activity.", ex);
            }
        }
    }

    /**
     * Returns the current connectivity. Only the offline case has side effects, and each offline
     * call reports CONNECTION_ERROR again.
     */
    boolean readyToSendFetchBeaconsRequestImpl(Intent intent) {
        boolean isConnected = SdkUtils.isOnline(getContext());
        if (!isConnected) {
            FetchBeaconsScheduler.cancelFetchAlarm(this.getContext());
            setFeatureStateNotifying(FeatureState.CONNECTION_ERROR, true);
            BeaconsNetStatReceiver.enableNetStatReceiver(getContext());
            WelsavelSdk.getLogger().d("SdkBeacons", "Enabling our Network Status receiver since we have no connectivity.");
        }

        return isConnected;
    }

    public void registerBeaconEventListener(SdkBeaconsEventListener listener) {
        beaconListeners.add(listener);
    }

    public void setOptInListener(SdkBeaconsOptInListener optInListener) {
        this.optInListener = optInListener;
    }

    /**
     * Removes every entry equal to the argument and skips null entries. Passing null removes
     * nothing, because equals(null) is false.
     */
    public void unregisterBeaconEventListener(SdkBeaconsEventListener listenerToRemove) {
        Iterator<SdkBeaconsEventListener> iterator = beaconListeners.iterator();

        while (iterator.hasNext()) {
            SdkBeaconsEventListener listener = iterator.next();
            if (listener != null && listener.equals(listenerToRemove)) {
                iterator.remove();
            }
        }
    }

    /**
     * On a device marked NOT_COMPATIBLE nothing is recorded and the dialog is not marked as shown.
     * Otherwise the choice is saved and the dialog marked shown. A decline ends in OPTED_OUT. An
     * accept with stale data starts a fetch and returns; with fresh data it returns silently if
     * there is no adapter or Bluetooth is off, and otherwise reaches READY.
     */
    public void updateOptinPreference(boolean accept) {

        // Do not allow updating the optin preference if the current device is not compatible with Bluetooth.
        if (this.featureState.get() == FeatureState.NOT_COMPATIBLE) {
            WelsavelSdk.getLogger().d("SdkBeacons", "Current device does not support Bluetooth Low Energy, therefore it cannot update the user's Opt-In preference.");
        } else {
            if (accept) {
                getDataStore().optInUser();
            } else {
                getDataStore().optOutUser();
            }

            // Regardless of accept or decline the dialog shouldn't show again
            getDataStore().displayOptInDialogOnce();

            FeatureState stateToSet;

            // Reads the stored preference back instead of using accept, so the chosen state
            // matches what the data store holds.
            boolean userIsOptedIn = getDataStore().isUserOptedIn();
            // If the user accepted and the data isn't stale, scanning may start once Bluetooth is on.
            if (userIsOptedIn == false) {
                stateToSet = FeatureState.OPTED_OUT;
            } else {
                // If our current reference of beacon data is stale then kick off
                // a new fetch service.
                boolean dataIsStale = isBeaconDataStale();
                if (dataIsStale) {
                    startFetchService();
                    return;
                }

                if (!BeaconBluetoothHelper.hasBluetoothAdapter(getContext()) || !BeaconBluetoothHelper.isBluetoothEnabled(getContext())) {
                    // Leaves the current state unchanged; the Bluetooth prompt comes later through
                    // resumeScanning or updateScanningState.
                    return;
                }

                stateToSet = FeatureState.READY;
            }

            setFeatureStateNotifying(stateToSet, true);
        }
    }

}
