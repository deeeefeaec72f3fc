// Stand-in for Urban Airship UAirship (the UA SDK is not served): takeOff makes the shared instance and reports it
// ready on the main looper; on first run a channel id is made and announced to AirshipReceivers.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushInbox;

import java.util.UUID;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static volatile UAirship sharedAirship;

    private final Application application;
    private final AirshipConfigOptions options;
    private final PushManager pushManager;
    private final UALocationManager locationManager = new UALocationManager();
    private final RichPushInbox inbox = new RichPushInbox();
    private final ChannelCapture channelCapture = new ChannelCapture();

    private UAirship(Application application, AirshipConfigOptions options) {
        this.application = application;
        this.options = options;
        SharedPreferences prefs = application.getSharedPreferences("com.urbanairship.preferences", Context.MODE_PRIVATE);
        this.pushManager = new PushManager(application, prefs);
    }

    /**
     * Each call makes and shares a new instance, while the UA SDK logs an error and ignores every
     * takeOff after the first.
     */
    public static void takeOff(Application application, AirshipConfigOptions options, final OnReadyCallback readyCallback) {
        final UAirship airship = new UAirship(application, options);
        sharedAirship = airship;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (readyCallback != null) {
                    readyCallback.onAirshipReady(airship);
                }
                airship.createChannel();
            }
        });
    }

    /**
     * Returns at once, since takeOff sets the instance before it posts the ready callback; the UA
     * SDK's shared() blocks until takeOff has finished.
     */
    public static UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sharedAirship;
    }

    private void createChannel() {
        if (pushManager.getChannelId() != null) {
            return;
        }
        String channelId = UUID.randomUUID().toString();
        pushManager.setChannelId(channelId);
        application.sendBroadcast(new Intent(AirshipReceiver.ACTION_CHANNEL_UPDATED)
                .setPackage(application.getPackageName())
                .putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, channelId)
                .putExtra(AirshipReceiver.EXTRA_CHANNEL_CREATE_REQUEST, true));
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return options;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public UALocationManager getLocationManager() {
        return locationManager;
    }

    public RichPushInbox getInbox() {
        return inbox;
    }

    public ChannelCapture getChannelCapture() {
        return channelCapture;
    }
}
