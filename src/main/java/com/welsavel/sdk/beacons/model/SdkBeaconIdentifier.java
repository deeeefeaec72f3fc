package com.welsavel.sdk.beacons.model;

/**
 * One identifier of a beacon (UUID, major or minor).
 */
public interface SdkBeaconIdentifier {
    int getByteCount();

    String toHexString();

    int toInt();

    String toUuidString();
}
