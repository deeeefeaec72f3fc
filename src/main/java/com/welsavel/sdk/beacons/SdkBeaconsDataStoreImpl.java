package com.welsavel.sdk.beacons;

import android.util.SparseArray;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.beacons.model.SdkBeaconsDataStore;
import com.welsavel.sdk.beacons.requests.BeaconDevice;
import com.welsavel.sdk.beacons.requests.Campaign;
import com.welsavel.sdk.beacons.requests.FetchedBeacons;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Default implementation for {@link SdkBeaconsDataStore} using persisted shared preferences
 * and in-memory access to the most recent {@link FetchedBeacons fetched beacons}.
 */
class SdkBeaconsDataStoreImpl implements SdkBeaconsDataStore {

    /**
     * Shared preferences utility class for saving beacons related data.
     */
    BeaconPreferences preferences;

    /**
     * {@link FetchedBeacons FetchedBeacons} file store.
     */
    FetchedBeaconsFileStore fileStore;

    /**
     * Reference to the currently fetched beacons from the WelsaVel Beacon Feature API.
     */
    final AtomicReference<FetchedBeacons> fetchedBeacons = new AtomicReference<FetchedBeacons>();

    /**
     * Mapping of BLE devices indexed by their store ID.
     * We always clear this before each re-index to ensure that up to date data is present.
     */
    final HashMap<Long, List<BeaconDevice>> devicesByStoreId = new HashMap<Long, List<BeaconDevice>>();

    /**
     * Mapping of campaigns indexed by the campaign ID.
     * We always clear this before each re-index to ensure that up to date data is present.
     */
    final SparseArray<Campaign> campaignsById = new SparseArray<Campaign>();

    /**
     * Executor used to persist and clear beacon data off the UI thread.
     */
    ExecutorService executor;

    /**
     * Correctly persists the currently stored fetched beacon data. (Does so asynchronously if necessary)
     */
    void persistFetchedBeacons() {
        // On the UI thread the write moves to the executor, and nothing is written if executor is
        // null. The task reads the reference when it runs, not when it is queued, so it writes the
        // latest value; if that value is null, nothing is written.
        if (SdkUtils.isOnUiThread()) {
            WelsavelSdk.getLogger().d("SdkBeacons", "Attempting to persist beacon data on the UI thread, will persist it asynchronously.");
            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        WelsavelSdk.getLogger().d("SdkBeacons", "Started persisting beacon data asynchronously....");
                        fileStore.writeToFile(fetchedBeacons.get());
                        WelsavelSdk.getLogger().d("SdkBeacons", "Finished persisting beacon data asynchronously....");
                    }
                });
            }
        } else {
            WelsavelSdk.getLogger().d("SdkBeacons", "Persisting beacon data directly on a non-UI thread.");
            fileStore.writeToFile(fetchedBeacons.get());
        }
    }

    @Override
    public void askUserToEnableBluetoothOnce() {
        preferences.askUserToEnableBluetoothOnce();
    }

    @Override
    public boolean askedUserToEnableBluetooth() {
        return preferences.askedUserToEnableBluetooth();
    }

    /**
     * Correctly clears the currently stored fetched beacon data. (Does so asynchronously if necessary)
     */
    void clearStoredBeacons() {
        // Same threading rule as persistFetchedBeacons: the file is deleted later on the executor,
        // or not at all if executor is null.
        if (SdkUtils.isOnUiThread()) {
            WelsavelSdk.getLogger().d("SdkBeacons", "Attempting to clear beacon data on the UI thread, will clear it asynchronously.");
            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        WelsavelSdk.getLogger().d("SdkBeacons", "Started clearing beacon data asynchronously....");
                        fileStore.clear();
                        WelsavelSdk.getLogger().d("SdkBeacons", "Finished clearing beacon data asynchronously....");
                    }
                });
            }
        } else {
            WelsavelSdk.getLogger().d("SdkBeacons", "Clearing beacon data directly on a non-UI thread.");
            fileStore.clear();
        }
    }

    /**
     * Re-indexes campaigns by their campaign ID.
     */
    void indexCampaigns() {
        // The map is cleared first so campaigns missing from a new response do not linger. IDs of
        // zero or below are skipped, and for a repeated ID the later campaign replaces the earlier
        // one.
        campaignsById.clear();
        List<Campaign> campaigns = fetchedBeacons.get() == null ? null : fetchedBeacons.get().getCampaigns();
        if (campaigns == null || campaigns.size() == 0) {
            return;
        }
        for (Campaign campaign : campaigns) {
            int id = campaign.getCampaignId();
            if (id > 0) {
                campaignsById.put(id, campaign);
            }
        }
    }

    @Override
    public void clearBeaconData() {
        // Clear all of our data storage / caching mechanisms.
        if (fetchedBeacons.get() != null) {
            WelsavelSdk.getLogger().d("SdkBeacons", "Clearing cached beacons response...");
            fetchedBeacons.set(null);
            WelsavelSdk.getLogger().d("SdkBeacons", "Cleared cached beacons response.");
        }
        campaignsById.clear();
        devicesByStoreId.clear();
        // May happen synchronously or asynchronously.
        clearStoredBeacons();
    }

    @Override
    public void clearBeaconPreferences() {
        if (preferences == null) {
            return;
        }
        // Clears the whole preferences file, including opt-in and "asked once" flags. apply()
        // writes in the background.
        preferences.getSharedPrefs().edit().clear().apply();
    }

    /**
     * Re-indexes devices by their store ID.
     */
    void indexBeaconDevices() {
        // Devices are grouped by store in the order they appear in the response. For example,
        // three devices with store IDs 5, 7 and 5 give {5: [first, third], 7: [second]}.
        devicesByStoreId.clear();
        List<BeaconDevice> devices = fetchedBeacons.get() == null ? null : fetchedBeacons.get().getBeaconDevices();
        if (devices == null || devices.size() == 0) {
            return;
        }
        for (BeaconDevice device : devices) {
            List<BeaconDevice> storedDevices = devicesByStoreId.get(device.getStoreID());
            storedDevices = storedDevices == null ? new ArrayList<BeaconDevice>() : storedDevices;
            storedDevices.add(device);
            devicesByStoreId.put(device.getStoreID(), storedDevices);
        }
    }

    @Override
    public void displayOptInDialogOnce() {
        preferences.displayOptInDialogOnce();
    }

    @Override
    public boolean displayedOptInDialog() {
        return preferences.displayedOptInDialog();
    }

    @Override
    public BeaconDevice getBeaconDeviceByMajorMinor(int major, int minor) {
        // Scans the raw device list rather than an index and returns the first match. It returns
        // null when nothing is loaded or nothing matches.
        List<BeaconDevice> beaconDevices = fetchedBeacons.get() == null ? null : fetchedBeacons.get().getBeaconDevices();
        if (beaconDevices == null || beaconDevices.size() == 0) {
            return null;
        }
        for (BeaconDevice beaconDevice : beaconDevices) {
            int majorMinorOfDevice = beaconDevice.getMajorID();
            int minorOfDevice = beaconDevice.getMinorID();
            if (major == majorMinorOfDevice && minor == minorOfDevice) {
                return beaconDevice;
            }
        }
        return null;
    }

    @Override
    public Campaign getCampaignById(int campaignId) {
        // Null for unknown IDs, and always null for IDs of zero or below, since those are never
        // indexed.
        return campaignsById.get(campaignId);
    }

    @Override
    public List<BeaconDevice> getDownloadedBeacons(long storeId) {
        // Null rather than an empty list when the store has no devices or nothing is indexed.
        return devicesByStoreId.get(storeId);
    }

    @Override
    public FetchedBeacons getFetchedBeacons() {
        return fetchedBeacons.get();
    }

    @Override
    public long getLastSuccessfulUpdateTime() {
        return preferences.getLastSuccessfulUpdateTime();
    }

    @Override
    public long getLastUpdateTime() {
        return preferences.getLastUpdateTime();
    }

    @Override
    public String getOptInMessage() {
        return preferences.getOptInMessage();
    }

    @Override
    public String getOptInTitle() {
        return preferences.getOptInTitle();
    }

    @Override
    public String getOptInUrl() {
        return preferences.getOptInUrl();
    }

    @Override
    public String getRegionUuid() {
        return preferences.getRegionUuid();
    }

    @Override
    public void injectSdkFeatureDependency(SdkBeacons beaconsFeature) {
        if (beaconsFeature == null) {
            throw new IllegalArgumentException("You must pass a valid SdkBeacons instance in order to inject dependencies into this class.");
        }
        // As in the controller, only null fields are filled, so values already set, such as in
        // tests, are kept.
        if (executor == null) {
            beaconsFeature.getSdk();
            executor = WelsavelSdk.getExecutorService();
        }
        if (fileStore == null) {
            fileStore = new FetchedBeaconsFileStore(beaconsFeature);
        }
        if (preferences == null) {
            preferences = new BeaconPreferences(beaconsFeature.getContext());
        }
    }

    @Override
    public boolean isFeatureEnabled() {
        return preferences.isFeatureEnabled();
    }

    @Override
    public boolean isUserOptedIn() {
        return preferences.isUserOptedIn();
    }

    @Override
    public FetchedBeacons loadPersistedBeacons() {
        // The file is read only while memory holds nothing, so a missing file is read again on the
        // next call. Loading does not rebuild the indexes, so getCampaignById and
        // getDownloadedBeacons return null until persistBeacons or updatePersistedBeacons runs.
        if (fetchedBeacons.get() == null) {
            fetchedBeacons.set(fileStore.readFromFile());
        }
        return fetchedBeacons.get();
    }

    @Override
    public boolean managerRanOnce() {
        return preferences.managerRanOnce();
    }

    @Override
    public void optInUser() {
        preferences.optInUser();
    }

    @Override
    public void optOutUser() {
        preferences.optOutUser();
    }

    @Override
    public void persistBeacons(FetchedBeacons beacons) {
        // Update the fetched beacons in memory access.
        fetchedBeacons.set(beacons);
        // Persist our beacons - May happen synchronously or asynchronously.
        persistFetchedBeacons();
        // Re-indexes campaigns
        indexCampaigns();
        // Re-indexes devices
        indexBeaconDevices();
    }

    @Override
    public void resetCampaignTimes() {
        // Changes the campaign objects in memory only; updatePersistedBeacons is needed to carry
        // the cleared times into the file.
        List<Campaign> campaigns = fetchedBeacons.get() == null ? null : fetchedBeacons.get().getCampaigns();
        if (campaigns == null || campaigns.size() == 0) {
            return;
        }
        for (Campaign campaign : campaigns) {
            campaign.clearTimeOfLastReaction();
        }
    }

    @Override
    public void saveLastSuccessfulUpdateTime(long time) {
        preferences.saveLastSuccessfulUpdateTime(time);
    }

    @Override
    public void saveLastUpdateTime(long time) {
        preferences.saveLastUpdateTime(time);
    }

    @Override
    public void saveRegionUuid(String regionUuid) {
        preferences.saveRegionUuid(regionUuid);
    }

    @Override
    public void setFeatureEnabled(boolean enabled) {
        preferences.setFeatureEnabled(enabled);
    }

    @Override
    public void setManagerRanOnce(boolean ranOnce) {
        preferences.setManagerRanOnce(ranOnce);
    }

    @Override
    public void updateOptInConfig(FetchedBeacons.OptInData optInData) {
        preferences.updateOptInConfig(optInData);
    }

    @Override
    public void updatePersistedBeacons() {
        // Persist our beacons - May happen synchronously or asynchronously. Do NOT clear the fetched beacons object since other methods will need this.
        persistFetchedBeacons();
        // Re-indexes campaigns if necessary.
        indexCampaigns();
        // Re-indexes devices if necessary.
        indexBeaconDevices();
    }
}
