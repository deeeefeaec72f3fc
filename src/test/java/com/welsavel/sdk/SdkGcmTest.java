/*
 * Drives GcmRegistrar and the app's push service through the SDK: registration with the server,
 * its stored expiry, unregistration, and the handling of received push intents. startRegistrar
 * builds an SDK with a GeofenceManager, runs lite initialization and initializeFeatures, and then
 * polls until the registrar reports REGISTERED. The tests compare the registrar's state with what
 * the server recorded. Push intents are passed straight to PushService's onHandleIntent on the
 * test thread, and their effects are read back from the shadowed NotificationManager and from the
 * registrar's push cache.
 */
package com.welsavel.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.google.gson.JsonObject;
import com.welsavel.sdk.gcm.GcmBaseIntentService;
import com.welsavel.sdk.gcm.GcmIntentFactory;
import com.welsavel.sdk.gcm.GcmRegistrar;
import com.welsavel.sdk.geofences.GeofenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkGcmTest extends SdkTestBase {

    /**
     * The order matters: features start in initializeFeatures after lite initialization, and the
     * registrar is looked up through the static feature registry, so it belongs to the SDK just
     * built. Registration completes asynchronously, hence the wait for REGISTERED.
     */
    private GcmRegistrar startRegistrar() {
        buildSdk(new GeofenceManager("YOUR_OBRITO_BEACON_KEY"));
        sdk.blockAndDoLiteInitialization();
        sdk.initializeFeatures();
        final GcmRegistrar gcm = WelsavelSdk.getSdkFeature(GcmRegistrar.class);
        waitUntil(() -> gcm.getCurrentGcmState() == GcmRegistrar.GcmState.REGISTERED);
        return gcm;
    }

    @Test
    public void registrationIsSentAndStoredAndUnregisterSendsTheEmptyId() {
        // Clearing before the start makes the recorded gcm_registration requests run in order:
        // index 0 is the registration and index 1 is the unregistration checked at the end.
        server.clearRequests();
        final GcmRegistrar gcm = startRegistrar();
        String deviceId = sdk.getConfigManager().getCredentialData().getDeviceId();
        String token = gcm.getRegistrationId();

        assertFalse(token.isEmpty());
        // The server keeps registrations keyed by device id, so the token must appear under this
        // device's id.
        assertEquals(token, server.sdk().registrations().get(deviceId));
        // The expiry is stored in milliseconds. 6L*24*3600*1000 is 518,400,000 ms, six days, so it
        // must lie more than six days past now; the default 0 would fail.
        long expires = gcm.getContext().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE)
                .getLong("onServerExpirationTime", 0);
        assertTrue(expires > System.currentTimeMillis() + 6L * 24 * 3600 * 1000);

        // Unregistering sends a second gcm_registration with an empty registration_id, after which
        // the server drops the device's entry and the local id becomes the empty string.
        gcm.unregister();
        waitUntil(() -> gcm.getCurrentGcmState() == GcmRegistrar.GcmState.UNREGISTERED);
        assertEquals("", gcm.getRegistrationId());
        assertFalse(server.sdk().registrations().containsKey(deviceId));
        assertTrue(server.mobileRequests("gcm_registration").get(1).body.contains("\"registration_id\":\"\""));
    }

    @Test
    public void aStoredRegistrationIsNotSentAgain() {
        startRegistrar();
        // The first registrar's stored registration outlives the removed instance, so the second
        // start finds it and sends no gcm_registration request.
        WelsavelSdk.removeInstance(sdk.getEnvironment());
        server.clearRequests();

        startRegistrar();
        assertTrue(server.mobileRequests("gcm_registration").isEmpty());
    }

    @Test
    public void aNotificationPushIsShownAndABackgroundPushIsCached() {
        final GcmRegistrar gcm = startRegistrar();
        // The Java literal puts a backslash and an n into the message, and the shown text must
        // contain a real line break, so the handler turns that escape into a newline.
        Intent notification = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Fuel up\\nand save")
                .putExtra("extras", "{\"title\":\"Offer\",\"st\":\"url\",\"sv\":\"/promo\",\"id\":\"42\"}");
        // Calling handle on the created service runs onHandleIntent at once on the test thread
        // instead of through startCommand.
        Robolectric.buildService(PushService.class, notification).create().get().handle(notification);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Fuel up\nand save", shadowOf(shown.get(0)).getContentText().toString());
        assertEquals("Offer", shadowOf(shown.get(0)).getContentTitle().toString());

        // A background push carries content-available with a content-key and content-body, plus
        // the client type id and a cache_until time that lies ahead.
        Intent background = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("extras", "{\"content-available\":1,\"content-key\":\"offers\",\"content-body\":{\"n\":3},"
                        + "\"clienttype_id\":\"" + CLIENT_ID + "\",\"cache_until\":\"2099-01-01T00:00:00Z\"}");
        Robolectric.buildService(PushService.class, background).create().get().handle(background);

        // The cache is looked up by content-key and client id, and the stored value is the
        // content-body object.
        JsonObject cached = gcm.getPushCacheController().get("offers", CLIENT_ID);
        assertNotNull(cached);
        assertEquals(3, cached.get("n").getAsInt());
        // The count is still one, so the background push posted no notification of its own.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /** The app's push service as the SDK expects one: a GcmBaseIntentService with its intent factory. */
    public static class PushService extends GcmBaseIntentService {
        public PushService() {
            super("PushService");
        }

        /**
         * Package-private access lets the test reach the protected onHandleIntent directly.
         */
        void handle(Intent intent) {
            onHandleIntent(intent);
        }

        @Override
        protected GcmIntentFactory createGcmIntentFactory() {
            return new GcmIntentFactory(this) {
                @Override
                protected RemoteViews createNotificationView(String screenType, String screenValue, String title, String message) {
                    // Even with null here, the shown notification carries the push's title and
                    // text, as the test above checks.
                    return null;
                }

                @Override
                public boolean canDisplayNotifications() {
                    return true;
                }

                @Override
                public Intent createIntent(String screenType, String screenValue, String title, String message, JsonObject payload) {
                    // The script type and value from the push travel as extras on a view intent.
                    return new Intent(Intent.ACTION_VIEW).putExtra(EXTRA_PN_SCRIPT_TYPE, screenType).putExtra(EXTRA_PN_SCRIPT_VALUE, screenValue);
                }

                @Override
                public PendingIntent getNotificationPendingIntent(Intent pnIntent, int requestCode, String screenType, String screenValue) {
                    // On Android 12 and later a PendingIntent must state its mutability, and
                    // FLAG_IMMUTABLE keeps the receiver from filling in the intent.
                    return PendingIntent.getActivity(getContext(), requestCode, pnIntent, PendingIntent.FLAG_IMMUTABLE);
                }
            };
        }
    }
}
