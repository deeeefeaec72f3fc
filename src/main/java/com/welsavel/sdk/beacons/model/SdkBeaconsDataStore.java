/*
 * Contract for beacon feature storage: once-only prompt flags, opt-in, enabled and ran-once flags,
 * update times, opt-in texts and the region UUID. It also covers lookups of beacon devices and
 * campaigns in the fetched data, and persisting, loading and clearing that data.
 * UnsupportedBeaconsDataStore implements every method with fixed empty results. BeaconPreferences
 * has methods with the same names and defaults for the preference part.
 */
package com.welsavel.sdk.beacons.model;

import com.welsavel.sdk.beacons.SdkBeacons;
import com.welsavel.sdk.beacons.requests.BeaconDevice;
import com.welsavel.sdk.beacons.requests.Campaign;
import com.welsavel.sdk.beacons.requests.FetchedBeacons;

import java.util.List;

/**
 * Stores the beacon feature's data: fetched beacons, opt-in state and flags.
 */
public interface SdkBeaconsDataStore {
    void askUserToEnableBluetoothOnce();

    boolean askedUserToEnableBluetooth();

    void displayOptInDialogOnce();

    boolean displayedOptInDialog();

    void optInUser();

    void optOutUser();

    boolean isUserOptedIn();

    void clearBeaconData();

    void clearBeaconPreferences();

    /**
     * Looks a device up by its major and minor ids; UnsupportedBeaconsDataStore returns null.
     */
    BeaconDevice getBeaconDeviceByMajorMinor(int major, int minor);

    Campaign getCampaignById(int campaignId);

    List<BeaconDevice> getDownloadedBeacons(long storeId);

    FetchedBeacons getFetchedBeacons();

    long getLastSuccessfulUpdateTime();

    long getLastUpdateTime();

    void saveLastSuccessfulUpdateTime(long time);

    void saveLastUpdateTime(long time);

    String getOptInMessage();

    String getOptInTitle();

    String getOptInUrl();

    String getRegionUuid();

    void saveRegionUuid(String regionUuid);

    void updateOptInConfig(FetchedBeacons.OptInData optInData);

    boolean isFeatureEnabled();

    void setFeatureEnabled(boolean enabled);

    boolean managerRanOnce();

    void setManagerRanOnce(boolean ranOnce);

    FetchedBeacons loadPersistedBeacons();

    void persistBeacons(FetchedBeacons beacons);

    void resetCampaignTimes();

    void updatePersistedBeacons();

    void injectSdkFeatureDependency(SdkBeacons beaconsFeature);
}
