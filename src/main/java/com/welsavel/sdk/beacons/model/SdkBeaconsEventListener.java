package com.welsavel.sdk.beacons.model;

import com.welsavel.sdk.beacons.requests.BeaconDevice;
import com.welsavel.sdk.beacons.requests.Campaign;

import java.util.Collection;

/**
 * Told about beacons in range: a campaign beacon, and every ranging of the region.
 */
public interface SdkBeaconsEventListener {
    void receiveEvent(BeaconDevice beaconDevice, Campaign campaign);

    void receiveEvent(Collection<SdkBeacon> beacons, SdkBeaconRegion region);
}
