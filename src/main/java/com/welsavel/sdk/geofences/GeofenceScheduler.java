/*
 * Keeps one repeating inexact alarm that broadcasts back to this receiver. Each firing checks the
 * geofence data: if it is stale and the device is online, a fetch starts; if the device is
 * offline, the network-state receiver is enabled so the work is retried later.
 * setFetchGeofencesAlarm cancels any earlier alarm first, so calling it again replaces the
 * schedule with the current refresh period instead of adding a second one. Setting and cancelling
 * find the same alarm because both build the PendingIntent from this class and REQUEST_CODE.
 */
package com.welsavel.sdk.geofences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.concurrent.TimeUnit;

/**
 * Repeating alarm (every geofence refresh period) that refetches stale geofence data.
 */
public class GeofenceScheduler extends BroadcastReceiver {

    private static final String TAG = "GeofenceScheduler";
    private static final int REQUEST_CODE = 1200;

    /**
     * The same component and request code give a matching PendingIntent, which is how the
     * FLAG_NO_CREATE lookup in cancelFetchGeofencesAlarm finds the one set here; FLAG_IMMUTABLE is
     * always added to the caller's flags.
     */
    private static PendingIntent getPendingIntent(Context context, int flags) {
        Intent intent = new Intent(context, GeofenceScheduler.class);
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    static void setFetchGeofencesAlarm(Context context) {
        GeofenceManager manager = GeofenceManager.findInstance();
        if (context == null || manager == null || manager.dataProvider == null) {
            return;
        }
        // The cancel runs before the interval check, so a refresh period of zero or less leaves no
        // alarm at all.
        cancelFetchGeofencesAlarm(context);
        // Example: a period of 86400 seconds gives 86,400,000 ms; the first firing is one interval
        // from now, and the log shows 1440 minutes.
        long interval = TimeUnit.SECONDS.toMillis(manager.getGeofenceRefreshPeriod());
        if (interval <= 0) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so a firing that falls during sleep is
        // delivered when the device next wakes.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                interval, getPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
        WelsavelSdk.getLogger().d(TAG, "Fetch Geofences alarm set, every %d minutes.", TimeUnit.MILLISECONDS.toMinutes(interval));
    }

    static void cancelFetchGeofencesAlarm(Context context) {
        if (context == null) {
            return;
        }
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, and then nothing is
        // cancelled.
        PendingIntent existing = getPendingIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (existing != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(existing);
            // The PendingIntent itself is also cancelled, so a later FLAG_NO_CREATE lookup returns
            // null until the alarm is set again.
            existing.cancel();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceManager manager = GeofenceManager.findInstance();
        // Alarms are ignored until the manager exists, has a data provider and has run once.
        if (manager == null || manager.dataProvider == null || !manager.didRunOnce()) {
            return;
        }
        if (manager.isGeofenceDataStale() && SdkUtils.isOnline(context)) {
            WelsavelSdk.getLogger().d(TAG, "Geofence data is stale, fetching it again.");
            FetchGeofencesService.startFetch(context.getApplicationContext());
        } else if (!SdkUtils.isOnline(context)) {
            GeofencesNetStatReceiver.enableReceiver(context);
        }
    }
}
