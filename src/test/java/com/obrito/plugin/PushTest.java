/*
 * Tests push handling for the plug-in. A token refresh starts the registration service, which
 * saves the instance ID token to the card server. A received message builds a notification whose
 * tap intent reopens the activity on the script screen its extras describe. handlePushNotification
 * claims only the plug-in's client id, and a message without extras posts nothing. Services are
 * built with Robolectric and their callbacks are called by hand. Started services, notifications
 * and pending intents are read back through shadows.
 */
package com.obrito.plugin;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.iid.InstanceID;
import com.quanetra.obriTo.AppGcmListenerService;
import com.quanetra.obriTo.AppGcmRegistrationIntentService;
import com.quanetra.obriTo.AppInstanceIDListenerService;
import com.quanetra.obriTo.SynchronyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push for the plug-in: registration with the card server, and a push opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends CardScreensTestBase {

    @Test
    public void aTokenRefreshRegistersTheInstanceIdTokenWithTheServer() {
        startPlugIn();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not run started services, so the intent that onTokenRefresh started is
        // read back here and run by hand below.
        Robolectric.buildService(AppInstanceIDListenerService.class).create().get().onTokenRefresh();
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(AppGcmRegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        Robolectric.buildIntentService(AppGcmRegistrationIntentService.class, registration).create().handleIntent();
        // The expected token is read from InstanceID with the production sender id. The server
        // must hold that same value, and the device_profile_save packet must carry it under
        // supplemental.
        String token = InstanceID.getInstance(app).getToken(app.getString(com.quanetra.R.string.gcm_sender_id_production), "GCM", null);
        waitUntil(() -> server.card().pushTokens().containsValue(token));
        assertEquals(token, packet("device_profile_save", 0).getAsJsonObject("supplemental").get("gcm_android_reg_id").getAsString());
    }

    @Test
    public void aPushBuildsANotificationWhoseTapOpensTheScriptScreen() {
        startPlugIn();
        // The activity is finished first, so the one opened below comes only from the
        // notification's intent.
        activity.finish();
        Bundle data = new Bundle();
        data.putString("message", "A new offer is waiting");
        // The extras are a JSON string. ctid selects the client, title becomes the notification
        // title, and st and sv become the script type and value the opened screen receives.
        data.putString("extras", "{\"ctid\":371,\"title\":\"Fuel Rewards\",\"st\":\"url\",\"sv\":\"" + server.baseUrl() + "/promo/push\",\"id\":\"77\"}");
        Robolectric.buildService(AppGcmListenerService.class).create().get().onMessageReceived("000000000000", data);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Fuel Rewards", shadowOf(notification).getContentTitle().toString());
        assertEquals("A new offer is waiting", shadowOf(notification).getContentText().toString());
        // getSavedIntent unwraps the PendingIntent, so its target can be checked and then used to
        // build the activity a tap would open.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SynchronyActivity.class.getName(), open.getComponent().getClassName());

        activity = Robolectric.buildActivity(SynchronyActivity.class, open).setup().get();
        // The script screen is a fragment added after start, so the test waits for its tag before
        // reading its arguments.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("BannerDialogFragment") != null);
        Fragment script = activity.getSupportFragmentManager().findFragmentByTag("BannerDialogFragment");
        assertEquals(server.baseUrl() + "/promo/push", script.getArguments().getString("afd.sypi.script.value"));
        assertEquals("url", script.getArguments().getString("afd.sypi.script.type"));
    }

    @Test
    public void aPushForAnotherClientIsNotThePlugInsAndAMessageWithoutExtrasIsDropped() {
        startPlugIn();
        Bundle other = new Bundle();
        other.putString("extras", "{\"ctid\":999,\"st\":\"url\",\"sv\":\"x\"}");
        // With ctid 999, handlePushNotification returns false. With ctid 371 it returns true, even
        // though st is NA and sv is empty.
        assertFalse(AppSession.getInstance().handlePushNotification(other));
        other.putString("extras", "{\"ctid\":371,\"st\":\"NA\",\"sv\":\"\"}");
        assertTrue(AppSession.getInstance().handlePushNotification(other));

        Bundle plain = new Bundle();
        plain.putString("message", "no extras");
        // A message with only a message key must post no notification and add no script fragment.
        Robolectric.buildService(AppGcmListenerService.class).create().get().onMessageReceived("000000000000", plain);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BannerDialogFragment"));
    }
}
