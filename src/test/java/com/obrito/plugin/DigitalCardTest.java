/*
 * Robolectric tests of the digital card: activation by OTP and PIN creation, the signed-out PIN
 * gate with its ten-minute window and its three-wrong-PIN lock, and the host API calls. Before
 * each test the server resets retailuser's card, so every test starts not activated.
 * activateUpToCreatePin drives sign-in, the OTP phone choice, verification and the wait for the
 * create-PIN view. The tests then use createPin or enterPin.
 */
package com.obrito.plugin;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obrito.plugin.widget.BarcodePagerView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DigitalCardTest extends PlugInTestBase {

    /**
     * Clearing requests here lets packet and the request counts see only this test's traffic.
     */
    @Before
    public void cardNotActivated() {
        server.card().resetCard("retailuser");
        server.clearRequests();
    }

    /** Signed in: Activate, the code sent by text to the only phone, then the create-PIN step. */
    private void activateUpToCreatePin() {
        startSignedIn();
        waitUntil(() -> shown(R.id.btnActivation));
        root.findViewById(R.id.btnActivation).performClick();
        // With only one phone on file, Next sends the code without a choice being made.
        waitUntil(() -> shownView(root, OtpPhoneSelectView.class) != null);
        root.findViewById(R.id.btnNext).performClick();
        waitUntil(() -> shownView(root, OtpVerifyView.class) != null);
        ((EditText) root.findViewById(R.id.otpInputLabel)).setText(server.card().lastOtp());
        root.findViewById(R.id.btnVerify).performClick();
        waitUntil(() -> shownView(root, CreateOrResetPinView.class) != null);
    }

    /**
     * Fills both PIN fields and presses Continue; the validation result stays on screen to be
     * checked.
     */
    private void createPin(String pin, String again) {
        ((EditText) root.findViewById(R.id.createPinInput)).setText(pin);
        ((EditText) root.findViewById(R.id.createPinRenter)).setText(again);
        root.findViewById(R.id.btnContinue).performClick();
    }

    @Test
    public void activationThroughOtpAndPinShowsTheCard() {
        activateUpToCreatePin();
        // A 2-digit PIN leaves Continue disabled.
        createPin("24", "24");
        assertFalse(root.findViewById(R.id.btnContinue).isEnabled());
        createPin("2468", "2469");
        assertEquals("Re-enter pin is not equal", ((EditText) root.findViewById(R.id.createPinRenter)).getError().toString());
        createPin("1234", "1234");
        // None of the three Continue attempts, short, mismatched or 1234, sent a PIN to the
        // server.
        assertTrue(server.mobileRequests("mopay_pin_create").isEmpty());

        // the keyboard's Done on a valid, matching PIN sends it
        ((EditText) root.findViewById(R.id.createPinInput)).setText("2468");
        ((EditText) root.findViewById(R.id.createPinRenter)).setText("2468");
        ((EditText) root.findViewById(R.id.createPinRenter)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The card view appearing shows that pressing Done sent the PIN.
        waitUntil(() -> shownView(root, DigitalCardView.class) != null);
        assertTrue(texts(root).contains("6035 3200 1234 4321\nALEX RETAIL\n"));
        tap("Show Details");
        String details = texts(shownView(root, DigitalCardView.class));
        assertTrue(details, details.contains("Expiration: 12/29") && details.contains("CVV: 321"));
        // The barcode pager holds two pages.
        assertEquals(2, shownView(root, BarcodePagerView.class).getAdapter().getCount());
        String sentPin = packet("mopay_pin_create", 0).get("pin").getAsString();
        // The PIN goes out in a different form than typed, yet the server's stored card state
        // reads 2468.
        assertNotEquals("2468", sentPin);
        assertEquals("2468", server.card().user("retailuser").getAsJsonObject("card_state").get("pin").getAsString());
    }

    @Test
    public void signedOutTheCardNeedsThePinForTenMinutesAndLocksAfterThreeWrongPins() {
        activateUpToCreatePin();
        createPin("2468", "2468");
        waitUntil(() -> shownView(root, DigitalCardView.class) != null);
        logOutAndSettle();
        // Once signed out, the activated card asks for its PIN instead of the card.
        waitUntil(() -> shownView(root, EnterPinView.class) != null);

        enterPin("1111");
        waitUntil(() -> dialogText().contains("The PIN you entered is incorrect."));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        enterPin("2468");
        waitUntil(() -> shownView(root, DigitalCardView.class) != null);
        assertTrue(texts(root).contains("6035 3200 1234 4321\nALEX RETAIL\n"));
        // The countdown reads 10:00 or 09:xx, so the ten-minute window has just started.
        assertTrue(texts(root), texts(root).matches("(?s).*\n(10:00|09:\\d\\d)\n.*"));
        // Advancing the main looper by ten minutes ends the window and brings the PIN entry back.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(shownView(root, EnterPinView.class) != null);

        enterPin("1111");
        waitUntil(() -> dialogText().contains("The PIN you entered is incorrect."));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        enterPin("1112");
        waitUntil(() -> dialogText().contains("The PIN you entered is incorrect."));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        enterPin("1113");
        // The third wrong PIN in a row locks the card.
        waitUntil(() -> dialogText().contains("Too many wrong PINs. Reset your PIN to continue."));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // Once locked, even the correct PIN is refused and the card stays hidden.
        enterPin("2468");
        waitUntil(() -> dialogText().contains("Too many wrong PINs."));
        assertNull(shownView(root, DigitalCardView.class));
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The lock dialog's positive button leads to a prompt to log in.
        waitUntil(() -> dialogText().contains("You must log in first."));
    }

    @Test
    public void theHostApiFetchesTheCardTheAccountAndTheOffers() {
        // One slot per call; each holds either the result or the exception, so the wait below ends
        // on either.
        final Object[] got = new Object[4];
        startPlugIn();
        DigitalCardApi.fetchDigitalCard(new SynchronyPlugIn.DigitalCardCallback() {
            public void onSuccess(com.obrito.plugin.digitalcard.models.DigitalCard card) { got[0] = card; }
            public void onFailure(Exception e) { got[0] = e; }
        });
        // Checked without waiting, so the signed-out failure is delivered before fetchDigitalCard
        // returns.
        assertEquals("Must be logged in", ((Exception) got[0]).getMessage());
        activateUpToCreatePin();
        createPin("2468", "2468");
        waitUntil(() -> shownView(root, DigitalCardView.class) != null);
        logOutAndSettle();
        waitUntil(() -> shown(R.id.usernameField));
        // Logging in again goes straight to the activated card.
        logIn();
        waitUntil(() -> shownView(root, DigitalCardView.class) != null);
        assertTrue(texts(shownView(root, DigitalCardView.class)).contains("6035 3200 1234 4321\nALEX RETAIL\n"));
        got[0] = null; // else the wait below could end on the signed-out call's failure
        DigitalCardApi.fetchDigitalCard(new SynchronyPlugIn.DigitalCardCallback() {
            public void onSuccess(com.obrito.plugin.digitalcard.models.DigitalCard card) { got[0] = card; }
            public void onFailure(Exception e) { got[0] = e; }
        });
        AppSession.getInstance().getAccount(new SynchronyPlugIn.AccountCallback() {
            public void onSuccess(com.obrito.plugin.model.Account account) { got[1] = account; }
            public void onFailure(Exception e) { got[1] = e; }
        }, false);
        AppSession.getInstance().getSnapshot(new SynchronyPlugIn.SnapshotCallback() {
            public void onSuccess(java.util.List<com.obrito.plugin.model.Account> accounts) { got[2] = String.valueOf(accounts); }
            public void onFailure(Exception e) { got[2] = e; }
        }, false);
        AppSession.getInstance().getOffers(new SynchronyPlugIn.OffersCallback() {
            public void onSuccess(java.util.List<com.obrito.plugin.model.Offer> offers, java.util.Map<Long, com.obrito.plugin.model.Store> stores) { got[3] = offers.size() + " " + stores.keySet(); }
            public void onFailure(Exception e) { got[3] = e; }
        }, false);
        // The four calls answer asynchronously and in any order.
        waitUntil(() -> got[0] != null && got[1] != null && got[2] != null && got[3] != null);
        assertTrue(String.valueOf(got[0]), got[0] instanceof com.obrito.plugin.digitalcard.models.DigitalCard);
        assertEquals("6035 3200 1234 4321", ((com.obrito.plugin.digitalcard.models.DigitalCard) got[0]).getCardNumber());
        assertEquals("4321", ((com.obrito.plugin.model.Account) got[1]).getEnding());
        // The snapshot call succeeds with an empty account list.
        assertEquals("[]", got[2]);
        // Three offers, with the stores keyed 9001, 9002 and 9003.
        assertEquals("3 [9001, 9002, 9003]", got[3]);
    }

    /**
     * Only sets the text and presses no button; the callers then wait for the result the entered
     * PIN produces.
     */
    private void enterPin(String pin) {
        ((EditText) root.findViewById(R.id.enterPinInput)).setText(pin);
    }
}
