/*
 * Robolectric tests of the More tab on a screen qualified as 1000dp tall, built on
 * CardScreensTestBase. They check the menu signed in and signed out, the Log In Settings switches
 * for persistent and fingerprint login, the snapshot switch, notification settings saved to the
 * test server and read back, a save refused after sessions expire, the asset pages, the contact
 * intents and logging out. The notification test changes the server's copy of the retail user's
 * alerts and sets them back before it ends, so later tests see the original data.
 */
package com.obrito.plugin;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The More tab: settings, the asset pages, contact us and log out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MoreTest extends CardScreensTestBase {

    private void openMore() {
        // "Contact us" appears both signed in and signed out, so it marks the menu as loaded in
        // either state.
        clickText("More");
        waitForText("Contact us");
    }

    @Test
    public void signedInTheMenuOffersTheSettingsAndKeepMeLoggedInIsStored() {
        // The device is made fingerprint-capable before login: the feature, the hardware, one
        // enrolled print and a secure lock screen.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        logInRetailUser();
        openMore();
        String menu = texts(root());
        for (String item : new String[]{"Log In Settings", "Snapshot", "Notification settings", "Terms and conditions", "Privacy policy", "Log out"}) {
            // Each item is its own assertion message, so a failure names the missing entry.
            assertTrue(item, menu.contains(item));
        }
        clickText("Log In Settings");
        SwitchCompat keep = view(R.id.persistSwitch);
        // Persistent login starts off, and one click stores it at once, with no wait needed.
        assertFalse(keep.isChecked());
        keep.performClick();
        assertTrue(LoginPreferences.isPlLoggedIn());
        // the fingerprint switch asks for a scan first; fingerprint login stays off until one succeeds
        ((SwitchCompat) view(R.id.fpAuthSwitch)).performClick();
        // The fingerprint switch first opens a dialog showing the scan hint string.
        waitUntil(() -> dialogTexts().contains(app.getString(R.string.sypi_fpHintText)));
        assertFalse(FingerprintSettings.isLoginEnabled());
        fingerprints.authenticationSucceeds();
        // the setting that setFingerprintEnabled keeps (a retail sign-in saves no fingerprint
        // credentials, so isLoginEnabled also needs a login from the generic form; LoginTest has it)
        waitUntil(() -> PreferencesStore.getPreferences().getBoolean("sypi.fp.mdiusc", false));
        // After the successful scan the switch shows as on.
        assertTrue(((SwitchCompat) view(R.id.fpAuthSwitch)).isChecked());
    }

    @Test
    public void snapshotOnAsksTheServerForOneAndOffDeletesIt() {
        logInRetailUser();
        openMore();
        clickText("Snapshot");
        SwitchCompat snapshot = view(R.id.sypi_snapshot_settings_switch);
        snapshot.performClick();
        // Turning the snapshot on waits for the stored SnapshotData and exactly one add_snapshot
        // request.
        waitUntil(() -> PreferencesStore.getString("SnapshotData", null) != null);
        assertEquals(1, server.mobileRequests("add_snapshot").size());
        snapshot.performClick();
        // Turning it off removes the stored data and the opt-in at once, without waiting for the
        // server.
        assertNull(PreferencesStore.getString("SnapshotData", null));
        assertFalse(AppSession.getInstance().isSnapshotOptedIn());
    }

    @Test
    public void notificationSettingsAreSavedAndReadBack() {
        logInRetailUser();
        openMore();
        clickText("Notification settings");
        CheckBox promo = view(R.id.sypi_notification_settings_checkbox_promo_expiration);
        CheckBox offers = view(R.id.sypi_notification_settings_checkbox_offers);
        // Starting state from the server's user data: payment due on, promo expiration off.
        assertTrue(((CheckBox) view(R.id.sypi_notification_settings_checkbox_payment_due)).isChecked());
        assertFalse(promo.isChecked());
        promo.performClick();
        offers.performClick();
        click(R.id.btnSave);
        waitUntil(() -> !server.mobileRequests("set_alerts").isEmpty() && !view(R.id.btnSave).isEnabled());
        JsonObject saved = packet("set_alerts", 0);
        // Flags go out as the strings "1" or "0"; the unchanged payment-due flag is still sent as
        // "1".
        assertEquals("1", saved.get("PromoExpirationFlag").getAsString());
        assertEquals("1", saved.get("offer_enrollment").getAsString());
        assertEquals("1", saved.get("PaymentDueFlag").getAsString());

        // Going back and reopening the screen shows the saved value, and the server's stored user
        // holds it too.
        activity.onBackPressed();
        clickText("Notification settings");
        assertTrue(((CheckBox) view(R.id.sypi_notification_settings_checkbox_promo_expiration)).isChecked());
        JsonObject alerts = server.card().user("retailuser").getAsJsonObject("alerts");
        assertEquals("1", alerts.get("PromoExpirationFlag").getAsString());

        // back as the data file has them
        ((CheckBox) view(R.id.sypi_notification_settings_checkbox_promo_expiration)).performClick();
        ((CheckBox) view(R.id.sypi_notification_settings_checkbox_offers)).performClick();
        click(R.id.btnSave);
        // Waiting for the second set_alerts request makes sure the restoring save reaches the
        // server before the test ends.
        waitUntil(() -> server.mobileRequests("set_alerts").size() == 2);
    }

    @Test
    public void aFailedSaveShowsItsError() {
        logInRetailUser();
        openMore();
        clickText("Notification settings");
        ((CheckBox) view(R.id.sypi_notification_settings_checkbox_promo_expiration)).performClick();
        // With the sessions expired the server refuses the save, so a generic error dialog appears
        // and the stored flag stays "0".
        server.card().expireSessions();
        click(R.id.btnSave);
        waitUntil(() -> dialogTexts().contains("Something went wrong. Please try again later."));
        assertEquals("0", server.card().user("retailuser").getAsJsonObject("alerts").get("PromoExpirationFlag").getAsString());
    }

    @Test
    public void signedOutTheMenuOpensTheTermsPrivacyAndContactPages() {
        startPlugIn();
        openMore();
        // Signed out, the menu offers no Log out.
        assertFalse(texts(root()).contains("Log out"));
        clickText("Terms and conditions");
        WebView terms = find(root(), WebView.class, null);
        // The WebView's last loaded URL shows which asset page opened.
        assertEquals("https://assets.example/assets/371/terms_and_conditions", shadowOf(terms).getLastLoadedUrl());
        // Back returns to the menu before the next item is clicked.
        activity.onBackPressed();
        clickText("Privacy policy");
        WebView privacy = find(root(), WebView.class, null);
        assertEquals("https://assets.example/assets/371/privacy_policy", shadowOf(privacy).getLastLoadedUrl());
        activity.onBackPressed();

        clickText("Contact us");
        waitForText("Questions about your card? We're here to help.");
        assertTrue(texts(root()).contains(SynchronyPlugIn.getVersionText()));
        clickText("Phone: 1-800-555-0123");
        // getNextStartedActivity returns the intent started by the click; the phone item sends a
        // tel: URI.
        assertEquals("tel:1-800-555-0123", shadowOf(activity).getNextStartedActivity().getDataString());
        clickText("Email: cards@fuelrewards.example");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The email item uses ACTION_SENDTO with a mailto: URI.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:cards@fuelrewards.example", mail.getDataString());
        // No email label may be shown with an empty value after it.
        assertFalse(texts(root()).contains("Email: \n"));
    }

    @Test
    public void logOutEndsTheSessionAndShowsTheLoginScreen() {
        logInRetailUser();
        openMore();
        // Cleared so that the logout request waited for below comes from this click.
        server.clearRequests();
        clickText("Log out");
        waitUntil(() -> !server.mobileRequests("logout").isEmpty());
        waitUntil(() -> !AppSession.getInstance().hasSession());
        // Once the session is gone, the login screen with its user id field is back.
        assertNotNull(view(R.id.usernameField));
    }
}
