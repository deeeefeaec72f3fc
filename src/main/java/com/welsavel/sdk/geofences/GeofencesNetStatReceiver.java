/*
 * enableReceiver and disableReceiver switch this receiver on and off at runtime through
 * PackageManager; GeofenceScheduler enables it when a firing finds the device offline.
 */
package com.welsavel.sdk.geofences;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.SdkUtils;

/**
 * Enabled while a geofence fetch waits for connectivity. Once online again it turns itself off,
 * sets the fetch alarm, lets the manager leave CONNECTION_ERROR and fetches stale data.
 */
public class GeofencesNetStatReceiver extends BroadcastReceiver {

    static void enableReceiver(Context context) {
        if (context == null) return;
        // DONT_KILL_APP changes the component state without stopping the app's process.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, GeofencesNetStatReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    static void disableReceiver(Context context) {
        if (context == null) return;
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, GeofencesNetStatReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While the device is still offline, the receiver stays enabled so the next connectivity
        // broadcast is handled.
        if (!SdkUtils.isOnline(context)) {
            return;
        }
        // The receiver is disabled before the manager is checked, so it turns off even when the
        // manager is not ready.
        disableReceiver(context);
        GeofenceManager manager = GeofenceManager.findInstance();
        if (manager != null && manager.dataProvider != null && manager.didRunOnce()) {
            WelsavelSdk.getLogger().d("GeofencesNetStatReceiver", "Connected again; rescheduling and refreshing Geofence data.");
            GeofenceScheduler.setFetchGeofencesAlarm(context);
            manager.recheckPermissions();
            // The isFetchingGeofences check keeps a second fetch from starting while one is
            // already running.
            if (manager.isGeofenceDataStale() && !FetchGeofencesService.isFetchingGeofences()) {
                FetchGeofencesService.startFetch(context.getApplicationContext());
            }
        }
    }
}
