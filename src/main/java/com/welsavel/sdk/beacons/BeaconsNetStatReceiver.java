/*
 * Runs as a receiver that is switched on and off at runtime through PackageManager rather than
 * only through the manifest. When it fires and the device is online, it switches itself back to
 * the manifest state. If a beacon instance exists and the feature is ready, it then makes sure the
 * recurring fetch alarm exists and starts a fetch right away.
 */
package com.welsavel.sdk.beacons;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.SdkUtils;

public class BeaconsNetStatReceiver extends BroadcastReceiver {

    /**
     * Marks the component enabled so the system starts delivering its broadcasts; DONT_KILL_APP
     * keeps the app process alive while the setting changes. A null context is ignored.
     */
    static void enableNetStatReceiver(Context context) {
        if (context == null) return;

        PackageManager pm = context.getPackageManager();
        ComponentName receiverComponent = new ComponentName(context, BeaconsNetStatReceiver.class);
        pm.setComponentEnabledSetting(receiverComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * A null context is ignored, so the component keeps whatever state it had.
     */
    static void disableNetStatReceiver(Context context) {
        if (context == null) return;

        PackageManager pm = context.getPackageManager();
        ComponentName receiverComponent = new ComponentName(context, BeaconsNetStatReceiver.class);
        // Falls back to the state declared in the manifest.
        pm.setComponentEnabledSetting(receiverComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        boolean online = SdkUtils.isOnline(context);

        // When still offline nothing happens and the receiver stays enabled, so it will run again
        // on the next broadcast.
        if (online) {
            // We're connected again, so the network status receiver is no longer needed.
            disableNetStatReceiver(context);

            SdkBeacons sdkBeacons = SdkBeacons.tryGetInstance();
            boolean canUseFeature = BeaconBluetoothHelper.isFeatureReady(sdkBeacons);
            // Both the instance and the readiness check must pass. scheduleFetchAlarm returns
            // early when its PendingIntent already exists, so calling it here does not reset an
            // alarm that is still registered.
            if (sdkBeacons != null && canUseFeature) {

                // Schedule alarm
                FetchBeaconsScheduler.scheduleFetchAlarm(context);

                // Refresh the beacons just in case
                WelsavelSdk.getLogger().d("BeaconsNetStatReceiver", "Disabling our Network Status receiver since we're connected again. Also, attempting to re-fetch beacons in the background.");
                sdkBeacons.startFetchService();
            }
        }
    }
}
