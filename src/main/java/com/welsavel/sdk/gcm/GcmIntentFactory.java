package com.welsavel.sdk.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.metrics.model.TrackingEvent;
import com.welsavel.sdk.utility.GsonParserUtils;
import com.welsavel.sdk.utility.SdkUtils;

/**
 * Turns an incoming push into a shown notification. Subclasses decide whether notifications may be
 * shown, which Intent a tap opens, and how it is wrapped.
 */
public abstract class GcmIntentFactory {
    @NonNull
    Context context;
    @NonNull
    NotificationManager notificationManager;

    public GcmIntentFactory(@NonNull Context context) {
        // Keeps only the application context, so the factory holds no reference to the caller's
        // service or activity.
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static final String PN_TRACKING_TITLE = "Push Notification";
    public static final String EXTRA_PN_SCRIPT_TYPE = "script_type";
    public static final String EXTRA_PN_SCRIPT_VALUE = "script_value";
    public static final String EXTRA_PN_TITLE = "extra_pn_title";
    public static final String EXTRA_PN_MESSAGE_ID = "extra_pn_message_id";
    public static final String TRACKING_TYPE_SECTION = "section";
    public static final String TRACKING_TYPE_NAME = "type";
    public static final String SECTION_NAMES = "sectionNames";
    public static final String ID_KEY = "id";


    /**
     * Returns the application {@linkplain Context} of the one provided in the constructor.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Creates a custom notification view. Return null to use only the standard notification text.
     */
    protected abstract RemoteViews createNotificationView(String screenType, String screenValue, String title, String message);

    /**
     * Whether / When we should actually build an pendingIntent for an incoming notification.
     */
    public abstract boolean canDisplayNotifications();

    /**
     * Convert the given screenType and screenValue to an Intent.
     *
     * @param screenType  The notification's screen_type
     * @param screenValue The notification's screen_value
     */
    public abstract Intent createIntent(String screenType, String screenValue, String title, String message, JsonObject payload);

    /**
     * Wraps the given notification Intent into the PendingIntent used when the notification is clicked.
     */
    public abstract PendingIntent getNotificationPendingIntent(@NonNull Intent pnIntent, int requestCode, String screenType, String screenValue);

    /**
     * Call this immediately after calling {@link #createIntent(String, String, String, String, JsonObject)}.
     */
    public int getNotificationRequestCode(String screenType, String screenValue) {
        // Ignores screen type and value by default. The result is also used as the notification
        // id.
        return getUniqueRequestCode();
    }

    protected String getTickerText(String title, String message) {
        return title + " - " + message;
    }

    /**
     * Creates a tracking event for the opening of a push notification, from the extras of the given intent.
     */
    @Nullable
    static public TrackingEvent.Builder createNotificationOpenEvent(Intent intent) {
        // A missing message id reads as 0, which counts as missing, so this returns null.
        if (intent == null) return null;
        return createNotificationOpenEvent(
                intent.getStringExtra(EXTRA_PN_TITLE),
                intent.getStringExtra(EXTRA_PN_SCRIPT_TYPE),
                intent.getStringExtra(EXTRA_PN_SCRIPT_VALUE),
                intent.getLongExtra(EXTRA_PN_MESSAGE_ID, 0l));
    }

    @Nullable
    static public TrackingEvent.Builder createNotificationOpenEvent(String title, String screenType, String screenValue, Long messageId) {
        boolean isTitleMissing = SdkUtils.isNullOrEmpty(title);
        boolean isNotValid = !isValidScriptTypeAndValue(screenType, screenValue);
        // All three must be present, otherwise no event is built.
        boolean isMessageIdMissing = messageId == null || messageId == 0;
        //
        // Make sure our pending intent has a section and value - don't want "null" sections in our PN metrics
        if (!isTitleMissing && !isNotValid && !isMessageIdMissing) {
            //
            // Track the opening of this notification
            String id = Long.toString(messageId);
            return new TrackingEvent.Builder()
                    .addEventField(TRACKING_TYPE_NAME, TRACKING_TYPE_SECTION)
                    .addBreadcrumbEntry(SECTION_NAMES, PN_TRACKING_TITLE, title, screenType, screenValue, id);
        }
        return null;
    }

    public static boolean isValidScriptTypeAndValue(String screenType, String screenValue) {
        // Rejects empty values and the text "null" in any case, e.g. "NULL".
        return !SdkUtils.isNullOrEmpty(screenType) && !screenType.toLowerCase().equals(NULL_STRING) && !SdkUtils.isNullOrEmpty(screenValue) && !screenValue.toLowerCase().equals(NULL_STRING);
    }

    /**
     * Empty or non-numeric input gives 0, which createNotificationOpenEvent treats as a missing
     * id.
     */
    static public long stringToLong(String pn_messageId) {
        if (!SdkUtils.isNullOrEmpty(pn_messageId)) {
            try {
                return Long.valueOf(pn_messageId);
            } catch (NumberFormatException e) {
                WelsavelSdk.getLogger().w("GcmIntentFactory", "Had issues parsing string to a long: " + e.getMessage(), e);
            }
        }
        return 0L;
    }

    void putPushExtras(Intent intent, String title, Long messageId) {
        if (intent == null) return;
        intent.putExtra(GcmIntentFactory.EXTRA_PN_TITLE, title);
        intent.putExtra(GcmIntentFactory.EXTRA_PN_MESSAGE_ID, messageId);
    }

    /**
     * Called immediately before the {@link PendingIntent} for handling clicked notifications is created.
     * Can be overridden to strip unwanted information from the payload, or add additional metrics
     * information to the PendingIntent.
     */
    protected void onTrackIncomingMessage(Intent pnIntent, String screenType, String screenValue, JsonObject payload) {
        //
        // Does nothing by default.
        // Override this method to change what you track for this event!
    }

    /**
     * Shows the given notification through the {@link NotificationManager}.
     */
    protected void displayNotification(int notificationId, Notification notification) {
        // Let the Notification Manager know about the notification to be displayed
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Override to change the look. The message serves as both the big text and the collapsed text.
     */
    protected void onConfigureNotification(String title, String message, String screenType, String screenValue, @NonNull NotificationCompat.Builder notificationBuilder) {
        notificationBuilder
                // Default style provided to match API > JellyBean
                .setStyle(new NotificationCompat
                        .BigTextStyle()
                        .bigText(message))
                        // title
                .setContentTitle(title)
                        // message
                .setContentText(message)
                        // ticker text for status bar popup notification
                .setTicker(title + " - " + message)
                        // auto cancel when done!
                .setAutoCancel(true);
    }

    public static final String NULL_STRING = "null";

    protected void handlePushNotification(final String screenType, final String screenValue, final String title, final String message, @NonNull final JsonObject payload) {
        // Incoming-message tracking is on by default.
        handlePushNotification(screenType, screenValue, title, message, payload, true);
    }

    protected void handlePushNotification(final String screenType, final String screenValue, final String title, final String message, @NonNull final JsonObject payload, boolean trackIncomingMessage) {
        // Build and configure the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        onConfigureNotification(title, message, screenType, screenValue, builder);
        // Create Pending Intent
        int uniqueRequestCode = 0;
        Intent pendingIntent = createIntent(screenType, screenValue, title, message, payload);
        if (pendingIntent != null) {
            //
            // Add a push notification title to the pendingIntent
            putPushExtras(pendingIntent, title, GsonParserUtils.getAsLong(payload, ID_KEY, 0l));
            // First double check if we need to track that this message was sent in the pendingIntent -- override onTrackIncomingMessage()
            if (trackIncomingMessage) onTrackIncomingMessage(pendingIntent, screenType, screenValue, payload);
            // Add the pending intent into the notification builder!
            uniqueRequestCode = getNotificationRequestCode(screenType, screenValue);
            PendingIntent notificationPendingIntent = getNotificationPendingIntent(pendingIntent, uniqueRequestCode, screenType, screenValue);
            builder.setContentIntent(notificationPendingIntent);
            // Check if this intent needs a custom view for a particular design.
            RemoteViews customNotificationView = createNotificationView(screenType, screenValue, title, message);
            if (customNotificationView != null) {
                builder.setContent(customNotificationView);
            }
        }
        // Build the notification
        Notification notificationBuild = builder.build();
        //
        // Make sure no null pendingIntent exists!
        if (notificationBuild.contentIntent != null) {
            // Show the notification
            displayNotification(uniqueRequestCode, notificationBuild);
        }
    }

    /**
     * Change to return different values if you have more push notifications at the same time.
     *
     * @return the lower bits of {@linkplain System#currentTimeMillis()}
     */
    public int getUniqueRequestCode() {
        // The mask keeps the low 28 bits, so the int is never negative. Codes repeat every
        // 268435456 ms (about 74.6 hours), and two calls in the same millisecond get the same
        // code.
        return (int) (System.currentTimeMillis() & 0xfffffff);
    }
}
