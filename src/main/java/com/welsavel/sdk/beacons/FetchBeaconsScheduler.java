/*
 * Manages a single repeating AlarmManager alarm, identified by request code 1100 and an explicit
 * intent to this receiver. scheduleFetchAlarm creates the alarm only when no matching
 * PendingIntent exists. cancelFetchAlarm removes both the alarm and that PendingIntent. Because
 * existence is detected through the PendingIntent itself, cancelling it is what lets a later
 * schedule call register a fresh alarm. Each time the alarm fires, onReceive checks feature
 * readiness, data staleness and connectivity before asking SdkBeacons to start a fetch.
 */
package com.welsavel.sdk.beacons;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.welsavel.sdk.WelsavelSdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class FetchBeaconsScheduler extends BroadcastReceiver {

    /**
     * Shared by every scheduling call, so each alarm gets its own independent jitter draw.
     */
    private final static Random jitterRandom = new Random();
    /**
     * Four hours is 14,400,000 ms, which still fits in an int after the cast in
     * scheduleFetchAlarm.
     */
    final static long maxJitterMillis = TimeUnit.HOURS.toMillis(4);

    static void cancelFetchAlarm(Context context) {
        Intent fabIntent = new Intent(context, FetchBeaconsScheduler.class);
        // The request code and intent must match scheduleFetchAlarm exactly, or the lookup will
        // not find the registered alarm.
        if (hasPendingIntent(context, 1100, fabIntent)) {

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent existingIntent = PendingIntent.getBroadcast(context, 1100, fabIntent, flags);

            WelsavelSdk.getLogger().d("FetchedBeaconsScheduler", "Current fetch Beacons PendingIntent exists: " + existingIntent.toString());

            // Cancelling only the alarm would leave the PendingIntent alive, and hasPendingIntent
            // would keep returning true, so scheduleFetchAlarm would never re-arm.
            alarmManager.cancel(existingIntent);
            existingIntent.cancel();
            WelsavelSdk.getLogger().d("FetchedBeaconsScheduler", "Cancelled current fetch Beacons alarm.");
        }
    }

    /**
     * With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent, so this
     * is a lookup without side effects. Matching uses the request code plus intent equality
     * (action, data, component), not extras.
     */
    static boolean hasPendingIntent(Context context, int pendingCode, Intent intent) {
        return PendingIntent.getBroadcast(context, pendingCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SdkBeacons sdkBeacons = SdkBeacons.tryGetInstance();
        if (sdkBeacons != null) {
            boolean canUseFeature = BeaconBluetoothHelper.isFeatureReady(sdkBeacons);
            WelsavelSdk.getLogger().d("FetchedBeaconsScheduler", "Feature ready to go? " + (canUseFeature ? "Yes" : "No"));

            boolean beaconDataStale = sdkBeacons.isBeaconDataStale();
            WelsavelSdk.getLogger().d("FetchedBeaconsScheduler", "Is beacon data fresh? " + (!beaconDataStale ? "Yes" : "No"));

            // Without network connectivity there's no point in attempting to
            // fetch the beacons.
            final boolean hasConnectivity = sdkBeacons.readyToSendFetchBeaconsRequestImpl(null);
            WelsavelSdk.getLogger().d("FetchedBeaconsScheduler", "Do we have network connectivity? " + (!hasConnectivity ? "No" : "Yes"));

            // A fetch starts only when all three checks pass; otherwise the alarm simply waits for
            // its next firing.
            if (canUseFeature && beaconDataStale && hasConnectivity) {
                WelsavelSdk.getLogger().d("FetchedBeaconsScheduler", "Beacon data is too old, time to re-fetch it again.");
                sdkBeacons.startFetchService();
            } else {
                // The reason reports the first failing check in order. For example, when the
                // feature is ready but the data is fresh, the "still fresh" message is logged even
                // if there is also no connectivity.
                String reason;
                if (!canUseFeature) {
                    reason = "Skipping this pass since the device either does not support BLE or the SDK module has not been used at least once.";
                } else if (!beaconDataStale) {
                    reason = "Beacon data still fresh, waiting until the next interval.";
                } else {
                    reason = "Skipping this pass due to lack of network connectivity.";
                }

                WelsavelSdk.getLogger().d("FetchedBeaconsScheduler", reason);
            }
        }
    }

    static void scheduleFetchAlarm(Context context) {
        final Intent fetchBeaconsInterval = new Intent(context, FetchBeaconsScheduler.class);
        // Returns early so that repeated calls, such as after boot, after a network change or
        // after each fetch, leave an existing alarm and its start time untouched.
        if (hasPendingIntent(context, 1100, fetchBeaconsInterval)) return;

        SdkBeacons sdkBeacons = SdkBeacons.tryGetInstance();
        if (sdkBeacons != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1100, fetchBeaconsInterval, flags);

            // With the default of 1440 minutes this gives 86,400,000 ms between firings.
            long refreshInterval = TimeUnit.MINUTES.toMillis(sdkBeacons.config.getBeaconRefreshRateInMinutes());
            long firstAlarm = SystemClock.elapsedRealtime() + refreshInterval;

            // Random delay so that devices don't all fetch at the same moment.
            int jitterMillis = (int) (jitterRandom.nextFloat() * maxJitterMillis);
            WelsavelSdk.getLogger().d("FetchedBeaconsScheduler", "Adding " + jitterMillis + "ms of jitter to start time.");
            long adjustedRefreshInterval = refreshInterval + jitterMillis;
            // Wall-clock time is computed only for the log message. It approximates the
            // elapsed-realtime trigger and does not affect the alarm.
            Calendar sysTime = Calendar.getInstance();
            sysTime.setTimeInMillis(sysTime.getTimeInMillis() + adjustedRefreshInterval);
            String readableStartTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(sysTime.getTime());

            // Jitter shifts only the first trigger; later firings repeat every refreshInterval.
            // ELAPSED_REALTIME does not wake the device, and the inexact mode lets the system
            // batch the alarm.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstAlarm + jitterMillis, refreshInterval, pendingIntent);
            WelsavelSdk.getLogger().d("FetchedBeaconsScheduler", "Setting new fetch Beacons inexact recurring alarm. Start time:  " + readableStartTime +
                    ", interval: " + TimeUnit.MILLISECONDS.toMinutes(refreshInterval) + " minutes" + ", PendingIntent to launch: " + pendingIntent.toString());
        }
    }
}
