/*
 * Robolectric tests that drive the plug-in's login screens through the LoginTestBase helpers
 * against the test card server, checking both what the screen shows and the requests the server
 * records. They cover the retail flow (user id, security question, password, then the tutorial and
 * account choice), the error dialogs, the blocked empty user id, the flow closing after four
 * unknown ids, the generic one-form login and fingerprint login. AppSession and the fingerprint
 * scan flag are shared across tests, so each test relies on the teardowns here and in
 * LoginTestBase to leave the session logged out and fingerprint login off.
 */
package com.obrito.plugin;

import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obrito.plugin.widget.CircleIndicator;
import com.obrito.plugin.widget.PagerContainer;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screens from SynchronyActivity: retail steps, the generic form, errors. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends LoginTestBase {

    @Test
    public void retailLoginShowsTheTutorialThenTheAccount() {
        start("retail_card");
        // retailLogin answers the security question and sends the default password, so no error is
        // expected.
        retailLogin();
        waitFor("Persistent Login");
        assertNotNull(activity.findViewById(R.id.pagerContainer));
        assertTrue(activity.findViewById(R.id.pageIndicator) instanceof CircleIndicator);
        assertTrue(activity.findViewById(R.id.pagerContainer) instanceof PagerContainer);

        // The link is a ClickableSpan inside the text, and performClick on the TextView would not
        // reach it, so the first span's onClick is called directly.
        TextView link = view(R.id.linkStart);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        waitFor("4321");
        assertTrue(AppSession.getInstance().hasSession());
        // Choosing from the tutorial must send the chosen account's id in the selection request.
        assertTrue(server.mobileRequests("multiacct_select").get(0).body.contains("\"selected_account\":\"SEL-4321\""));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        start("retail_card");
        retailLogin("wrong");
        waitForDialog("The password you entered is incorrect.");
        // A refused password creates no session and keeps the password field on screen for another
        // try.
        assertFalse(AppSession.getInstance().hasSession());
        assertNotNull(activity.findViewById(R.id.passwordField));
    }

    @Test
    public void wrongAnswerShowsTheErrorAndKeepsTheQuestion() {
        start("retail_card");
        type(R.id.usernameField, "retailuser");
        click(R.id.nextButton);
        waitFor("What was the name of your first pet?");
        type(R.id.answerField, "tom");
        click(R.id.submitButton);
        waitForDialog("That answer does not match our records.");
        assertNotNull(activity.findViewById(R.id.answerField));
    }

    @Test
    public void emptyUserIdSendsNothing() {
        start("retail_card");
        // start already cleared the requests before the activity was built; clearing again drops
        // whatever its setup sent, so only a login caused below would be counted.
        server.clearRequests();
        type(R.id.usernameField, "");
        assertFalse(view(R.id.nextButton).isEnabled());
        // Both the Enter key and a click on the disabled button are tried, so neither path may
        // send a login.
        view(R.id.usernameField).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        click(R.id.nextButton);
        waitUntil(() -> true);
        assertTrue(server.mobileRequests("login").isEmpty());
    }

    @Test
    public void fourUnknownUserIdsCloseTheFlow() {
        start("retail_card");
        for (int i = 1; i <= 4; i++) {
            type(R.id.usernameField, "nobody");
            click(R.id.nextButton);
            final int n = i;
            // && binds tighter than ||, so each try waits for its nth login request and a
            // re-enabled Next button; on the fourth try n == 4 makes the condition true at once,
            // because the flow closes rather than re-enabling the button.
            waitUntil(() -> server.mobileRequests("login").size() >= n && view(R.id.nextButton).isEnabled() || n == 4);
            if (i < 4) {
                waitForDialog("The User ID you entered is not recognized.");
            }
        }
        // After the fourth id, the user id field is emptied and the login controller reports
        // itself dismissed.
        waitUntil(() -> this.<TextView>view(R.id.usernameField).getText().length() == 0
                && PlugInController.getInstance().getLoginController().isDismissed());
        // Exactly four requests: one per try, none after the flow closed.
        assertEquals(4, server.mobileRequests("login").size());
        assertTrue(PlugInController.getInstance().getLoginController().isDismissed());
    }

    @Test
    public void genericFormLogsInWithUserAndPassword() {
        start("payment_solutions");
        // With the tutorial marked as seen, the login goes straight to AccountView, which the wait
        // below expects.
        LoginPreferences.setTutorialComplete(true);
        type(R.id.usernameField, "retailuser");
        type(R.id.passwordField, "Retail#123");
        click(R.id.loginButton);
        waitUntil(() -> AppSession.getInstance().hasSession() && shows(AccountView.class));
        assertTrue(server.mobileRequests("login").get(0).body.contains("\"password\""));
    }

    @After
    public void turnFingerprintLoginOff() {
        // else the login screen that signing out shows starts a scan, which later tests find open
        FingerprintSettings.setFingerprintEnabled(false);
    }

    /** The device with a fingerprint enrolled; returns its sensor. */
    private static ShadowFingerprintManager enrollFingerprint() throws Exception {
        // a scan dialog an earlier test left open (Robolectric never pauses old activities) keeps
        // the scan flag shared by all fingerprint logins set
        Field scanning = FingerprintLogin.class.getDeclaredField("scanning");
        // getDeclaredField reaches the field whatever its access once setAccessible is set;
        // get(null) works because the field is static.
        scanning.setAccessible(true);
        ((AtomicBoolean) scanning.get(null)).set(false);
        // The steps below make the device look fingerprint-capable: the feature declared, hardware
        // detected, one enrolled print and a secure lock screen.
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return sensor;
    }

    /** Types the user and password, asks for fingerprint login and signs in: cancels a scan first, then one succeeds. */
    private void signInWithFingerprint(ShadowFingerprintManager sensor) {
        start("payment_solutions");
        LoginPreferences.setTutorialComplete(true);
        type(R.id.usernameField, "retailuser");
        type(R.id.passwordField, "Retail#123");
        assertTrue(view(R.id.fpCheckBox).isShown());
        click(R.id.fpCheckBox);
        click(R.id.loginButton);
        // With the checkbox ticked, the login button opens the scan dialog instead of sending the
        // login, as the empty request list shows.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("fingerPrintScan") != null);
        DialogFragment scan = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fingerPrintScan");
        assertTrue(server.mobileRequests("login").isEmpty());

        // Cancelling the scan closes the dialog and still sends nothing.
        scan.getDialog().findViewById(R.id.btnCancel).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("fingerPrintScan") == null);
        assertTrue(server.mobileRequests("login").isEmpty());

        click(R.id.loginButton);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("fingerPrintScan") != null);
        // The simulated match lets the waiting login go out and the session start.
        sensor.authenticationSucceeds();
        waitUntil(() -> AppSession.getInstance().hasSession() && shows(AccountView.class));
    }

    @Test
    public void fingerprintLoginWaitsForTheScan() throws Exception {
        signInWithFingerprint(enrollFingerprint());
        // One login in all: the cancelled scan sent none.
        assertEquals(1, server.mobileRequests("login").size());
        assertTrue(FingerprintSettings.isLoginEnabled());
    }

    @Test
    public void savedFingerprintLoginStartsTheScanAndSignsIn() throws Exception {
        ShadowFingerprintManager sensor = enrollFingerprint();
        signInWithFingerprint(sensor);
        // Keeps the login request typed by hand, to compare with the one sent from stored
        // credentials.
        JsonObject typed = packet("login", 0);
        PlugInTestBase.logOutAndSettle();
        // Clearing after the logout makes index 0 below the login sent by the fingerprint scan
        // alone.
        server.clearRequests();

        // signed out, the plug-in shows its login screen again
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("fingerPrintScan") != null);
        sensor.authenticationSucceeds();
        waitUntil(() -> AppSession.getInstance().hasSession() && shows(AccountView.class));
        JsonObject saved = packet("login", 0);
        // The scan-only login must send the same user and password as the typed one.
        assertEquals(typed.get("user"), saved.get("user"));
        assertEquals(typed.get("password"), saved.get("password"));
    }
}
