/*
 * Covers how a signed-in session ends. The cases are logout from the More list, idle logout, and a
 * normal request answered for an expired session. The keep-alive asks for a device session when
 * signed out and logs out when the server has expired the session. A last test covers the snapshot
 * prompt shown after login. Time-based cases shift the session timer's stored timestamps back
 * instead of waiting, so the timer's own thread acts on its next check.
 */
package com.obrito.plugin;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** After login: logout from More, the keep-alive, idle logout, a session_timeout answer, the snapshot prompt. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends LoginTestBase {

    private void loggedIn() {
        start("retail_card");
        LoginPreferences.setTutorialComplete(true);
        retailLogin();
        // Waiting for "4321" on screen ties the return to the account screen having loaded after
        // retailLogin.
        waitFor("4321");
    }

    /**
     * The idle timer's thread reads the wall clock, so idleness is made by moving its last
     * interaction or last request time back.
     */
    private static void moveBack(String field, long minutes) throws Exception {
        // The timer is reached by reflection through AppSession's syncManager field, which holds a
        // SessionTimer. A renamed field fails here with NoSuchFieldException.
        Field timerField = AppSession.class.getDeclaredField("syncManager");
        timerField.setAccessible(true);
        Object timer = timerField.get(AppSession.getInstance());
        Field f = SessionTimer.class.getDeclaredField(field);
        f.setAccessible(true);
        // 15 minutes moves the stamp back 900000 ms, so the timer thread sees that much idle time
        // at once.
        f.setLong(timer, f.getLong(timer) - minutes * 60000);
    }

    @Test
    public void logoutFromMoreShowsTheLoginScreen() {
        loggedIn();
        clickText("More");
        waitUntil(() -> activity.findViewById(R.id.sypi_more) != null);
        RecyclerView more = view(R.id.sypi_more);
        // Log out is the last row of the RecyclerView, so the list is scrolled to its end before
        // the row's text can be found.
        more.scrollToPosition(more.getAdapter().getItemCount() - 1);
        waitFor("Log out");
        clickText("Log out");
        waitFor("Remember user ID");
        assertFalse(AppSession.getInstance().hasSession());
        waitUntil(() -> !server.mobileRequests("logout").isEmpty());
    }

    @Test
    public void keepAliveWhileSignedOutAsksForADeviceSession() throws Exception {
        start("retail_card");
        // Signed out, a last request 15 minutes old makes the timer ask for device_session, and no
        // stayin_alive is sent.
        moveBack("lastWebRequestTime", 15);
        waitUntil(() -> !server.mobileRequests("device_session").isEmpty());
        assertTrue(server.mobileRequests("stayin_alive").isEmpty());
    }

    @Test
    public void keepAliveOfAnExpiredSessionLogsOut() throws Exception {
        loggedIn();
        server.card().expireSessions();
        moveBack("lastWebRequestTime", 15);
        waitFor("Remember user ID");
        // The first stayin_alive body carries fs_auth, and the server's expired answer sends the
        // app back to login.
        assertTrue(server.mobileRequests("stayin_alive").get(0).body.contains("fs_auth"));
        assertFalse(AppSession.getInstance().hasSession());
    }

    @Test
    public void idleUserIsLoggedOut() throws Exception {
        loggedIn();
        // Moving lastInteractionTime rather than lastWebRequestTime triggers the idle logout,
        // which also sends a logout request.
        moveBack("lastInteractionTime", 15);
        waitFor("Remember user ID");
        assertFalse(AppSession.getInstance().hasSession());
        waitUntil(() -> !server.mobileRequests("logout").isEmpty());
    }

    @Test
    public void sessionTimeoutAnswerLogsOut() {
        loggedIn();
        server.card().expireSessions();
        // Waiting until the pay button is shown makes sure the click reaches the server, whose
        // expired-session answer must end the session.
        waitUntil(() -> view(R.id.sypi_account_button_pay).isShown());
        click(R.id.sypi_account_button_pay);
        waitFor("Remember user ID");
        assertFalse(AppSession.getInstance().hasSession());
    }

    @Test
    public void snapshotPromptAfterLogin() {
        server.card().setSnapshotPrompt(true);
        try {
            start("retail_card");
            LoginPreferences.setTutorialComplete(true);
            retailLogin();
            waitUntil(() -> activity.findViewById(R.id.laterButton) != null);
            click(R.id.laterButton);
            waitUntil(() -> !server.mobileRequests("login_detour").isEmpty());
            // Choosing later must reach login_detour as optin_status later, and the login must
            // still finish on the account screen.
            assertTrue(server.mobileRequests("login_detour").get(0).body.contains("\"optin_status\":\"later\""));
            waitUntil(() -> AppSession.getInstance().hasSession() && shows(AccountView.class));
        } finally {
            server.card().setSnapshotPrompt(false);
        }
    }
}
