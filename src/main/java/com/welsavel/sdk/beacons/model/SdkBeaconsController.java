package com.welsavel.sdk.beacons.model;

import com.welsavel.sdk.beacons.SdkBeacons;
import com.welsavel.sdk.beacons.requests.FetchBeaconsRequest;
import com.welsavel.sdk.beacons.requests.FetchedBeacons;

/**
 * The beacon feature's work flow: acts on feature state changes and decides about scanning.
 */
public interface SdkBeaconsController {
    void onHandleFeatureState(SdkBeacons.FeatureState featureState, FetchedBeacons fetchedBeacons);

    boolean canStartScanningForBeacons();

    FetchBeaconsRequest getFetchBeaconsRequest();

    void injectSdkFeatureDependency(SdkBeacons beaconsFeature);
}
