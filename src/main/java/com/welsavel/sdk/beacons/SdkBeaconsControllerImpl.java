package com.welsavel.sdk.beacons;

import android.content.Context;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.beacons.model.SdkBeaconsController;
import com.welsavel.sdk.beacons.model.SdkBeaconsDataStore;
import com.welsavel.sdk.beacons.model.SdkBeaconsScanner;
import com.welsavel.sdk.beacons.requests.FetchBeaconsRequest;
import com.welsavel.sdk.beacons.requests.FetchedBeacons;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles logic used in the {@link SdkBeacons} feature.
 */
class SdkBeaconsControllerImpl implements SdkBeaconsController {

    /**
     * Config for the SdkBeacons feature
     */
    SdkBeaconsConfig config;
    /**
     * Reference to the {@link SdkBeacons SdkBeacons feature}
     */
    SdkBeacons beacons;
    /**
     * Storage instance for SdkBeacons data
     */
    SdkBeaconsDataStore dataStore;
    /**
     * Context reference
     */
    Context context;
    /**
     * Keeps track of whether or not we've already showed the opt in dialog in the SdkBeacons session.
     */
    final AtomicBoolean optInDialogShown = new AtomicBoolean(false);
    /**
     * Scanner instance for scanning BLE devices
     */
    SdkBeaconsScanner scanner;
    /**
     * Instance of the WelsaVel SDK
     */
    private final WelsavelSdk sdk;

    /**
     * Creates an instance of {@code SdkBeaconsControllerImpl}.
     *
     * @param sdk WelsaVel SDK instance
     */
    public SdkBeaconsControllerImpl(WelsavelSdk sdk) {
        this.sdk = sdk;
    }


    /**
     * Depends on beacons, dataStore and scanner, which are set only by injectSdkFeatureDependency,
     * so that call must come first.
     */
    @Override
    public void onHandleFeatureState(SdkBeacons.FeatureState featureState, FetchedBeacons fetchedBeacons) {
        switch (featureState) {
            case PROMPT_OPT_IN:
                // This flag lives only in this controller instance, so a new instance will show
                // the dialog again.
                if (!optInDialogShown.get()) {
                    optInDialogShown.set(true);
                    // Only open the opt in dialog once per session.
                    beacons.openOptInDialog();
                }
                break;
            case PROMPT_BT_ON:
                // The flag is stored in the data store before the prompt is shown, so the request
                // is made at most once, however many times this state arrives.
                if (!dataStore.askedUserToEnableBluetooth()) {
                    dataStore.askUserToEnableBluetoothOnce();
                    beacons.askUserToEnableBluetooth();
                }
                break;
            case READY:
                // Only start the scanner if it is not already running.
                if (!scanner.isCurrentlyScanning()) {
                    scanner.startBeaconScanning();
                }
                break;
            case DISABLED:
                // Clear anything we currently have beacon data wise.
                dataStore.resetCampaignTimes();
                dataStore.updatePersistedBeacons();
                // If the scanner is currently running, stop it.
                if (scanner.isCurrentlyScanning()) {
                    scanner.stopBeaconScanning();
                }
                break;
            case OPTED_OUT:
                // Clear anything we currently have beacon data wise.
                dataStore.resetCampaignTimes();
                dataStore.updatePersistedBeacons();
                // If the scanner is currently running, stop it.
                if (scanner.isCurrentlyScanning()) {
                    scanner.stopBeaconScanning();
                }
                break;
            case FEATURE_ENABLED:
                // Without a response, nothing is cached and the scanner is left as it is.
                if (fetchedBeacons == null) {
                    break;
                }
                // Cache the received opt in data.
                dataStore.updateOptInConfig(fetchedBeacons.getOptInData());
                // Update the last update time to match the lastUpdated value of the received fetched beacons.
                dataStore.saveLastUpdateTime(fetchedBeacons.getLastUpdated());
                // Persist the data we currently have.
                dataStore.persistBeacons(fetchedBeacons);
                // Before we save the UUID, check to see if what we already have matches that.
                String previousUuid = dataStore.getRegionUuid();
                // Get the UUid
                String receivedUuid = fetchedBeacons.getUuid();
                // Save the UUID
                dataStore.saveRegionUuid(receivedUuid);
                // If the scanner is already scanning, and the UUID received does NOT match the previous one, then we must update it.
                if (canStartScanningForBeacons() && scanner.isCurrentlyScanning() && !previousUuid.equalsIgnoreCase(receivedUuid)) {
                    WelsavelSdk.getLogger().d("SdkBeacons", "User has opted in for beacon scanning and Beacon Scanner service is currently running. We also have a new UUID, updating scanning region...");
                    scanner.updateScanningRegion(receivedUuid);
                }
                break;
            case FETCH_BEACONS_ERROR:
                // Fetching beacons failed, so drop any beacon data we have.
                dataStore.clearBeaconData();
                // Stop scanning if it currently is.
                if (scanner.isCurrentlyScanning()) {
                    scanner.stopBeaconScanning();
                }
                break;
        }
    }

    /**
     * All four conditions are required. Even an opted-in user cannot scan until the opt-in dialog
     * has been recorded as displayed.
     */
    @Override
    public boolean canStartScanningForBeacons() {
        final boolean isBleAvailable = BeaconBluetoothHelper.isBleAvailable(context);
        final boolean isFeatureEnabled = dataStore.isFeatureEnabled();
        final boolean hasAlreadyShownOptInDialog = dataStore.displayedOptInDialog();
        final boolean isUserOptedIn = dataStore.isUserOptedIn();
        return isBleAvailable && isFeatureEnabled && isUserOptedIn && hasAlreadyShownOptInDialog;
    }


    @Override
    public FetchBeaconsRequest getFetchBeaconsRequest() {
        return new FetchBeaconsRequest(sdk);
    }



    /**
     * Throws on null. Only fields that are still null are filled, so repeated calls keep the first
     * instances, but the "ran once" flag is set on every call.
     */
    @Override
    public void injectSdkFeatureDependency(SdkBeacons beaconsFeature) {
        if (beaconsFeature == null) {
            throw new IllegalArgumentException("You must pass a valid SdkBeacons instance in order to inject dependencies into this class.");
        }
        if (beacons == null) {
            beacons = beaconsFeature;
        }
        if (config == null) {
            config = beaconsFeature.getConfig();
        }
        if (context == null) {
            context = beaconsFeature.getContext();
        }
        if (dataStore == null) {
            dataStore = beaconsFeature.getDataStore();
        }
        if (dataStore != null) {
            dataStore.setManagerRanOnce(true);
        }
        if (scanner == null) {
            scanner = new BeaconScanner(beaconsFeature, sdk);
        }
    }

}
