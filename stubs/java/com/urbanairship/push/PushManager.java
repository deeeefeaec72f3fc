// Stand-in for Urban Airship PushManager: switches, the channel id and tags (kept in shared preferences), and the
// notification factory. Test hook: deliverPush(PushMessage) plays a received push: the factory builds the
// notification and it is posted through NotificationManager.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
    private static final String KEY_TAGS = "com.urbanairship.push.TAGS";
    private static final String KEY_CHANNEL_ID = "com.urbanairship.push.CHANNEL_ID";

    private final Context context;
    private final SharedPreferences prefs;
    private NotificationFactory notificationFactory;
    private boolean pushEnabled;
    private boolean userNotificationsEnabled;

    public PushManager(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    public void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }

    public void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    /** A copy; change it and pass it to setTags. */
    public Set<String> getTags() {
        return new HashSet<>(prefs.getStringSet(KEY_TAGS, new HashSet<String>()));
    }

    public void setTags(Set<String> tags) {
        prefs.edit().putStringSet(KEY_TAGS, new HashSet<>(tags)).apply();
    }

    public TagEditor editTags() {
        return new TagEditor(this);
    }

    public String getChannelId() {
        return prefs.getString(KEY_CHANNEL_ID, null);
    }

    /** Set by UAirship once it has made the channel. */
    public void setChannelId(String channelId) {
        prefs.edit().putString(KEY_CHANNEL_ID, channelId).apply();
    }

    /** Test hook: a push arrives. Nothing is shown while push or user notifications are off. */
    public void deliverPush(PushMessage message) {
        if (!pushEnabled || !userNotificationsEnabled || notificationFactory == null) {
            return;
        }
        int id = notificationFactory.getNextId(message);
        Notification notification = notificationFactory.createNotification(message, id);
        if (notification != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
        }
    }
}
