package com.welsavel.sdk.beacons.model;

/**
 * Scans for the beacons of a region.
 */
public interface SdkBeaconsScanner {
    boolean isCurrentlyScanning();

    void startBeaconScanning();

    void stopBeaconScanning();

    void updateScanningRegion(String uuid);
}
