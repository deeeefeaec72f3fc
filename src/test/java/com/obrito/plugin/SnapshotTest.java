package com.obrito.plugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The signed-out snapshot: amounts and recent activity of an opted-in account, and its way back to login. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotTest extends CardAccountTestBase {

    @After
    public void optOut() {
        AppSession.getInstance().setSnapshotOptIn(false);
        server.card().clearSnapshot("retailuser");
        // back to signed out, as the other tests expect
        AppSession.getInstance().getSessionState().setLoginState(AccountSession.LoginState.LOGGED_OUT);
        AppSession.getInstance().getSessionState().setAccountInfo(null);
        // "Make payment" left a payment pending for the next login
        PlugInController.getInstance().reset();
    }

    @Test
    public void retailSnapshotShowsAmountsAndActivityWhileSignedOut() {
        loginRetail();
        // the More tab's snapshot switch does this
        AppSession.getInstance().setSnapshotOptIn(true);
        waitUntil(() -> AppSession.getInstance().hasSnapshot());
        // count only the signed-out fetch (a gen5 test before this one may have fetched its snapshot)
        server.clearRequests();
        PlugInTestBase.logOutAndSettle();
        waitFor(R.id.makePaymentButton);
        waitForText("CHEVRON 0412 DALLAS TX");
        String s = screen();
        for (String text : new String[]{"432.10", "1567.90", "35.00", "01/15/2027", "EXTRAMILE 0412 DALLAS TX", "Log in"}) {
            assertTrue(text, s.contains(text));
        }
        assertEquals(1, server.mobileRequests("fetch_snapshot").size());
        click(R.id.makePaymentButton);
        waitFor(R.id.usernameField);
    }
}
