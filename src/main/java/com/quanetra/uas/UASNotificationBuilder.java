/*
 * For each push, createNotification builds an intent to Home that carries the rich message id,
 * broadcasts that id within the app package, and creates the channel on Android O and later. It
 * then returns a notification that cancels itself when tapped. getNextId returns one constant for
 * every push, and dismissInboxNotification cancels by that same constant, so both refer to the
 * single notification.
 */
package com.quanetra.uas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.quanetra.ChevronApplication;
import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.obriTo.SynchronyActivity;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

/**
 * Builds the notification for an Urban Airship push. Every push shares one notification id, so
 * the notification always shows the newest inbox message; tapping it opens Home on that message.
 * A running screen is told about the message through ACTION_CATCH_NOTIFICATION_WHEN_APP_RUNNING.
 */
public class UASNotificationBuilder extends NotificationFactory {

    /**
     * Returned by getNextId for every push and used by dismissInboxNotification to cancel that
     * notification.
     */
    private static final int INBOX_NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "inbox";

    public UASNotificationBuilder(Context context) {
        super(context);
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        Context context = getContext();
        String messageId = message.getRichPushMessageId();

        Intent intent = new Intent(context, Home.class);
        // The intent is launched from a notification, outside any activity, so it needs a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pushes without a rich message id open Home with no extra and send no broadcast.
        if (messageId != null) {
            intent.putExtra(UASInboxFragment.MESSAGE_ID_RECEIVED_KEY, messageId);

            Intent runningIntent = new Intent(SynchronyActivity.ACTION_CATCH_NOTIFICATION_WHEN_APP_RUNNING);
            // setPackage limits the broadcast to receivers in this app.
            runningIntent.setPackage(context.getPackageName());
            runningIntent.putExtra(UASInboxFragment.MESSAGE_ID_RECEIVED_KEY, messageId);
            // The broadcast is sent when the notification is built, not when it is tapped.
            context.sendBroadcast(runningIntent);
        }
        // With FLAG_UPDATE_CURRENT, an existing matching PendingIntent takes this intent's extras,
        // so a tap opens the newest message. FLAG_IMMUTABLE keeps the intent from being altered by
        // whoever sends it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Channels exist from Android O on. Repeating the call for an existing id does not create
        // a second channel, so it can run on every push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The channel id is passed on all versions; NotificationCompat ignores it below Android O.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(message.getTitle())
                .setContentText(message.getAlert())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(pendingIntent)
                .build();
    }

    @Override
    public int getNextId(PushMessage pushMessage) {
        return INBOX_NOTIFICATION_ID;
    }

    /**
     * Removes the inbox notification, e.g. when the message it shows was deleted.
     */
    public static void dismissInboxNotification() {
        NotificationManager notificationManager = (NotificationManager) ChevronApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(INBOX_NOTIFICATION_ID);
    }
}
