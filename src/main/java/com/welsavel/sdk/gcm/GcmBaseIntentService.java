package com.welsavel.sdk.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.GsonParserUtils;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.SdkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Handles GCM intents delivered through WakefulBroadcastReceiver. Every intent releases its wake
 * lock in onHandleIntent's finally, whatever path it takes.
 */
public abstract class GcmBaseIntentService extends IntentService {

    /**
     * Maintains a map of the last time we sent a notification sent for a particular 'title' / 'message'.
     */
    static Map<NotificationKey, Long> lastSentTimes = new HashMap<NotificationKey, Long>();
    /**
     * Default threshold in milliseconds to wait between notifications with the same title / message
     */
    final static long defaultMaxTimeInterval = TimeUnit.MINUTES.toMillis(5);
    /**
     * Our instance of the Google Cloud Messaging Interface
     */
    GoogleCloudMessaging gcm;
    /**
     * A strategy for dynamically creating and configuring Intents based on the incoming push.
     * Notifications are only shown when this is not null and allows displaying notifications.
     */
    GcmIntentFactory intentFactory;
    /**
     * Minimum amount of time to wait before showing two notifications with the same title and message.
     */
    long maxNotificationTimeInterval = defaultMaxTimeInterval;
    /**
     * Off by default. maxNotificationTimeInterval only matters when this is true.
     */
    boolean avoidDuplicateNotifications = false;

    public GcmBaseIntentService(String name) {
        super(name);
    }

    /**
     * Sets the target class so the wakeful start runs the named service. That service must call
     * completeWakefulIntent, which onHandleIntent does.
     */
    static void startWakefulIntentService(Context context, Intent intent, String serviceClassName) {
        intent.setClassName(context, serviceClassName);
        android.support.v4.content.WakefulBroadcastReceiver.startWakefulService(context, intent);
    }

    protected String getApplicationLabel() {
        return getString(getApplicationInfo().labelRes);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //
        // Create GCM Client
        gcm = GoogleCloudMessaging.getInstance(this);
        // Created once per service instance. May be null, in which case no notification is shown.
        intentFactory = createGcmIntentFactory();
    }

    /**
     * Factory for creating {@linkplain GcmIntentFactory} Intents.
     *
     * @return not null
     */
    protected abstract GcmIntentFactory createGcmIntentFactory();

    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // Send-error and deleted messages are only logged. Every other type is treated as a
            // message.
            String messageType = gcm.getMessageType(intent);
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                logIntent("onError", intent);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                logIntent("onDeleted", intent);
            } else {
                logIntent("onMessage", intent);
                // The payload is a JSON string under the "extras" extra. Gson returns null for a
                // missing string. Null extras throw here and are caught below.
                JsonObject payload = new Gson().fromJson(extras.getString("extras"), JsonObject.class);
                if (payload != null) {
                    WelsavelSdk.getLogger().d("GcmBaseIntentService", "Incoming JSON from GCM Message: " + payload.toString());
                }
                int contentAvailableValue = JsonTool.getIntOrZero(payload, "content-available");
                // Only exactly 1 counts as a background push. Any other value goes to the
                // notification path.
                boolean isContentAvailable = contentAvailableValue == 1;
                if (isContentAvailable) {
                    processBackgroundPush(payload);
                } else {
                    processNotification(payload, extras);
                }
            }
        } catch (Exception e) {
            // Catches everything so a bad message is logged instead of escaping. The finally still
            // releases the wake lock.
            WelsavelSdk.getLogger().e("GcmBaseIntentService", "Caught while trying to handle incoming GCM Message:" + e.getMessage(), e);
        } finally {
            android.support.v4.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Stores the pushed content in the registrar's cache without showing anything.
     */
    protected void processBackgroundPush(@NonNull JsonObject payload) {
        //
        // Inside of the payload, we should have 4 important fields:
        String cacheKey = JsonTool.getStringOrNull(payload, "content-key");
        JsonObject cacheBody = JsonTool.getJsonObject(payload, "content-body");
        String clientTypeId = JsonTool.getStringOrNull(payload, "clienttype_id");
        Long cacheExpiration = processPushTimestamp(JsonTool.getStringOrNull(payload, "cache_until"));
        GcmRegistrar registrar = WelsavelSdk.getSdkFeature(GcmRegistrar.class);
        if (registrar == null) {
            // Thrown on purpose so the content isn't silently dropped. onHandleIntent catches and
            // logs it.
            throw new NullPointerException("GcmRegistrar feature is not registered with the SDK!");
        }
        try {
            // A null or non-numeric clienttype_id throws NumberFormatException, so the content is
            // stored without a client type.
            int clientType = Integer.valueOf(clientTypeId);
            registrar.pushCacheController.put(cacheKey, cacheBody, clientType, cacheExpiration);
        } catch (NumberFormatException e) {
            registrar.pushCacheController.put(cacheKey, cacheBody, cacheExpiration);
        }
    }

    protected void processNotification(@NonNull JsonObject payload, @NonNull Bundle bundle) {
        // Display notification using json content
        //common fields:
        String title = GsonParserUtils.getAsString(payload, "title", getApplicationLabel());
        String message = bundle.getString("message");

        // Check for duplicate titles / messages
        if (avoidDuplicateNotifications && isDuplicateNotification(title, message)) {
            return;
        }

        // Adjust message for newlines
        if (!SdkUtils.isNullOrEmpty(message)) {
            // Turns the two-character sequence backslash-n into a real newline.
            message = message.replace("\\n", "\n");
        }

        //optional fields:
        String screenType = GsonParserUtils.getAsString(payload, "st");
        String screenValue = GsonParserUtils.getAsString(payload, "sv");


        if (intentFactory != null && intentFactory.canDisplayNotifications()) {
            intentFactory.handlePushNotification(screenType, screenValue, title, message, payload);
        }
    }

    //
    //
    // Duplicates Push Notification Handling
    //
    //
    final static class NotificationKey {
        /**
         * Equal title and message give equal keys. Different splits share a hash but are not
         * equal, e.g. ("ab","c") and ("a","bc") both hash "abc".
         */
        final String title;
        final String message;

        public NotificationKey(String title, String message) {
            this.title = title;
            this.message = message;
        }

        @Override
        public boolean equals(Object obj) {
            // Must be a NotificationKey and have the same attributes
            if (obj == null || !(obj instanceof NotificationKey)) return false;
            if (obj == this) return true;
            NotificationKey kv = (NotificationKey) obj;
            return TextUtils.equals(title, kv.title) && TextUtils.equals(message, kv.message);
        }

        @Override
        public int hashCode() {
            return (title + message).hashCode();
        }
    }

    /**
     * Checks whether this notification should be shown or not, based on whether it's a possible duplicate.
     * Updates the internal cache of notifications.
     *
     * @param title   Notification title
     * @param message Notification message
     * @return True if this notification might be a duplicate/duplicated recently, False otherwise
     */
    boolean isDuplicateNotification(String title, String message) {
        // Every call records the current time, duplicates included. With the default 5-minute
        // window, a message repeated every 4 minutes stays suppressed for as long as it keeps
        // arriving.
        NotificationKey key = new NotificationKey(title, message);
        Long lastTime = lastSentTimes.get(key);
        final Date now = new Date();
        long currentTime = now.getTime();
        lastSentTimes.put(key, currentTime);
        // Strictly less than: two arrivals exactly one interval apart are not duplicates.
        return (lastTime != null && (currentTime - lastTime) < maxNotificationTimeInterval);
    }

    /**
     * Parses a push expiration / cache timestamp, expressed as a GMT datetime encoded like:
     * <p/>
     * yyyy-MM-dd'T'HH:mm:ss'Z'
     *
     * @return the time in milliseconds, or null if it could not be parsed
     */
    protected Long processPushTimestamp(String pushExpiration) {
        // 'Z' is matched as a literal character, so the GMT zone has to be set explicitly.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getTimeZone("gmt"));
        if (pushExpiration == null) {
            return null;
        }

        try {
            Date pushDate = dateFormatter.parse(pushExpiration);
            return pushDate.getTime();
        } catch (ParseException e) {
            //
            // Couldn't parse date, can't save expiration...
            return null;
        }
    }

    protected void setAvoidDuplicateNotifications(boolean avoidDuplicateNotifications) {
        this.avoidDuplicateNotifications = avoidDuplicateNotifications;
    }

    /**
     * Milliseconds. The default is 5 minutes, i.e. 300000.
     */
    protected void setMaxNotificationTimeInterval(long maxTime) {
        this.maxNotificationTimeInterval = maxTime;
    }


    //
    //
    // Debug Incoming Intents
    //
    //
    private void logIntent(String source, @Nullable Intent intent) {
        // Logs the action, categories and every extra, one line each, for debugging.
        if (intent != null) {
            String action = intent.getAction();
            if (!SdkUtils.isNullOrEmpty(action))
                WelsavelSdk.getLogger().d("GcmBaseIntentService", String.format("%s Intent Action: %s", source, action));
            Set<String> categories = intent.getCategories();
            if (categories != null && categories.size() > 0)
                WelsavelSdk.getLogger().d("GcmBaseIntentService", String.format("%s Intent Categories: %s", source, TextUtils.join("\n", categories)));
            Bundle extras = intent.getExtras();
            if (extras != null && extras.size() > 0) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    WelsavelSdk.getLogger().d("GcmBaseIntentService", String.format("%s: %s=%s", source, key, value));
                }
            }
        }
    }
}
