/*
 * Parcelable beacon region, given by its identifiers by position, that can test whether a ranged
 * beacon matches it.
 */
package com.welsavel.sdk.beacons.model;

import android.os.Parcelable;

/**
 * A scanned beacon region.
 */
public interface SdkBeaconRegion extends Parcelable {
    SdkBeaconIdentifier getSdkBeaconId1();

    SdkBeaconIdentifier getSdkBeaconId2();

    SdkBeaconIdentifier getSdkBeaconId3();

    SdkBeaconIdentifier getSdkBeaconIdentifier(int i);

    boolean matchesSdkBeacon(SdkBeacon sdkBeacon);
}
