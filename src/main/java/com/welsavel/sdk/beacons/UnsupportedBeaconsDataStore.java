/*
 * Implements SdkBeaconsDataStore as a store that keeps nothing. Writes are ignored, and reads
 * return fixed values: false flags, -1 times, empty strings, and null for beacons, campaigns,
 * lists and fetched data. The beacon feature therefore reads as disabled, not opted in and never
 * run. injectSdkFeatureDependency only logs that BLE is not supported.
 */
package com.welsavel.sdk.beacons;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.beacons.model.SdkBeaconsDataStore;
import com.welsavel.sdk.beacons.requests.BeaconDevice;
import com.welsavel.sdk.beacons.requests.Campaign;
import com.welsavel.sdk.beacons.requests.FetchedBeacons;

import java.util.List;

/**
 * Data store used for any device that does not support BLE scanning: it keeps nothing.
 */
class UnsupportedBeaconsDataStore implements SdkBeaconsDataStore {

    private final WelsavelSdk sdk;

    public UnsupportedBeaconsDataStore(WelsavelSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void askUserToEnableBluetoothOnce() {
    }

    @Override
    public boolean askedUserToEnableBluetooth() {
        return false;
    }

    @Override
    public void displayOptInDialogOnce() {
    }

    @Override
    public boolean displayedOptInDialog() {
        return false;
    }

    @Override
    public void optInUser() {
    }

    @Override
    public void optOutUser() {
    }

    @Override
    public boolean isUserOptedIn() {
        return false;
    }

    @Override
    public void clearBeaconData() {
    }

    @Override
    public void clearBeaconPreferences() {
    }

    @Override
    public BeaconDevice getBeaconDeviceByMajorMinor(int major, int minor) {
        return null;
    }

    @Override
    public Campaign getCampaignById(int campaignId) {
        return null;
    }

    @Override
    public List<BeaconDevice> getDownloadedBeacons(long storeId) {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }

    @Override
    public FetchedBeacons getFetchedBeacons() {
        return null;
    }

    @Override
    public long getLastSuccessfulUpdateTime() {
        // -1 matches the value BeaconPreferences returns when no update has been saved.
        return -1L;
    }

    @Override
    public long getLastUpdateTime() {
        return -1L;
    }

    @Override
    public void saveLastSuccessfulUpdateTime(long time) {
    }

    @Override
    public void saveLastUpdateTime(long time) {
    }

    @Override
    public String getOptInMessage() {
        return "";
    }

    @Override
    public String getOptInTitle() {
        return "";
    }

    @Override
    public String getOptInUrl() {
        return "";
    }

    @Override
    public String getRegionUuid() {
        return "";
    }

    @Override
    public void saveRegionUuid(String regionUuid) {
    }

    @Override
    public void updateOptInConfig(FetchedBeacons.OptInData optInData) {
    }

    @Override
    public boolean isFeatureEnabled() {
        return false;
    }

    @Override
    public void setFeatureEnabled(boolean enabled) {
    }

    @Override
    public boolean managerRanOnce() {
        return false;
    }

    @Override
    public void setManagerRanOnce(boolean ranOnce) {
    }

    @Override
    public FetchedBeacons loadPersistedBeacons() {
        return null;
    }

    @Override
    public void persistBeacons(FetchedBeacons beacons) {
    }

    @Override
    public void resetCampaignTimes() {
    }

    @Override
    public void updatePersistedBeacons() {
    }

    @Override
    public void injectSdkFeatureDependency(SdkBeacons beaconsFeature) {
        // Logs at debug level under the "SdkBeacons" tag and keeps no reference to the feature.
        WelsavelSdk.getLogger().d("SdkBeacons", "BLE not supported for this device.");
    }
}
