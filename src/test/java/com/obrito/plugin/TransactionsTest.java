/*
 * Tests the account home's transaction list under the period filter dialog. Picking a month
 * reloads the list with that month's rows and sends the period to the server. Backing out of the
 * dialog applies nothing, and an empty month shows the server's message with no rows. pick opens
 * the dialog and item-clicks an exact label, filter adds OK, and rows counts adapter items only
 * while the list is shown.
 */
package com.obrito.plugin;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import java.util.List;

import org.junit.Test;

import standin.StandInServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The account home's activity list and its period filter. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest extends CardAccountTestBase {

    private void filter(String label) {
        pick(label);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Opens the period dialog and checks the label, without OK. */
    private AlertDialog pick(String label) {
        click(R.id.sypi_activity_button_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items are matched by toString against the label, and each match is item-clicked. The
        // choice takes effect only when the positive button is pressed.
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i).toString())) {
                dialog.getListView().performItemClick(null, i, i);
            }
        }
        return dialog;
    }

    private int rows() {
        RecyclerView list = root().findViewById(R.id.sypi_activity_list);
        // A hidden list counts as zero rows, which is how the empty period reads 0 while its
        // message shows.
        return list.isShown() ? list.getAdapter().getItemCount() : 0;
    }

    @Test
    public void periodFilterListsThatMonthsTransactions() {
        loginRetail();
        waitForText("TEXACO 1190 IRVING TX");
        // Five rows are the default period's transactions before any filter.
        assertEquals(5, rows());
        filter("November 2026");
        // the list's rows are laid out a frame after its adapter holds them
        waitUntil(() -> rows() == 2 && !screen().contains("TEXACO 1190 IRVING TX"));
        assertTrue(screen().contains("CHEVRON 0733 DALLAS TX"));
        assertTrue(screen().contains("PAYMENT - THANK YOU"));
        assertTrue(screen().contains("November 2026"));
        List<StandInServer.Recorded> history = server.mobileRequests("transaction_history");
        // The last transaction_history request must carry the month as MM/YYYY, here 11/2026 for
        // November 2026.
        assertTrue(history.get(history.size() - 1).body.contains("\"transactions_period\":\"11/2026\""));
    }

    @Test
    public void periodPickedThenDismissedWithBackCanStillBeApplied() {
        loginRetail();
        waitForText("TEXACO 1190 IRVING TX");
        // the back key closes the dialog without OK
        pick("November 2026").onBackPressed();
        // Idling the main looper runs the dismissal, so the unchanged count of 5 shows the picked
        // month was not applied.
        shadowOf(getMainLooper()).idle();
        assertEquals(5, rows());
        filter("November 2026");
        waitUntil(() -> rows() == 2 && !screen().contains("TEXACO 1190 IRVING TX"));
    }

    @Test
    public void emptyPeriodShowsTheServersMessage() {
        loginRetail();
        waitForText("TEXACO 1190 IRVING TX");
        filter("September 2026");
        waitForText("There are no transactions for this period.");
        assertEquals(0, rows());
    }
}
