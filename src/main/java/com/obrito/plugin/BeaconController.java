package com.obrito.plugin;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.beacons.SdkBeacons;

/**
 * Looks at the SDK's beacon feature once the SDK's features have started (AppSession's init
 * task, on the init thread). The feature is present only when the host adds it to the SDK.
 */
final class BeaconController {

    private static final String TAG = "BeaconController";

    private BeaconController() {
    }

    static void initialize() {
        WelsavelSdk sdk = AppSession.getInstance().getSdk();
        SdkBeacons beacons = sdk != null ? sdk.getCurrentSdkFeature(SdkBeacons.class) : null;
        if (beacons == null) {
            Logger.info(TAG, "Beacon feature not added to the SDK.");
            return;
        }
        Logger.info(TAG, "Beacon feature enabled: " + beacons.isFeatureEnabled()
                + ", user opted in: " + beacons.isUserOptedIn()
                + ", can scan: " + beacons.canStartScanningBeacons());
    }
}
