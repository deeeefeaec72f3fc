package com.obrito.plugin;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanetra.AppTestBase;
import com.quanetra.obriTo.SynchronyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Apply for a card from the login screen's Apply button (PlugInController.openApply) against the
 * stand-in card server, which approves an income of 20000 or more and leaves a lower one pending.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyTest extends AppTestBase {

    private SynchronyActivity activity;

    @After
    public void leaveNoApplication() {
        AppSession.getInstance().clearPrefillData();
        AppSession.getInstance().logout();
        waitUntil(() -> !AppSession.getInstance().hasSession());
    }

    @Test
    public void anApplicantWithEnoughIncomeIsApprovedAndCloseLogsOut() {
        openForm();
        fillForm("30000");
        clickText("Continue");
        chooseStatementCardArtAndAccept(1);
        enterOtp();
        waitForText("Credit Line: $ 3000");
        assertTrue(texts(root()).contains("You have been approved for the Fuel Rewards Card"));
        assertEquals("plcc", view(R.id.selectedCardArt).getContentDescription());
        JsonObject accept = packet("apply", 1);
        assertEquals("20", accept.get("member_type").getAsString());
        assertTrue(accept.get("enroll_paperless").getAsBoolean());

        server.clearRequests();
        clickSpan(R.id.lnkClose);
        waitUntil(() -> !server.mobileRequests("device_session").isEmpty());
        assertEquals(1, server.mobileRequests("logout").size());
    }

    @Test
    public void anApplicantWithLowIncomeIsPendingWithReferenceAndPhone() {
        openForm();
        fillForm("12000");
        clickText("Continue");
        chooseStatementCardArtAndAccept(0);
        enterOtp();
        waitForText("Your application reference number is: REF");
        clickSpan(R.id.tvPhoneLink);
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
        AppSession.getInstance().setPrefillData(new ApplyPreFillData(prefill));
        openForm();
        assertEquals("Jo", field("First Name").getText().toString());
        fillForm("30000");
        field("Last Name").setText("");
        field("ZIP Code").setText("7520");

        server.clearRequests();
        clickText("Continue");
        assertEquals("Required", String.valueOf(field("Last Name").getError()));
        assertEquals(0, server.mobileRequests("apply").size());

        field("Last Name").setText("Doe");
        clickText("Continue");
        waitUntil(() -> field("ZIP Code").getError() != null);
        assertEquals("Enter a 5-digit ZIP code.", field("ZIP Code").getError().toString());

        field("ZIP Code").setText("75201");
        clickText("Continue");
        view(R.id.optionList);
        assertEquals("jo@mail.example", packet("apply", 1).get("email").getAsString());
    }

    // ------------------------------------------------------------------ steps

    /** Login screen → Apply → interstitial's call to action → the form. */
    private void openForm() {
        server.clearRequests();
        activity = Robolectric.buildActivity(SynchronyActivity.class).setup().get();
        click(R.id.applyButton);
        click(R.id.ctaButton);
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
        find(root(), Spinner.class, null).setSelection(44);
    }

    /** E-bill chosen → card art number cardIndex → terms scrolled, checked and accepted → phone and method. */
    private void chooseStatementCardArtAndAccept(int cardIndex) {
        ListView options = view(R.id.optionList);
        options.performItemClick(options.getChildAt(0), 0, 0);
        click(R.id.btnNext);
        waitUntil(() -> find(root(), CardArt.class, null) != null);
        ViewGroup cards = (ViewGroup) find(root(), CardArt.class, null).getChildAt(2);
        cards.getChildAt(cardIndex).performClick();
        clickText("Next");
        view(R.id.sypi_web_view).scrollTo(0, 100);
        click(R.id.checkGroup);
        clickSpan(R.id.lnkAcceptAndSubmit);
        click(R.id.btnNext);
        waitUntil(() -> !server.mobileRequests("apply_otp_request").isEmpty());
    }

    private void enterOtp() {
        EditText otp = view(R.id.otpInputLabel);
        otp.setText(server.card().lastOtp());
        click(R.id.btnVerify);
    }

    // ------------------------------------------------------------------ views

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private <T extends View> T view(int id) {
        waitUntil(() -> root().findViewById(id) != null && root().findViewById(id).isShown());
        return root().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void clickSpan(int id) {
        TextView text = view(id);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
    }

    private void clickText(String text) {
        find(root(), TextView.class, text).performClick();
    }

    private void waitForText(String text) {
        waitUntil(() -> texts(root()).contains(text));
    }

    private EditText field(String hint) {
        return find(root(), EditText.class, hint);
    }

    /** The first shown view of the type whose text (or, for an EditText, hint) is the given one (any when null). */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && v.isShown() && (text == null
                || text.contentEquals(v instanceof EditText ? ((EditText) v).getHint() : ((TextView) v).getText()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T e = find(((ViewGroup) v).getChildAt(i), type, text);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** The packet of the index-th request of the type the server received. */
    private static JsonObject packet(String type, int index) {
        return JsonParser.parseString(server.mobileRequests(type).get(index).body).getAsJsonArray().get(1).getAsJsonObject();
    }
}
