/*
 * After a device boot, recreates the recurring beacon fetch alarm (AlarmManager alarms do not
 * survive a reboot), but only when the beacon feature reports ready.
 */
package com.welsavel.sdk.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsavel.sdk.WelsavelSdk;

public class SdkBeaconsBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SdkBeacons beacons = SdkBeacons.tryGetInstance();
        if (BeaconBluetoothHelper.isFeatureReady(beacons)) {
            WelsavelSdk.getLogger().d("SdkBeaconsBootReceiver", "Resetting our recurring beacon fetch alarms after device boot.");
            FetchBeaconsScheduler.scheduleFetchAlarm(context);
        }
    }
}
