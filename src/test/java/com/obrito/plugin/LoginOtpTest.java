package com.obrito.plugin;

import android.content.DialogInterface;
import android.widget.EditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Gen5 logins: the one-time code for a new device, choosing one of two accounts, the CVV check. */
@RunWith(RobolectricTestRunner.class)
public class LoginOtpTest extends LoginTestBase {

    /** The gen5 user id and password, then the OTP steps, up to the list of the user's accounts. */
    private void signInToTheAccountList() {
        type(R.id.usernameField, "gen5user");
        click(R.id.nextButton);
        waitUntil(() -> activity.findViewById(R.id.passwordField) != null);
        type(R.id.passwordField, "Gen5#2027");
        click(R.id.loginButton);
        passOtp();
        waitUntil(() -> activity.findViewById(R.id.cardList) != null);
    }

    private static EditText firstEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void newDeviceGetsTheCodeThenTheAccountList() {
        start("retail_card_gen5");
        signInToTheAccountList();
        waitFor("Fuel Rewards Visa");
        assertTrue(screen().contains("5512"));
        String otpRequest = server.mobileRequests("login_otp_request").get(0).body;
        assertTrue(otpRequest, otpRequest.contains("\"phone_id\":\"p2\"") && otpRequest.contains("\"delivery_method_id\":\"voice\""));
        assertTrue(server.mobileRequests("login_otp_submit").get(0).body.contains("\"register_device\":true"));
    }

    @Test
    public void contactStepShowsTheCallUsDisclaimer() {
        start("retail_card_gen5");
        type(R.id.usernameField, "gen5user");
        click(R.id.nextButton);
        waitUntil(() -> activity.findViewById(R.id.passwordField) != null);
        type(R.id.passwordField, "Gen5#2027");
        click(R.id.loginButton);
        waitFor("(415) ***-0303");
        assertTrue(screen(), screen().contains("Don't see your number? Call 1-800-555-0197."));
    }

    @Test
    public void secondAccountNeedsItsCvv() {
        start("retail_card_gen5");
        LoginPreferences.setTutorialComplete(true);
        signInToTheAccountList();
        ListView list = view(R.id.cardList);
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitForDialog("5512");
        AlertDialog cvv = (AlertDialog) ShadowDialog.getLatestDialog();
        firstEditText(cvv.getWindow().getDecorView()).setText("551");
        cvv.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the gen5 start screen asks for a payment after login; this account owes nothing
        waitForDialog("Your account has no balance to pay.");
        assertTrue(AppSession.getInstance().hasSession());
        assertEquals("AC-5512", AppSession.getInstance().getSessionState().getAccountId());
        assertTrue(server.mobileRequests("multiacct_cvv_check").get(0).body.contains("\"cvv\":\"551\""));
    }

    @Test
    public void keepMeLoggedInSignsInAgainWithoutThePassword() {
        start("retail_card_gen5");
        LoginPreferences.setTutorialComplete(true);
        signInToTheAccountList();
        ListView list = view(R.id.cardList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // the user id step came from the gen5 start screen, which asks for payment after login
        waitUntil(() -> AppSession.getInstance().hasSession() && shows(PaymentStepView.class));

        clickText("More");
        waitFor("Log In Settings");
        clickText("Log In Settings");
        waitUntil(() -> activity.findViewById(R.id.persistSwitch) != null);
        click(R.id.persistSwitch);
        activity.onBackPressed();
        waitUntil(() -> activity.findViewById(R.id.sypi_more) != null);
        RecyclerView more = view(R.id.sypi_more);
        more.scrollToPosition(more.getAdapter().getItemCount() - 1);
        waitFor("Log out");
        clickText("Log out");

        waitUntil(() -> !server.mobileRequests("login_persistent").isEmpty() && activity.findViewById(R.id.cardList) != null);
        assertEquals(2, server.mobileRequests("login").size());
    }

    /** Paying while signed out (the snapshot's "Make payment") asks for the one-form gen5 login. */
    @Test
    public void oneFormLoginSendsUserAndPasswordTogether() {
        start("retail_card_gen5");
        PlugInController.getInstance().openMakePayment();
        waitShows(LoginView2.class);
        type(R.id.usernameField, "gen5user");
        type(R.id.passwordField, "Gen5#2026");
        click(R.id.loginButton);
        waitForDialog("The User ID or password you entered is incorrect.");
        String login = server.mobileRequests("login").get(0).body;
        assertTrue(login, login.contains("\"password\"") && login.contains("\"step\":0") && login.contains("device_fingerprint"));
        assertTrue(view(R.id.passwordField).isEnabled());
    }

    /** A returning gen5 user whose device is registered sees the snapshot of both accounts; "Log in" opens the login. */
    @Test
    public void signedOutSnapshotShowsBothAccountsAndLogsIn() throws Exception {
        // a client without persistent login: a returning user starts at the snapshot
        server.card().setConfig("pl_enabled", false);
        start("retail_card_gen5");
        signInToTheAccountList();
        ListView list = view(R.id.cardList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitUntil(() -> AppSession.getInstance().hasSession() && shows(PaymentStepView.class));
        PlugInTestBase.logOutAndSettle();

        waitFor("1250.00");
        ViewGroup strip = (ViewGroup) this.<ViewGroup>view(R.id.carousel).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        strip.getChildAt(1).performClick();
        waitFor("You have no balance due.");
        assertTrue(screen().contains("1500.00"));
        click(R.id.loginButton);
        waitShows(LoginView2.class);
        // persistent login back on, or the teardown's logout fetches this snapshot again
        server.card().resetUsers();
        PluginConfig.fetchConfig();
    }
}
