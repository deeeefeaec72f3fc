package com.welsavel.sdk.geofences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsavel.sdk.WelsavelSdk;

/**
 * A reboot clears alarms: sets the geofence fetch alarm again once the feature has run.
 */
public class GeofencesBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceManager manager = GeofenceManager.findInstance();
        if (manager != null && manager.dataProvider != null && manager.didRunOnce()) {
            WelsavelSdk.getLogger().d("GeofencesBootReceiver", "Resetting the Geofence fetch alarm after device boot.");
            GeofenceScheduler.setFetchGeofencesAlarm(context);
        }
    }
}
