/*
 * Turns an incoming push message into a system notification. The title comes from a JSON object
 * parsed from the bundle's "extras" string, and the body comes from the bundle's own "message"
 * entry. The notification uses the default notification sound and a pending intent from the base
 * class, and it is cancelled when tapped. getActivityClass and getIconResource are overrides that
 * return the activity class and the launcher icon; the icon is also the notification's small icon.
 */
package com.quanetra.obriTo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.quanetra.R;
import com.quanetra.utils.Log;
import com.quanetra.utils.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.obrito.plugin.gcm.SypiGcmListenerService;

public class AppGcmListenerService extends SypiGcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("111111 AppGcmListenerService onMessageReceived ");
        Log.d("111111 from = " + from);
        Log.d("111111 data = " + data);
        Log.d("111111 payload = " + getPayload(data));

        // The same number is used as the notification ID and as the pending intent's request code.
        int notificationID = getUniqueRequestCode();
        PendingIntent pendingIntent = getPendingIntent(notificationID, data);

        JsonObject payload = getPayload(data);

        // A message without parseable extras posts nothing, although its pending intent has
        // already been built.
        if (payload == null) {
            return;
        }

        // The title falls back to an empty string when the key is absent or holds JSON null.
        String title = (payload != null && payload.get("title") != null && !payload.get("title").isJsonNull()) ? payload.get("title").getAsString() : "";
        // The body text is read from the bundle, not from the payload, and may be null.
        String message = data.getString("message");

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getIconResource())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationID, notificationBuilder.build());
    }

    @Override
    protected Class getActivityClass() {
        return SynchronyActivity.class;
    }

    /**
     * Returns null when "extras" is empty by Strings.isEmpty or fails to parse. Any exception is
     * only logged, so callers see null. For example, the extras string {"title":"Hi"} gives an
     * object whose title is "Hi".
     */
    public static JsonObject getPayload(Bundle data) {
        String extras = data.getString("extras");

        if (Strings.isEmpty(extras)) {
            return null;
        }

        JsonObject payload = null;
        try {
            payload = new Gson().fromJson(extras, JsonObject.class);
        }
        catch (JsonSyntaxException exc) {
            Log.d("AppGcmListenerService -> onMessageReceived exception is " + exc.getMessage());
        }
        catch (Exception exc) {
            Log.d("AppGcmListenerService -> onMessageReceived exception is " + exc.getMessage());
        }

        Log.d("payload  = " + payload);
        return payload;
    }

    @Override
    protected int getIconResource() {
        return R.mipmap.ic_launcher;
    }
}
