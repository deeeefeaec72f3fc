/*
 * Base IntentService that unpacks the two beacon broadcast actions from intents started through
 * startWakefulIntent and passes their extras to the subclass receiveEvent overloads. Any exception
 * is logged rather than rethrown. The wakeful lock is released in a finally block for every
 * non-null intent, so an intent that fails partway still releases it.
 */
package com.welsavel.sdk.beacons;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.beacons.model.SdkBeacon;
import com.welsavel.sdk.beacons.model.SdkBeaconRegion;
import com.welsavel.sdk.beacons.requests.BeaconDevice;
import com.welsavel.sdk.beacons.requests.Campaign;

import java.util.ArrayList;
import java.util.Collection;

public abstract class SdkBeaconsEventBaseIntentService extends IntentService {

    public SdkBeaconsEventBaseIntentService() {
        super("SdkBeaconsEventBaseIntentService");
    }

    /**
     * Points the intent at the given service class, then starts it while holding a wake lock.
     * onHandleIntent releases that lock when it is done.
     */
    static void startWakefulIntent(Context context, Intent intent, String className) {
        intent.setClassName(context, className);
        WakefulBroadcastReceiver.startWakefulService(context, intent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                final String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {

                    // Ranged events are dropped when the beacon list is null or empty; the region
                    // may still be null when dispatched.
                    if ("com.welsavel.sdk.beacons.action.RANGED_BEACONS_IN_REGION".equals(action)) {
                        final ArrayList<SdkBeacon> beaconDevices = intent.getParcelableArrayListExtra("beaconIbeacons");
                        final SdkBeaconRegion beaconRegion = intent.getParcelableExtra("beaconRegion");
                        if (beaconDevices != null && beaconDevices.size() > 0) {
                            receiveEvent(beaconDevices, beaconRegion);
                        }
                    } else if ("com.welsavel.sdk.beacons.action.RECEIVED_BEACON".equals(action)) {
                        // Unlike the ranged case, this dispatches even when either extra is
                        // missing, which the @Nullable parameters allow.
                        final BeaconDevice beaconDevice = intent.getParcelableExtra("beaconDevice");
                        final Campaign beaconCampaign = intent.getParcelableExtra("beaconCampaign");
                        receiveEvent(beaconDevice, beaconCampaign);
                    }

                }
            }
        } catch (Exception e) {
            WelsavelSdk.getLogger().w("SdkBeaconsEventBaseIntentService", "Caught in onHandleIntent(): " + e.getMessage(), e);
        } finally {
            if (intent != null) WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Called on the IntentService worker thread, once per received-beacon intent.
     */
    protected abstract void receiveEvent(@Nullable BeaconDevice beaconDevice, @Nullable Campaign beaconCampaign);

    /**
     * Called on the worker thread only with a non-empty beacon list.
     */
    protected abstract void receiveEvent(@Nullable Collection<SdkBeacon> beaconDevices, @Nullable SdkBeaconRegion beaconInRegion);
}
