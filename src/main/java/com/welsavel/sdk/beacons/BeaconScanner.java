/*
 * Scans for beacons through the AltBeacon library, matches each ranged beacon against devices and
 * campaigns held in the SDK data store, and reports results as ordered broadcasts, tracking events
 * and health-status requests. startBeaconScanning binds the library's service, and
 * onBeaconServiceConnect then attaches the notifiers and starts the stored region. Each non-empty
 * ranging callback is first broadcast and then processed. BeaconActionReceiver picks those
 * broadcasts up again and hands them to SdkBeacons. Activity pause and resume callbacks switch the
 * foreground receiver and the library's background mode, and the nested Parcelable classes let
 * beacons and regions travel inside intents.
 */
package com.welsavel.sdk.beacons;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.welsavel.sdk.ActivityLifecycleCallbackHelper;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.SdkLogger;
import com.welsavel.sdk.beacons.model.SdkBeacon;
import com.welsavel.sdk.beacons.model.SdkBeaconIdentifier;
import com.welsavel.sdk.beacons.model.SdkBeaconRegion;
import com.welsavel.sdk.beacons.model.SdkBeaconsDataStore;
import com.welsavel.sdk.beacons.model.SdkBeaconsScanner;
import com.welsavel.sdk.beacons.requests.BeaconDevice;
import com.welsavel.sdk.beacons.requests.Campaign;
import com.welsavel.sdk.beacons.requests.UpdateDeviceHealthStatusRequest;
import com.welsavel.sdk.beacons.requests.UpdateDeviceHealthStatusResponse;
import com.welsavel.sdk.metrics.model.TrackingEvent;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Acts as both the SDK's scanner interface and the library's consumer, so the library binds its
 * scanning service through this object and calls back onBeaconServiceConnect once the binding is
 * up.
 */
class BeaconScanner implements SdkBeaconsScanner, BeaconConsumer {

    final Context context;
    /**
     * True only between registerForegroundReceiver and unregisterForegroundReceiver. It guards
     * both calls, since unregistering a receiver that is not registered makes Context throw
     * IllegalArgumentException.
     */
    boolean receiverRegistered;
    final BroadcastReceiver foregroundReceiver;
    BeaconManager beaconManager;
    /**
     * Written from activity lifecycle callbacks and read in onBeaconServiceConnect. It is true
     * after an activity resume and false after a pause, and the connect handler uses it to decide
     * whether to register the foreground receiver and which background mode to set.
     */
    final AtomicBoolean inBackground;
    final ExecutorService executor;
    /**
     * Permission a receiver must hold to get this scanner's broadcasts. It is null when the
     * manifest does not support background listening, and the broadcasts are then pinned to the
     * app's own package instead.
     */
    String permission;
    /**
     * Region currently being monitored and ranged. It is null while nothing is scanned, and
     * stopRegionMonitoring clears it before a new region is built.
     */
    Region monitoredRegion;
    /**
     * Random for each instance and stamped on every broadcast. The paired BeaconActionReceiver
     * ignores broadcasts that carry another token, so two scanner instances do not handle each
     * other's results.
     */
    final String receiverToken = UUID.randomUUID().toString();
    private final RangeNotifier rangeNotifier = new RangeNotifier() {
        public void didRangeBeaconsInRegion(Collection<Beacon> iBeacons, Region region) {
            // Null or empty range results are dropped. Otherwise the results are broadcast to
            // listeners first and only then matched against stored devices.
            if (iBeacons != null && iBeacons.size() > 0) {
                broadcastRangedBeacons(iBeacons, region);
                processRangedBeacons(iBeacons, region);
            }
        }
    };

    final SdkBeaconsConfig config;
    final SdkBeaconsDataStore dataStore;
    private final WelsavelSdk sdk;
    /**
     * Epoch-millisecond time of the last health report sent for each device, used by
     * reportHealthStatus for throttling. It is kept only in memory and starts empty with every new
     * instance.
     */
    private final HashMap<BeaconDevice, Long> lastUpdateTimes;

    BeaconMonitorListener monitorListener;

    public BeaconScanner(SdkBeacons sdkBeacons, WelsavelSdk sdk) {
        if (sdkBeacons == null) {
            throw new IllegalArgumentException("You must pass a valid SdkBeacons instance in order to create this class.");
        }

        this.sdk = sdk;
        // The receiver gets this instance's token, so it acts only on broadcasts that this scanner
        // sent.
        BeaconActionReceiver actionReceiver = new BeaconActionReceiver(sdkBeacons);
        actionReceiver.token = this.receiverToken;
        this.foregroundReceiver = actionReceiver;
        this.context = sdkBeacons.getContext();
        this.dataStore = sdkBeacons.getDataStore();
        // The permission name must be set before canListenInBackground runs, because that check
        // looks up manifest receivers declared for exactly this name.
        this.permission = context.getPackageName() + ".permission.BEACON_RESULT_RECEIVE";
        if (!canListenInBackground()) {
            permission = null;
            WelsavelSdk.getLogger().i("SdkBeacons", "Background beacon event listening is not available.");
        } else {
            WelsavelSdk.getLogger().i("SdkBeacons", "Background beacon event listening is available. Using Permission: " + permission);
        }
        this.config = sdkBeacons.getConfig();
        this.beaconManager = BeaconManager.getInstanceForApplication(this.context);
        // Adds a parser layout with a fixed matcher prefix, three identifier fields of 16, 2 and 2
        // bytes, and a power byte. processRangedBeacons relies on the second and third identifiers
        // this layout produces.
        this.beaconManager.getBeaconParsers().add(
                new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
        this.inBackground = new AtomicBoolean(false);
        this.executor = WelsavelSdk.getExecutorService();
        // Every activity pause switches to background handling and every resume switches back, so
        // moving between two activities passes through a pause and then a resume.
        this.sdk.getActivityLifecycleCallbackHelper()
                .registerActivityCallbacks(new ActivityLifecycleCallbackHelper.ActivityLifecycleCallbacksAdapter() {
                    @Override
                    public void onActivityPaused(Activity activity) {
                        enterBackground();
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        enterForeground();
                    }
                });
        this.monitorListener = new BeaconMonitorListener(WelsavelSdk.getLogger());
        this.lastUpdateTimes = new HashMap<>();
    }

    private void bindBeaconService() {
        // Binding is asynchronous, and ranging begins only when the library calls
        // onBeaconServiceConnect. The bound check means repeated start calls bind only once.
        if (!this.beaconManager.isBound(this)) {
            this.beaconManager.bind(this);
        }
    }

    private void unbindBeaconService() {
        // The receiver is removed before unbinding, so no foreground receiver stays registered
        // once scanning stops.
        this.unregisterForegroundReceiver();
        if (this.beaconManager.isBound(this)) {
            this.beaconManager.unbind(this);
        }
    }

    /**
     * The second identifier of a ranged beacon packs more than the major id. unpackMajorId
     * extracts the id part for the data store lookup, and processRangedBeacons unpacks the health
     * status from the same raw value.
     */
    Identifier extractMajorId(Identifier id2) {
        int value = id2.toInt();
        value = BeaconDevice.unpackMajorId(value);
        return Identifier.fromInt(value);
    }

    /**
     * Sends a device's health status at most once per configured interval. The first report for
     * each device is always sent, because a missing time becomes -1.
     */
    void reportHealthStatus(BeaconDevice beaconDevice) {
        if (beaconDevice != null) {
            long minimumHealthUpdateIntervalInMillis = config.getBeaconHealthStatusUpdateIntervalInMillis();
            Long lastUpdateTime = this.lastUpdateTimes.get(beaconDevice);
            if (lastUpdateTime == null) {
                lastUpdateTime = -1l;
            }
            // Example: with a 60000 ms interval and the last report at 1000, a call at 61000 is
            // skipped because it is not later than 61000, while a call at 61001 is sent.
            long nextUpdateTime = lastUpdateTime + minimumHealthUpdateIntervalInMillis;
            long currentTime = System.currentTimeMillis();
            if (lastUpdateTime != -1 && currentTime <= nextUpdateTime) {
                return;
            }
            // The time is recorded before the request is submitted. A request that later fails
            // still counts, and the next attempt waits out the full interval.
            this.lastUpdateTimes.put(beaconDevice, currentTime);


            UpdateDeviceHealthStatusRequest request = new UpdateDeviceHealthStatusRequest(sdk);
            request.setDeviceHealthStatus(beaconDevice.getHealthStatus());
            // The request takes whole seconds, so a time of 61001 ms is truncated to 61.
            request.setLastUpdated(TimeUnit.MILLISECONDS.toSeconds(currentTime));
            request.setDeviceId(beaconDevice.getDeviceID());

            submitHealthStatusRequest(request);

        }
    }

    /**
     * Announces a campaign hit for a device as an ordered broadcast. The highest-priority receiver
     * handles it and can stop it from going further.
     */
    void sendBeaconReceivedBroadcast(BeaconDevice beaconDevice, Campaign campaign) {
        Intent intent = new Intent("com.welsavel.sdk.beacons.action.RECEIVED_BEACON");
        intent.putExtra("beaconDevice", beaconDevice);
        intent.putExtra("beaconCampaign", campaign);
        intent.putExtra("beaconToken", receiverToken);
        // Without the background permission, the broadcast is limited to the app's own package so
        // it stays inside the app.
        if (permission == null) {
            intent.setPackage(this.context.getPackageName());
        }

        this.context.sendOrderedBroadcast(intent, permission);
    }

    /**
     * Builds the campaign's tracking event from the beacon's signal strength, transmit power and
     * distance, using zeros when no ranged beacon is given. Nothing is sent when the campaign or
     * the returned builder is null.
     */
    void sendCampaignTrackingEvent(BeaconDevice beaconDevice, Campaign campaign, Beacon iBeacon) {
        if (campaign != null) {
            TrackingEvent.Builder builder = campaign.createTrackingEventBuilder(
                    beaconDevice,
                    iBeacon == null ? 0 : iBeacon.getRssi(),
                    iBeacon == null ? 0 : iBeacon.getTxPower(),
                    iBeacon == null ? 0 : iBeacon.getDistance()
            );
            if (builder != null) {
                sdk.getMetrics().sendTrackingEvent(builder);
            }
        }
    }

    /**
     * Reports a device encounter at most once per configured tracking rate, with the device itself
     * deciding whether that time has passed. Afterwards it marks the encounter as reported and
     * asks the data store to persist its beacons.
     */
    void trackDeviceEncounter(BeaconDevice beaconDevice, Beacon iBeacon) {
        if (beaconDevice != null && beaconDevice.shouldReportThisDeviceEncounter(config.getBeaconTrackingRateInSeconds())) {
            TrackingEvent.Builder builder = beaconDevice.createTrackingEventBuilder(
                    iBeacon == null ? 0 : iBeacon.getRssi(),
                    iBeacon == null ? 0 : iBeacon.getTxPower(),
                    iBeacon == null ? 0 : iBeacon.getDistance()
            );
            sdk.getMetrics().sendTrackingEvent(builder);
            beaconDevice.encounterWasJustReported();
            if (this.dataStore != null){
                this.dataStore.updatePersistedBeacons();
            }
        }
    }

    /**
     * Runs the network call on the shared SDK executor, off the ranging callback thread. Only a
     * success value of 1 is logged. Other outcomes, including exceptions thrown inside call, are
     * not logged or retried, because the returned Future is not kept.
     */
    void submitHealthStatusRequest(final UpdateDeviceHealthStatusRequest request) {
        if (request == null) {
            return;
        }
        executor.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                UpdateDeviceHealthStatusResponse response = (UpdateDeviceHealthStatusResponse) request.getResponse();
                if (response != null && response.getSuccess() == 1) {
                    WelsavelSdk.getLogger().d("SdkBeacons", "Beacon health status updated successfully.");
                }
                return null;
            }
        });
    }

    /**
     * Replaces the scanned region with one built from the given UUID, with wildcard second and
     * third identifiers. When the service is not bound, nothing changes.
     */
    void updateMonitoringRegion(String regionUUID) {
        if (!this.beaconManager.isBound(this)) {
            WelsavelSdk.getLogger().d("SdkBeacons", "Cannot update region since we are no longer bound to our BeaconService.");
            return;
        }

        // Stopping first clears monitoredRegion, so the branch below builds a fresh region. A null
        // or empty UUID therefore leaves monitoring and ranging stopped.
        stopRegionMonitoring();

        if (this.monitoredRegion == null) {
            if (!TextUtils.isEmpty(regionUUID)) {
                this.monitoredRegion = new Region("SdkBeacons", org.altbeacon.beacon.Identifier.parse(regionUUID), null, null);
            }
            if (this.monitoredRegion != null) {
                // Monitoring and ranging start in separate try blocks, so a failure in one still
                // lets the other begin.
                try {
                    this.beaconManager.startMonitoringBeaconsInRegion(monitoredRegion);
                } catch (RemoteException e) {
                    WelsavelSdk.getLogger().e("SdkBeacons", "Caught while trying to start monitoring beacons in this new region: " + e.getMessage(), e);
                }
                try {
                    this.beaconManager.startRangingBeaconsInRegion(monitoredRegion);
                } catch (RemoteException e) {
                    WelsavelSdk.getLogger().e("SdkBeacons", "Caught while trying to start ranging beacons in this new region: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * For each ranged beacon that maps to a stored device, it records the health status and fires
     * the device's campaign if the beacon is close enough and the campaign allows it. It then
     * reports the encounter and the health status, each throttled on its own.
     */
    void processRangedBeacons(Collection<Beacon> iBeacons, Region region) {
        if (dataStore == null || iBeacons == null || iBeacons.size() == 0) {
            return;
        }
        for (Beacon iBeacon : iBeacons) {
            Identifier id2 = iBeacon.getId2();
            Identifier beaconMajor = this.extractMajorId(id2);
            Identifier id3 = iBeacon.getId3();
            // Beacons with no stored device for this major and minor pair are skipped entirely.
            BeaconDevice match = dataStore.getBeaconDeviceByMajorMinor(beaconMajor.toInt(), id3.toInt());
            if (match != null) {
                // Get the health status packed into the ranged iBeacon's major id
                int healthStatus = BeaconDevice.unpackHealthStatus(id2.toInt());
                match.setHealthStatus(healthStatus);

                Campaign activeCampaign = null;
                // The distance is turned into a proximity bucket and checked against the device's
                // required proximity. Outside that proximity no campaign is looked up, but
                // encounter and health reporting below still run.
                if (match.isWithinProximity(BeaconProximity.getProximityFromDistance(iBeacon.getDistance()))) {
                    int campaignId = match.getCampaignID();
                    activeCampaign = this.dataStore.getCampaignById(campaignId);
                }

                // canSendForCampaign decides whether a campaign may fire again.
                // campaignWasReactedTo and the persist call record this firing, so the next check
                // sees it.
                if (activeCampaign != null && activeCampaign.canSendForCampaign()) {
                    sendBeaconReceivedBroadcast(match, activeCampaign);
                    sendCampaignTrackingEvent(match, activeCampaign, iBeacon);
                    activeCampaign.campaignWasReactedTo();
                    dataStore.updatePersistedBeacons();
                }

                trackDeviceEncounter(match, iBeacon);

                reportHealthStatus(match);
            }
        }
    }

    /**
     * Background listening needs three conditions: the app holds the permission, at least one
     * manifest receiver requires it, and those receivers declare both beacon actions and the
     * package-name category. If any condition is missing, the result is false.
     */
    boolean canListenInBackground() {
        boolean available = false;
        if (SdkUtils.checkPermission(context, permission)) {
            Set<String> receivers = SdkUtils.getReceiversForPermission(context, permission);
            if (receivers.size() > 0) {
                boolean hasReceivedBeaconAction = SdkUtils.checkActionForReceiver(context, receivers, "com.welsavel.sdk.beacons.action.RECEIVED_BEACON");
                boolean hasRangedBeaconsAction = SdkUtils.checkActionForReceiver(context, receivers, "com.welsavel.sdk.beacons.action.RANGED_BEACONS_IN_REGION");
                boolean checkCategory = SdkUtils.checkCategoryForReceiver(context, receivers, context.getPackageName());

                if (hasReceivedBeaconAction && hasRangedBeaconsAction && checkCategory) {
                    available = true;
                }
            }
        }
        return available;
    }

    void registerForegroundReceiver() {
        if (!this.receiverRegistered) {
            WelsavelSdk.getLogger().d("SdkBeacons", "Registering Foreground Beacon Receiver.....");
            IntentFilter intentFilter = new IntentFilter();
            // High priority lets this in-process receiver get the ordered broadcasts first. Its
            // abortBroadcast then keeps lower-priority receivers from also handling them.
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            // An intent without categories still matches a filter that has categories, so adding
            // the package category does not exclude the broadcasts sent by this class.
            intentFilter.addCategory(this.context.getPackageName());
            intentFilter.addAction("com.welsavel.sdk.beacons.action.RANGED_BEACONS_IN_REGION");
            intentFilter.addAction("com.welsavel.sdk.beacons.action.RECEIVED_BEACON");
            // Passing the permission means only senders holding it can deliver to this receiver.
            // With null, no sender permission is needed, and the token check inside the receiver
            // does the filtering.
            this.context.registerReceiver(
                    this.foregroundReceiver,
                    intentFilter,
                    this.permission,
                    null
            );
            this.receiverRegistered = true;
            WelsavelSdk.getLogger().d("SdkBeacons", "Foreground Beacon Receiver registered.");
        }
    }

    /**
     * Sends the whole ranged list and its region as one ordered broadcast. Each Beacon is wrapped
     * in ParcelableBeacon and the region in ParcelableBeaconRegion, so the SDK identifier types
     * survive parceling.
     */
    void broadcastRangedBeacons(Collection<Beacon> iBeacons, Region region) {
        Intent intent = new Intent("com.welsavel.sdk.beacons.action.RANGED_BEACONS_IN_REGION");
        intent.putExtra("beaconToken", receiverToken);

        if (iBeacons != null && iBeacons.size() > 0) {
            ArrayList<ParcelableBeacon> converted = new ArrayList<ParcelableBeacon>(iBeacons.size());
            for (Beacon beacon : iBeacons) {
                converted.add(
                        new ParcelableBeacon(beacon)
                );
            }
            intent.putParcelableArrayListExtra(
                    "beaconIbeacons",
                    converted
            );
        }

        if (region != null) {
            // The cast selects putExtra's Parcelable overload, so the receiver reads the region
            // back with getParcelable.
            intent.putExtra(
                    "beaconRegion",
                    (Parcelable) new ParcelableBeaconRegion(region)
            );
        }

        if (this.permission == null) {
            intent.setPackage(this.context.getPackageName());
        }

        this.context.sendOrderedBroadcast(intent, this.permission);
    }


    /**
     * Required by BeaconConsumer. The library binds its scanning service through the scanner's own
     * context.
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return this.context.bindService(intent, serviceConnection, i);
    }

    /**
     * Does nothing when the receiver is not registered, so stopBeaconScanning and enterBackground
     * can both call it in any order.
     */
    void unregisterForegroundReceiver() {
        if (this.receiverRegistered) {
            WelsavelSdk.getLogger().d("SdkBeacons", "Un-registering Foreground Beacon Receiver.....");
            this.context.unregisterReceiver(this.foregroundReceiver);
            this.receiverRegistered = false;
            WelsavelSdk.getLogger().d("SdkBeacons", "Foreground Beacon Receiver un-registered.");
        }
    }

    /**
     * The flag is always updated, but the receiver and scan mode are changed only while bound.
     * When unbound, onBeaconServiceConnect applies the recorded state later.
     */
    void enterBackground() {
        this.inBackground.set(false);
        if (this.beaconManager.isBound(this)) {
            this.unregisterForegroundReceiver();
            this.beaconManager.setBackgroundMode(true);
        }
    }

    /**
     * Counterpart of enterBackground. While bound, it registers the high-priority receiver so
     * in-app handling gets broadcasts first, and it takes the library out of background mode.
     */
    void enterForeground() {
        this.inBackground.set(true);
        if (this.beaconManager.isBound(this)) {
            this.registerForegroundReceiver();
            this.beaconManager.setBackgroundMode(false);
        }
    }

    /**
     * Monitoring and ranging are stopped in separate try blocks, so a failure in one still lets
     * the other stop. The region field is cleared only while bound, so an unbound scanner keeps
     * its last region.
     */
    void stopRegionMonitoring() {
        if (this.beaconManager.isBound(this)) {
            if (this.monitoredRegion != null) {
                try {
                    this.beaconManager.stopMonitoringBeaconsInRegion(this.monitoredRegion);
                } catch (RemoteException e) {
                    WelsavelSdk.getLogger().e("SdkBeacons", "Caught while trying to stop monitoring existing region: " + e.getMessage(), e);
                }
                try {
                    this.beaconManager.stopRangingBeaconsInRegion(this.monitoredRegion);
                } catch (RemoteException e) {
                    WelsavelSdk.getLogger().e("SdkBeacons", "Caught while trying to stop ranging existing region: " + e.getMessage(), e);
                }
            }
            this.monitoredRegion = null;
        }
    }

    public Context getApplicationContext() {
        return this.context.getApplicationContext();
    }

    /**
     * Scanning counts as active exactly while the library reports this consumer as bound.
     */
    public boolean isCurrentlyScanning() {
        return this.beaconManager.isBound(this);
    }

    /**
     * Called by the library once binding completes. Notifiers are attached and the stored region
     * is started only here, so startBeaconScanning alone does not begin ranging.
     */
    public void onBeaconServiceConnect() {
        if (!this.beaconManager.isBound(this)) {
            WelsavelSdk.getLogger().i("SdkBeacons",
                    "onBeaconServiceConnect() called, but we are not bound to our beacon scanning service.");
            this.beaconManager.addRangeNotifier(null);
            this.beaconManager.addMonitorNotifier(null);
        } else {
            // The flag is true after a resume, so the foreground receiver is registered only when
            // an activity was last resumed.
            if (this.inBackground.get()) {
                this.registerForegroundReceiver();
            }

            this.beaconManager.addRangeNotifier(this.rangeNotifier);
            this.beaconManager.addMonitorNotifier(this.monitorListener);


            // The region UUID comes from the data store at connect time, and updateScanningRegion
            // lets callers change it later.
            this.updateMonitoringRegion(this.dataStore.getRegionUuid());
            // Background mode is on when the flag is false, the same mapping that enterBackground
            // and enterForeground apply.
            this.beaconManager.setBackgroundMode(!this.inBackground.get());
        }
    }

    public void startBeaconScanning() {
        this.bindBeaconService();
    }

    public void stopBeaconScanning() {
        this.unbindBeaconService();
    }

    public void unbindService(ServiceConnection serviceConnection) {
        this.context.unbindService(serviceConnection);
    }

    /**
     * Public entry point with the same rule: it changes nothing unless the service is currently
     * bound.
     */
    public void updateScanningRegion(String regionUUID) {
        this.updateMonitoringRegion(regionUUID);
    }

    /**
     * Region subclass that also exposes its three identifiers as SDK identifier objects and
     * carries them through a Parcel, with null standing for a wildcard position.
     */
    static class ParcelableBeaconRegion extends Region implements SdkBeaconRegion {
        private List<SdkBeaconIdentifier> identifiers;

        public ParcelableBeaconRegion(Region region) {
            super(region.getUniqueId(), region.getId1(), region.getId2(), region.getId3());
            // mIdentifiers is Region's own identifier list, and its size only sets the starting
            // capacity. Three entries, nulls included, are always added below, so indexes 0 to 2
            // map to id1 to id3.
            this.identifiers = new ArrayList<SdkBeaconIdentifier>(mIdentifiers.size());

            addIdentifier(region.getId1());
            addIdentifier(region.getId2());
            addIdentifier(region.getId3());
        }

        void addIdentifier(Identifier identifier) {
            if (identifier != null) {
                this.identifiers.add(new BeaconIdentifier(identifier));
            } else {
                this.identifiers.add(null);
            }
        }

        /**
         * Reads the Region part through super first, then the count, then one string per
         * identifier, in the exact order writeToParcel writes them. A null string restores a null
         * wildcard.
         */
        protected ParcelableBeaconRegion(Parcel in) {
            super(in);
            int identifiersSize = in.readInt();

            this.identifiers = new ArrayList<SdkBeaconIdentifier>(identifiersSize);
            for (int i = 0; i < identifiersSize; i++) {
                String value = in.readString();
                if (value == null) {
                    this.identifiers.add(null);
                } else {
                    this.identifiers.add(BeaconIdentifier.parse(value));
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Equality needs the same class, equal Region state and equal identifier lists.
            // hashCode combines the same two parts, so equal regions hash alike.
            if (!super.equals(o)) return false;

            ParcelableBeaconRegion that = (ParcelableBeaconRegion) o;

            return identifiers != null ? identifiers.equals(that.identifiers) : that.identifiers == null;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (identifiers != null ? identifiers.hashCode() : 0);
            return result;
        }

        @Override
        public SdkBeaconIdentifier getSdkBeaconId1() {
            return this.getSdkBeaconIdentifier(0);
        }

        @Override
        public SdkBeaconIdentifier getSdkBeaconId2() {
            return this.getSdkBeaconIdentifier(1);
        }

        @Override
        public SdkBeaconIdentifier getSdkBeaconId3() {
            return this.getSdkBeaconIdentifier(2);
        }

        @Override
        public SdkBeaconIdentifier getSdkBeaconIdentifier(int i) {
            // An index past the end returns null, the same value a wildcard position holds.
            return this.identifiers.size() > i ? this.identifiers.get(i) : null;
        }

        /**
         * A region matches when each of its non-null identifiers equals the beacon's identifier at
         * the same index, and null positions match anything. Example: a region holding U, null,
         * null matches every beacon whose first identifier equals U.
         */
        @Override
        public boolean matchesSdkBeacon(SdkBeacon sdkBeacon) {
            for (int i = 0; i < this.identifiers.size(); i++) {
                if ((sdkBeacon.getSdkBeaconIdentifiers().size() <= i) && (this.identifiers.get(i) == null)) {
                    continue;
                }
                if (this.identifiers.get(i) == null) {
                    continue;
                }
                if (this.identifiers.get(i).equals(sdkBeacon.getSdkBeaconIdentifier(i))) {
                    continue;
                }
                return false;
            }
            return true;
        }

        /**
         * Writes each identifier as its string form, or null for a wildcard, after the Region
         * fields. The Parcel constructor reads them back in this order.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.identifiers.size());
            for(SdkBeaconIdentifier identifier : identifiers) {
                out.writeString(identifier != null ? identifier.toString() : null);
            }
        }

        /**
         * Creator required by Parcelable, so the receiving side can rebuild the region from the
         * broadcast extras.
         */
        public static final Creator<ParcelableBeaconRegion> CREATOR = new Creator<ParcelableBeaconRegion>() {
            public ParcelableBeaconRegion createFromParcel(Parcel in) {
                return new ParcelableBeaconRegion(in);
            }

            public ParcelableBeaconRegion[] newArray(int size) {
                return new ParcelableBeaconRegion[size];
            }
        };

    }

    /**
     * Wraps a library Identifier as an SDK identifier. Comparison, equality, hashing and every
     * conversion delegate to the wrapped value.
     */
    static class BeaconIdentifier implements SdkBeaconIdentifier, Comparable {
        final Identifier identifier;

        public BeaconIdentifier(Identifier identifier) {
            this.identifier = identifier;
        }

        /**
         * Accepts whatever Identifier.parse accepts. ParcelableBeacon relies on it to restore
         * identifiers from their toString form after parceling.
         */
        public static BeaconIdentifier parse(String stringValue) {
            Identifier identifier = Identifier.parse(stringValue);
            return new BeaconIdentifier(identifier);
        }

        /**
         * Orders identifiers first by byte length, with the longer one ranking higher, and then by
         * the first differing byte. Bytes compare as signed Java values, so 0x7F (127) ranks above
         * 0x80 (-128).
         */
        public int compareIdentifiers(@NonNull SdkBeaconIdentifier sdkBeaconId) {
            if (this.getByteCount() != sdkBeaconId.getByteCount()) {
                return this.getByteCount() >= sdkBeaconId.getByteCount() ? 1 : -1;
            } else {
                byte[] thisB = this.identifier.toByteArrayOfSpecifiedEndianness(false);
                // An SDK identifier of another class is turned into bytes by parsing its hex
                // string. The loop indexes both arrays by this identifier's length, which the
                // byte-count check above has made equal.
                byte[] thatB = sdkBeaconId instanceof BeaconIdentifier
                        ? ((BeaconIdentifier) sdkBeaconId).identifier.toByteArrayOfSpecifiedEndianness(false)
                        : Identifier.parse(sdkBeaconId.toHexString()).toByteArrayOfSpecifiedEndianness(false);
                for (int i = 0; i < thisB.length; i++) {
                    if (thisB[i] != thatB[i]) {
                        return thisB[i] >= thatB[i] ? 1 : -1;
                    }
                }
            }
            return 0;
        }

        @Override
        public int compareTo(@NonNull Object o) {
            return this.compareIdentifiers((SdkBeaconIdentifier) o);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BeaconIdentifier that = (BeaconIdentifier) o;

            return identifier != null ? identifier.equals(that.identifier) : that.identifier == null;

        }

        @Override
        public int getByteCount() {
            return this.identifier.getByteCount();
        }

        @Override
        public int hashCode() {
            return identifier != null ? identifier.hashCode() : 0;
        }

        @Override
        public String toHexString() {
            return this.identifier.toHexString();
        }

        @Override
        public int toInt() {
            return this.identifier.toInt();
        }

        @Override
        public String toString() {
            return this.identifier.toString();
        }

        @Override
        public String toUuidString() {
            return this.identifier.toUuidString();
        }

    }

    /**
     * Turns this scanner's ordered broadcasts back into SdkBeacons callbacks and stops each
     * accepted broadcast from going further.
     */
    static class BeaconActionReceiver extends BroadcastReceiver {

        private final SdkBeacons beacons;
        String token;

        public BeaconActionReceiver(SdkBeacons sdkBeacons) {
            this.beacons = sdkBeacons;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives an empty action, so the method returns without doing anything.
            String action = intent != null ? intent.getAction() : "";
            Bundle be = intent != null ? intent.getExtras() : null;
            if (!TextUtils.isEmpty(action)) {
                // A receiver without a token accepts every broadcast. A receiver with a token
                // ignores any broadcast whose token differs, without aborting it, so another
                // receiver may still handle it.
                if (token != null && !token.equals(intent.getStringExtra("beaconToken"))) {
                    return;
                }
                if ("com.welsavel.sdk.beacons.action.RANGED_BEACONS_IN_REGION".equals(action)) {
                    ArrayList beacons = be != null ? be.getParcelableArrayList("beaconIbeacons") : null;
                    SdkBeaconRegion region = be != null ? (SdkBeaconRegion) be.getParcelable("beaconRegion") : null;

                    // Range events reach SdkBeacons only when at least one beacon is present.
                    // Beacon events are forwarded even when the device or campaign extra is
                    // missing.
                    if (beacons != null && beacons.size() > 0) {
                        this.beacons.notifyRegionEvent(beacons, region);
                    }

                } else if ("com.welsavel.sdk.beacons.action.RECEIVED_BEACON".equals(action)) {
                    BeaconDevice beacon = be != null ? (BeaconDevice) be.getParcelable("beaconDevice") : null;
                    Campaign campaign = be != null ? (Campaign) be.getParcelable("beaconCampaign") : null;

                    this.beacons.notifyBeaconEvent(beacon, campaign);
                }
                // Runs after any non-empty action with a matching token, including unrecognised
                // actions, so lower-priority receivers never see a broadcast this one accepted.
                this.abortBroadcast();
            }
        }
    }

    /**
     * Beacon copy that also keeps its identifiers as SDK identifier objects and writes them into a
     * Parcel after the Beacon fields, so ranged results can travel inside a broadcast.
     */
    static class ParcelableBeacon extends Beacon implements SdkBeacon {
        private List<SdkBeaconIdentifier> identifiers;

        public ParcelableBeacon(Beacon beacon) {
            super(beacon);
            List<Identifier> ids = beacon.getIdentifiers();
            this.identifiers = new ArrayList<SdkBeaconIdentifier>(ids.size());

            for (Identifier id : ids) {
                this.identifiers.add(new BeaconIdentifier(id));
            }
        }

        protected ParcelableBeacon(Parcel in) {
            super(in);
            int identifiersSize = in.readInt();

            this.identifiers = new ArrayList<SdkBeaconIdentifier>(identifiersSize);
            for (int i = 0; i < identifiersSize; i++) {
                // Each string is parsed back with BeaconIdentifier.parse, in the order
                // writeToParcel wrote them.
                this.identifiers.add(BeaconIdentifier.parse(in.readString()));
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ParcelableBeacon that = (ParcelableBeacon) o;

            return identifiers != null ? identifiers.equals(that.identifiers) : that.identifiers == null;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (identifiers != null ? identifiers.hashCode() : 0);
            return result;
        }

        /**
         * These getters expect at least three identifiers, which the layout registered in the
         * constructor produces. List.get throws IndexOutOfBoundsException for any missing index.
         */
        @Override
        public SdkBeaconIdentifier getSdkBeaconId1() {
            return this.identifiers.get(0);
        }

        @Override
        public SdkBeaconIdentifier getSdkBeaconId2() {
            return this.identifiers.get(1);
        }

        @Override
        public SdkBeaconIdentifier getSdkBeaconId3() {
            return this.identifiers.get(2);
        }

        @Override
        public SdkBeaconIdentifier getSdkBeaconIdentifier(int i) {
            return this.identifiers.get(i);
        }

        @Override
        public List<SdkBeaconIdentifier> getSdkBeaconIdentifiers() {
            // Callers get a read-only view. They cannot change the beacon's identifiers through
            // it, but the view still reflects the underlying list.
            return Collections.unmodifiableList(identifiers);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.identifiers.size());
            for (SdkBeaconIdentifier identifier : identifiers) {
                out.writeString(identifier == null ? null : identifier.toString());
            }
        }

        /**
         * Creator required by Parcelable, used when BeaconActionReceiver reads the beacon list
         * back from the broadcast extras.
         */
        public static final Creator<ParcelableBeacon> CREATOR = new Creator<ParcelableBeacon>() {
            public ParcelableBeacon createFromParcel(Parcel in) {
                return new ParcelableBeacon(in);
            }

            public ParcelableBeacon[] newArray(int size) {
                return new ParcelableBeacon[size];
            }
        };
    }

    /**
     * Only logs monitoring events. Entering or leaving a region does not change scanning, which is
     * driven by the ranging callback.
     */
    static class BeaconMonitorListener implements MonitorNotifier {
        final SdkLogger logger;

        public BeaconMonitorListener(SdkLogger logger) {
            this.logger = logger;
        }

        @Override
        public void didEnterRegion(Region region) {
            logger.d("SdkBeacons", "monitor didEnterRegion: " + region);
        }

        @Override
        public void didExitRegion(Region region) {
            logger.d("SdkBeacons", "monitor didExitRegion: " + region);
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
            // The state is the library's inside or outside code, logged as the raw int.
            logger.d("SdkBeacons", "monitor didDetermineStateForRegion  state: " + state + "   region: " + region);
        }
    }

}
