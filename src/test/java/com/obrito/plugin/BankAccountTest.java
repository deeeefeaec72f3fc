/*
 * A Robolectric test that adds a bank account from the payment step's source picker. The routing
 * field must refuse 8 digits and accept 9. Once confirmed, the add_bank_account request carries
 * the nickname, and the new account shows as a source choice.
 */
package com.obrito.plugin;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Adding a bank account from the payment step's source picker. */
@RunWith(RobolectricTestRunner.class)
public class BankAccountTest extends CardAccountTestBase {

    @Test
    public void addedBankAccountBecomesAPaymentSourceAndShortRoutingIsRefused() {
        loginRetail();
        click(R.id.sypi_account_button_pay);
        // Step 0's Next is enabled only once the payment data has loaded; the source row is used
        // after that.
        waitUntil(() -> root().findViewById(R.id.sypi_payment_step0_button_next) != null
                && root().findViewById(R.id.sypi_payment_step0_button_next).isEnabled());
        click(R.id.sypi_payment_step0_layout_source);
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the source picker is the add-bank choice confirmed by the positive button.
        sources.getListView().performItemClick(null, 1, 1);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(R.id.sypi_payment_addbank_step1_button_next);

        type(R.id.sypi_payment_addbank_step1_edittext_routing, "02100002");
        type(R.id.sypi_payment_addbank_step1_edittext_account, "55501234");
        type(R.id.sypi_payment_addbank_step1_edittext_account_confirm, "55501234");
        type(R.id.sypi_payment_addbank_step1_edittext_nickname, "Rainy Day");
        // An 8-digit routing number keeps Next disabled even with matching account fields.
        assertFalse(root().findViewById(R.id.sypi_payment_addbank_step1_button_next).isEnabled());
        click(R.id.sypi_payment_addbank_step1_button_next);
        // Clicking the disabled Next leaves the user on step 1.
        assertTrue(root().findViewById(R.id.sypi_payment_addbank_step1_button_next).isShown());

        // With 9 digits the same form passes to the confirm step, which echoes the routing number.
        type(R.id.sypi_payment_addbank_step1_edittext_routing, "021000021");
        click(R.id.sypi_payment_addbank_step1_button_next);
        waitFor(R.id.sypi_payment_addbank_step2_button_confirm);
        assertTrue(screen().contains("021000021"));
        click(R.id.sypi_payment_addbank_step2_button_confirm);
        waitUntil(() -> root().findViewById(R.id.sypi_payment_step0_button_next) != null
                && root().findViewById(R.id.sypi_payment_step0_button_next).isEnabled());
        assertTrue(server.mobileRequests("add_bank_account").get(0).body.contains("\"account_nickname\":\"Rainy Day\""));
        // the new step's source row opens its picker once its bank accounts have arrived
        Dialog before = ShadowDialog.getLatestDialog();
        // Clicks again on every poll and stops only when the latest dialog differs from the one
        // captured before.
        waitUntil(() -> {
            click(R.id.sypi_payment_step0_layout_source);
            return ShadowDialog.getLatestDialog() != before;
        });
        ListAdapter list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        StringBuilder choices = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            choices.append(list.getItem(i)).append('\n');
        }
        // The new source is listed by nickname plus the last four digits of 55501234.
        assertTrue(choices.toString().contains("Rainy Day (...1234)"));
    }
}
