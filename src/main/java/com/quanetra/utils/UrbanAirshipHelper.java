/*
 * Configures and controls the Urban Airship push SDK. initPush builds the SDK config from string
 * resources holding development and production credentials, then calls UAirship.takeOff. Its ready
 * callback sets the notification factory, enables push, applies location request options and turns
 * on channel capture. The other methods reach the SDK through UAirship.shared(), so they depend on
 * takeOff having been called. They toggle location updates and edit the device's tag set.
 */
package com.quanetra.utils;

import com.quanetra.ChevronApplication;
import com.quanetra.R;
import com.quanetra.uas.UASNotificationBuilder;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.location.LocationRequestOptions;
import com.urbanairship.location.UALocationManager;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class UrbanAirshipHelper {

    /**
     * Read only inside initPush, so changing it matters only before that call. True selects the
     * production key, secret and sender id; false selects the development ones.
     */
    public static boolean USE_PRODUCTION_CREDENTIALS_IN_UA = true;

    public static void initPush(final ChevronApplication app) {
        long timeBefore  = System.currentTimeMillis();
        Log.d("============================== UA Configuration started " + timeBefore);

        AirshipConfigOptions.Builder builder = new AirshipConfigOptions.Builder();
        builder.setDevelopmentFcmSenderId(app.getString(R.string.gcm_sender_id_debug));
        builder.setDevelopmentAppKey(app.getString(R.string.uas_development_app_key));
        builder.setDevelopmentAppSecret(app.getString(R.string.uas_development_app_secret));
        builder.setProductionFcmSenderId(app.getString(R.string.gcm_sender_id_production));
        builder.setProductionAppKey(app.getString(R.string.uas_production_app_key));
        builder.setProductionAppSecret(app.getString(R.string.uas_production_app_secret));
        builder.setInProduction(USE_PRODUCTION_CREDENTIALS_IN_UA); // Change to false to force-test the device on development key.
        builder.setDevelopmentLogLevel(android.util.Log.VERBOSE);
        builder.setAnalyticsEnabled(true);
        // 900 seconds, that is 15 minutes between background reports.
        builder.setBackgroundReportingIntervalMS(TimeUnit.SECONDS.toMillis(900L));
        builder.setChannelCaptureEnabled(true);

        final AirshipConfigOptions config = builder.build();

        // Sets a minimum update interval of 5 minutes and a minimum distance of 500, in the SDK's
        // units. These options are applied only once the SDK reports ready.
        final LocationRequestOptions locationOptions = new LocationRequestOptions.Builder()
                .setPriority(2)
                .setMinDistance(500)
                .setMinTime(5, TimeUnit.MINUTES)
                .create();

        // The callback runs when the SDK is ready, which need not be before takeOff returns. The
        // time logged below therefore covers the setup up to this call, not the callback.
        UAirship.takeOff(app, config, new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {
                airship.getPushManager().setNotificationFactory(new UASNotificationBuilder(app));
                airship.getPushManager().setPushEnabled(true);
                airship.getPushManager().setUserNotificationsEnabled(true);
                airship.getLocationManager().setLocationRequestOptions(locationOptions);
                airship.getChannelCapture().enable(60, TimeUnit.SECONDS);
            }
        });

        long timeAfter = System.currentTimeMillis();
        Log.d("============================== UA Configuration started " + timeAfter + " time = "  + (timeAfter - timeBefore));
    }

    public static void enableLocationTracking(boolean withBackgroundEnabled) {
        UALocationManager locationManager = UAirship.shared().getLocationManager();

        locationManager.setLocationUpdatesEnabled(true);
        // Location updates are always switched on; the flag only decides whether they may continue
        // in the background.
        if (withBackgroundEnabled) {
            locationManager.setBackgroundLocationAllowed(true);
        } else  {
            locationManager.setBackgroundLocationAllowed(false);
        }
    }

    public static void disableLocationTracking() {
        UALocationManager locationManager = UAirship.shared().getLocationManager();
        // Leaves the background setting as the last enableLocationTracking call left it.
        locationManager.setLocationUpdatesEnabled(false);
    }

    public static void addTag(final String tag) {
        // Reads the current tag set and adds the tag only when it is absent, then writes the whole
        // set back. A tag that is already present causes no setTags call.
        Set<String> tags = UAirship.shared().getPushManager().getTags();
        if (!tags.contains(tag)) {
            tags.add(tag);
            UAirship.shared().getPushManager().setTags(tags);
        }
    }

    public static void removeTag(String tag) {
        // Goes through the SDK's tag editor, which applies just this one removal rather than
        // replacing the whole set.
        UAirship.shared().getPushManager().editTags().removeTag(tag).apply();
    }

}
