/*
 * Parcelable view of a ranged beacon: its identifiers by position, the first three directly, and
 * the full list.
 */
package com.welsavel.sdk.beacons.model;

import android.os.Parcelable;

import java.util.List;

/**
 * A ranged beacon.
 */
public interface SdkBeacon extends Parcelable {
    SdkBeaconIdentifier getSdkBeaconId1();

    SdkBeaconIdentifier getSdkBeaconId2();

    SdkBeaconIdentifier getSdkBeaconId3();

    SdkBeaconIdentifier getSdkBeaconIdentifier(int i);

    List<SdkBeaconIdentifier> getSdkBeaconIdentifiers();
}
