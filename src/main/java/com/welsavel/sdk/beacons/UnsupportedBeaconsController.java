package com.welsavel.sdk.beacons;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.beacons.model.SdkBeaconsController;
import com.welsavel.sdk.beacons.requests.FetchBeaconsRequest;
import com.welsavel.sdk.beacons.requests.FetchedBeacons;

/**
 * Controller logic used for any device that does not support BLE scanning.
 */
class UnsupportedBeaconsController implements SdkBeaconsController {

    /**
     * SDK Instance Reference
     */
    private final WelsavelSdk sdk;

    /**
     * Creates an instance of {@code UnsupportedBeaconsController}.
     *
     * @param sdk welsavel sdk instance reference
     */
    public UnsupportedBeaconsController(WelsavelSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public boolean canStartScanningForBeacons() {
        WelsavelSdk.getLogger().d("SdkBeacons", "BLE not supported for this device.");
        // Always false, so scanning never starts on this controller.
        return false;
    }

    @Override
    public FetchBeaconsRequest getFetchBeaconsRequest() {
        WelsavelSdk.getLogger().d("SdkBeacons", "BLE not supported for this device.");
        // Always null; callers must handle the absence of a request.
        return null;
    }

    @Override
    public void injectSdkFeatureDependency(SdkBeacons beaconsFeature) {
        // Sets nothing, so no beacon state is ever created for unsupported devices.
        WelsavelSdk.getLogger().d("SdkBeacons", "BLE not supported for this device.");
    }

    @Override
    public void onHandleFeatureState(SdkBeacons.FeatureState featureState, FetchedBeacons fetchedBeacons) {
        // Every feature state is ignored apart from the log line.
        WelsavelSdk.getLogger().d("SdkBeacons", "BLE not supported for this device.");
    }

}
