/*
 * Exercises the payment flow through real view clicks. Each test opens the pay step, chooses an
 * amount in the amounts dialog, and then schedules or submits. It then checks the confirmation,
 * the payments list and the requests the server recorded. The helpers run in a fixed order:
 * openPaymentStep comes before pickAmount or next, and schedule returns with the confirmation
 * screen showing. The retail-backend tests that schedule a payment end by deleting it. The two
 * direct-backend tests switch the server's backend type and refetch the config, and they restore
 * retail_card in finally so a failure cannot leave later tests on the other backend.
 */
package com.obrito.plugin;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Payments tab: making a payment (steps 0-2), the history, editing and deleting a scheduled payment. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends CardAccountTestBase {

    /**
     * Waits for step 0's next button to be both attached and enabled, so callers act only once the
     * step is ready for input.
     */
    private void openPaymentStep() {
        click(R.id.sypi_account_button_pay);
        waitUntil(() -> root().findViewById(R.id.sypi_payment_step0_button_next) != null
                && root().findViewById(R.id.sypi_payment_step0_button_next).isEnabled());
    }

    /** Amount picker: the custom amount when one is given, else the option with that text. */
    private void pickAmount(String option, String custom) {
        click(R.id.sypi_payment_step0_layout_amount);
        // A non-null custom amount wins and option is then ignored, so pickAmount(null, "") types
        // an empty amount rather than picking an option.
        if (custom != null) {
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.sypi_payment_dialog_amounts_edittext_custom)).setText(custom);
        } else {
            RadioGroup group = ShadowDialog.getLatestDialog().findViewById(R.id.sypi_payment_dialog_amounts_list);
            // Every child is scanned, and each RadioButton whose text equals option exactly is
            // checked. A label that matches nothing leaves the group's current choice, and
            // duplicate labels end on the last match.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof RadioButton && option.equals(((RadioButton) group.getChildAt(i)).getText().toString())) {
                    group.check(group.getChildAt(i).getId());
                }
            }
        }
        // Either way the dialog is confirmed, so the step takes the typed or checked amount.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Schedules the default amount in two clicks, step 0's next and then step 1's submit, and
     * returns with the confirmation screen showing.
     */
    private void schedule() {
        openPaymentStep();
        click(R.id.sypi_payment_step0_button_next);
        waitFor(R.id.sypi_payment_ps_step1_button_submit);
        click(R.id.sypi_payment_ps_step1_button_submit);
        waitFor(R.id.sypi_payment_ps_confirmation_button_payments);
    }

    /**
     * Uses the first delete button found and confirms it, then waits until no "PENDING" text
     * remains, which happens only after the list refreshes.
     */
    private void deleteFirstPending() {
        click(R.id.sypi_payments_payment_button_delete);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> !screen().contains("PENDING"));
    }

    @Test
    public void scheduledPaymentShowsInHistoryAndDeletingRemovesIt() {
        loginRetail();
        openPaymentStep();
        assertTrue(screen().contains("$35.00"));
        assertTrue(screen().contains("Everyday Checking (...6789)"));
        pickAmount("$398.45", null);
        assertTrue(screen().contains("$398.45"));
        click(R.id.sypi_payment_step0_button_next);
        waitFor(R.id.sypi_payment_ps_step1_button_submit);
        assertTrue(screen().contains("Schedule payment"));
        click(R.id.sypi_payment_ps_step1_button_submit);
        waitFor(R.id.sypi_payment_ps_confirmation_button_payments);
        // The account's payments list gets the new payment at index 1, after the one already
        // there, so its confirmation number must be on screen.
        String number = server.card().user("retailuser").getAsJsonArray("accounts").get(0).getAsJsonObject()
                .getAsJsonArray("payments").get(1).getAsJsonObject().get("confirmation_number").getAsString();
        assertTrue(screen().contains(number));

        click(R.id.sypi_payment_ps_confirmation_button_payments);
        waitForText("Status: PENDING");
        assertTrue(screen().contains("398.45"));
        deleteFirstPending();
        // Exactly one delete_payment request shows the confirm sent the delete once.
        assertEquals(1, server.mobileRequests("delete_payment").size());
        assertTrue(screen().contains("Status: POSTED"));
    }

    @Test
    public void editingAScheduledPaymentSendsEditPayment() {
        loginRetail();
        schedule();
        click(R.id.sypi_payment_ps_confirmation_button_payments);
        waitForText("Status: PENDING");
        click(R.id.sypi_payments_payment_button_edit);
        waitUntil(() -> root().findViewById(R.id.sypi_payment_step0_button_next) != null
                && root().findViewById(R.id.sypi_payment_step0_button_next).isEnabled());
        pickAmount(null, "20");
        click(R.id.sypi_payment_step0_button_next);
        waitFor(R.id.sypi_payment_ps_step1_button_submit);
        click(R.id.sypi_payment_ps_step1_button_submit);
        waitFor(R.id.sypi_payment_ps_confirmation_button_payments);
        assertTrue(screen().contains("$20.00"));
        click(R.id.sypi_payment_ps_confirmation_button_payments);
        waitForText("Status: PENDING");
        assertTrue(screen().contains("20.00"));
        // The third recorded edit_payment request (index 2) must carry payment_edit_index 0, the
        // pending entry whose edit button was clicked.
        assertTrue(server.mobileRequests("edit_payment").get(2).body.contains("\"payment_edit_index\":0"));
        deleteFirstPending();
    }

    @Test
    public void alreadyScheduledClosesTheStepWithTheServersMessage() {
        loginRetail();
        schedule();
        click(R.id.sypi_payment_ps_confirmation_button_payments);
        waitForText("Status: PENDING");
        // This is the pay button on the payments screen. With a payment already pending, the
        // server's message must close the step (its next button gone) and leave the list showing.
        click(R.id.sypi_payment_button_pay);
        waitUntil(() -> dialogText().contains("already scheduled"));
        waitUntil(() -> root().findViewById(R.id.sypi_payment_step0_button_next) == null);
        assertTrue(screen().contains("Status: PENDING"));
        deleteFirstPending();
    }

    @Test
    public void emptyOrTooLargeAmountIsRefused() {
        loginRetail();
        openPaymentStep();
        // An empty custom amount is refused, so the step keeps the $35.00 it showed before.
        pickAmount(null, "");
        assertTrue(screen().contains("$35.00"));
        pickAmount(null, "5000");
        assertTrue(screen().contains("$5,000.00"));
        click(R.id.sypi_payment_step0_button_next);
        // The amounts dialog accepts 5000, but next refuses it with an error dialog and step 0
        // stays shown.
        waitUntil(() -> dialogText().contains("cannot exceed"));
        assertTrue(root().findViewById(R.id.sypi_payment_step0_button_next).isShown());
    }

    @Test
    public void directBackendSchedulesOnSubmitAndShowsTheConfirmation() throws Exception {
        loginRetail();
        // setBackendType changes what the config answer says, and fetchConfig reloads it so the
        // app uses the new backend before the pay step opens.
        server.card().setBackendType("payment_solutions");
        try {
            PluginConfig.fetchConfig();
            openPaymentStep();
            // On this backend, step 0's button reads Submit and one tap schedules without going
            // through step 1.
            assertEquals("Submit", ((TextView) root().findViewById(R.id.sypi_payment_step0_button_next)).getText().toString());
            click(R.id.sypi_payment_step0_button_next);
            waitFor(R.id.sypi_payment_rc_confirmation_button_payments);
            String number = server.card().user("retailuser").getAsJsonArray("accounts").get(0).getAsJsonObject()
                    .getAsJsonArray("payments").get(1).getAsJsonObject().get("confirmation_number").getAsString();
            assertTrue(screen().contains(number));
            assertTrue(screen().contains("is scheduled for"));
        } finally {
            server.card().setBackendType("retail_card");
            PluginConfig.fetchConfig();
        }
    }

    @Test
    public void directBackendEditKeepsTheSourceWhenTheSourceDialogIsCancelled() throws Exception {
        loginRetail();
        server.card().setBackendType("payment_solutions");
        try {
            PluginConfig.fetchConfig();
            openPaymentStep();
            click(R.id.sypi_payment_step0_button_next);
            waitFor(R.id.sypi_payment_rc_confirmation_button_payments);
            click(R.id.sypi_payment_rc_confirmation_button_payments);
            waitForText("Status: PENDING");
            click(R.id.sypi_payments_payment_button_edit);
            waitUntil(() -> root().findViewById(R.id.sypi_payment_step0_button_next) != null
                    && root().findViewById(R.id.sypi_payment_step0_button_next).isEnabled());
            waitUntil(() -> root().findViewById(R.id.sypi_payment_step0_layout_source).hasOnClickListeners());
            click(R.id.sypi_payment_step0_layout_source);
            AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
            // Backing out after choosing that row cancels the source choice. Idling the main
            // looper then runs the queued dismissal before next is clicked.
            sources.getListView().performItemClick(null, 1, 1); // the add-source row
            sources.onBackPressed();
            shadowOf(getMainLooper()).idle();
            click(R.id.sypi_payment_step0_button_next);
            waitUntil(() -> server.mobileRequests("edit_payment").size() == 2);
            // The second edit_payment packet (index 1) must still send bank_accountID "0", showing
            // the cancelled dialog did not replace the chosen source.
            assertEquals("0", packet("edit_payment", 1).get("bank_accountID").getAsString());
        } finally {
            server.card().setBackendType("retail_card");
            PluginConfig.fetchConfig();
        }
    }
}
