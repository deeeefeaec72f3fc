/*
 * Robolectric tests of the card application flow, from opening the form through choosing a
 * statement, card art and terms, to OTP verification. They check both outcomes: an income of 30000
 * is approved and 12000 is pending. They also cover host prefill and the form's local and
 * server-side field errors. The private step methods share one order: openForm, then fillForm,
 * then Continue, then chooseStatementCardArtAndAccept, then enterOtp. Each step waits for the next
 * screen's views.
 */
package com.obrito.plugin;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Apply for a card from the login screen's Apply button (PlugInController.openApply) against the
 * stand-in card server, which approves an income of 20000 or more and leaves a lower one pending.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyTest extends CardScreensTestBase {

    @Test
    public void anApplicantWithEnoughIncomeIsApprovedAndCloseLogsOut() {
        openForm();
        fillForm("30000");
        clickText("Continue");
        // Card art index 1 is the one whose content description is checked as "plcc" after
        // approval.
        chooseStatementCardArtAndAccept(1);
        enterOtp();
        waitForText("Credit Line: $ 3000");
        assertTrue(texts(root()).contains("You have been approved for the Fuel Rewards Card"));
        assertEquals("plcc", view(R.id.selectedCardArt).getContentDescription());
        // Reads the apply request at index 1, the one sent after the terms are accepted, and
        // checks its member type and paperless choice.
        JsonObject accept = packet("apply", 1);
        assertEquals("20", accept.get("member_type").getAsString());
        assertTrue(accept.get("enroll_paperless").getAsBoolean());

        // Clears the recorded requests so that the logout count below only sees what the close
        // link triggers.
        server.clearRequests();
        clickSpan(R.id.lnkClose);
        // The device_session request is taken as the sign that closing has settled before logout
        // is counted.
        waitUntil(() -> !server.mobileRequests("device_session").isEmpty());
        assertEquals(1, server.mobileRequests("logout").size());
    }

    @Test
    public void aWrongCodeIsRefusedAndAnApplicantWithLowIncomeIsPendingWithReferenceAndPhone() {
        openForm();
        fillForm("12000");
        clickText("Continue");
        chooseStatementCardArtAndAccept(0);
        ((EditText) view(R.id.otpInputLabel)).setText("000000".equals(server.card().lastOtp()) ? "111111" : "000000");
        click(R.id.btnVerify);
        waitUntil(() -> dialogTexts().contains("The code you entered is incorrect."));
        enterOtp();
        waitForText("Your application reference number is: REF");
        clickSpan(R.id.tvPhoneLink);
        // The phone link must launch a dial intent; Robolectric records it instead of starting it.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1-800-555-0199", dial.getDataString());

        server.clearRequests();
        clickSpan(R.id.tvCloseLink);
        waitUntil(() -> !server.mobileRequests("device_session").isEmpty());
        assertEquals(1, server.mobileRequests("logout").size());
    }

    @Test
    public void theFormTakesTheHostsPrefillRefusesAnEmptyFieldAndShowsTheServersFieldErrors() {
        JsonObject prefill = new JsonObject();
        prefill.addProperty("first_name", "Jo");
        prefill.addProperty("email", "jo@mail.example");
        prefill.addProperty("zip", "7520");
        // Prefill must be set before the form opens so the form can read it when it is built.
        AppSession.getInstance().setPrefillData(new ApplyPreFillData(prefill));
        openForm();
        assertEquals("Jo", field("First Name").getText().toString());
        fillForm("30000");
        field("Last Name").setText("");
        // A 4-digit ZIP passes the local check and is only refused by the server's field errors.
        field("ZIP Code").setText("7520");

        server.clearRequests();
        clickText("Continue");
        assertEquals("Required", String.valueOf(field("Last Name").getError()));
        // An empty required field stops the form locally, so no apply request goes out.
        assertEquals(0, server.mobileRequests("apply").size());

        field("Last Name").setText("Doe");
        clickText("Continue");
        // The ZIP error appears only after the server answers, hence the wait instead of an
        // immediate read.
        waitUntil(() -> field("ZIP Code").getError() != null);
        assertEquals("Enter a 5-digit ZIP code.", field("ZIP Code").getError().toString());

        field("ZIP Code").setText("75201");
        clickText("Continue");
        // Waiting for the option list shows that the form moved on once the ZIP was valid.
        view(R.id.optionList);
        // The email was never typed, so it can only have come from the host's prefill.
        assertEquals("jo@mail.example", packet("apply", 1).get("email").getAsString());
    }

    // ------------------------------------------------------------------ steps

    /** Login screen → Apply → interstitial's call to action → the form. */
    private void openForm() {
        startPlugIn();
        click(R.id.applyButton);
        click(R.id.ctaButton);
        // The form builds asynchronously; its First Name field showing marks it as ready.
        waitUntil(() -> field("First Name") != null);
    }

    private void fillForm(String income) {
        field("First Name").setText("Jo");
        field("Last Name").setText("Doe");
        field("Address").setText("1 Elm St");
        field("City").setText("Dallas");
        field("ZIP Code").setText("75201");
        field("Primary Phone").setText("2145550100");
        field("Annual Net Income").setText(income);
        field("SSN or ITIN").setText("1234");
        field("Date of Birth (MM/DD/YYYY)").setText("01/02/1980");
        // Selects a fixed position in the first shown Spinner of the form.
        find(root(), Spinner.class, null).setSelection(44);
    }

    /** E-bill chosen → card art number cardIndex → terms scrolled, checked and accepted → phone and method. */
    private void chooseStatementCardArtAndAccept(int cardIndex) {
        ListView options = view(R.id.optionList);
        // Row 0 of the option list is the e-bill choice.
        options.performItemClick(options.getChildAt(0), 0, 0);
        click(R.id.btnNext);
        waitUntil(() -> find(root(), CardArt.class, null) != null);
        // Child 2 of the CardArt view holds the selectable card images, indexed by cardIndex.
        ViewGroup cards = (ViewGroup) find(root(), CardArt.class, null).getChildAt(2);
        cards.getChildAt(cardIndex).performClick();
        clickText("Next");
        view(R.id.sypi_web_view).scrollTo(0, 100);
        click(R.id.checkGroup);
        clickSpan(R.id.lnkAcceptAndSubmit);
        click(R.id.btnNext);
        // Waiting for the OTP request ensures that server.card().lastOtp() holds the code just
        // sent.
        waitUntil(() -> !server.mobileRequests("apply_otp_request").isEmpty());
    }

    private void enterOtp() {
        EditText otp = view(R.id.otpInputLabel);
        otp.setText(server.card().lastOtp());
        click(R.id.btnVerify);
    }
}
