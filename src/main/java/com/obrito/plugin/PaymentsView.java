/*
 * Shows the current account's card stub, the payment details that depend on its balance, and a
 * list of past payments, and it routes new-payment, edit and delete actions. All data comes from
 * the shared AppSession. Both sections are drawn when the view is attached, and each is redrawn on
 * its own when the session reports a PAYMENT or ACCOUNT_INFO event. Edit copies the chosen entry
 * into the session's tracker state and then opens EditPaymentPage. Delete asks for confirmation,
 * then sends a delete_payment request asynchronously behind a loading indicator, and on a
 * successful reply asks the session to fetch the payment history again.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.obrito.plugin.model.Gen5Account;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Allows display of payment history and payment action for an account.
 *
 */
public class PaymentsView extends RelativeLayout implements StateListener, PaymentsAdapter.PaymentActionListener {
    /**
     * Shared session singleton; every account, payment and tracker value this view reads or writes
     * goes through it.
     */
    final AppSession session = AppSession.getInstance();

    private ImageView cardImage;
    private TextView endingLabel;
    private TextView endingText;
    private TextView minPaymentLabel;
    private TextView minPaymentText;
    private TextView dueDateLabel;
    private TextView dueDateText;
    private TextView noPaymentOwedText;
    private AppCompatButton payButton;
    private RecyclerView paymentList;
    private TextView errorText;

    /**
     * Receives the payment list in refreshHistory and reports row edit and delete taps back to
     * this view.
     */
    private PaymentsAdapter historyAdapter;

    /**
     * Instantiates a new Payments view.
     *
     * @param context the context in which the view is inflated.
     */
    public PaymentsView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Configures all child views of the layout.
     */
    protected void initViews() {
        // Attaches the inflated layout to this view. The findViewById calls below depend on it
        // having run first, or they would return null.
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_payments, this, true);

        View accountLayout = findViewById(R.id.sypi_payment_layout_account);
        cardImage = (ImageView) findViewById(R.id.sypi_payment_image_card);
        TextView historyHeadLabel = (TextView) findViewById(R.id.sypi_payment_text_history_label);
        TextView historyDisclaimerLabel = (TextView) findViewById(R.id.sypi_payment_text_history_disclaimer_label);
        endingLabel = (TextView) findViewById(R.id.sypi_payment_text_ending_label);
        endingText = (TextView) findViewById(R.id.sypi_payment_text_ending);
        minPaymentLabel = (TextView) findViewById(R.id.sypi_payment_text_min_payment_label);
        minPaymentText = (TextView) findViewById(R.id.sypi_payment_text_min_payment);
        dueDateLabel = (TextView) findViewById(R.id.sypi_payment_text_due_date_label);
        dueDateText = (TextView) findViewById(R.id.sypi_payment_text_due_date);
        noPaymentOwedText = (TextView) findViewById(R.id.sypi_payment_text_no_payment_owed);
        View payLayout = findViewById(R.id.sypi_payment_layout_pay);
        payButton = (AppCompatButton) findViewById(R.id.sypi_payment_button_pay);
        paymentList = (RecyclerView) findViewById(R.id.sypi_payment_list);
        errorText = (TextView) findViewById(R.id.sypi_payment_text_error);

        //Apply the theme to the views.
        ThemeColors.applyBackgroundColor(accountLayout, "background_color_sec");
        ThemeColors.applyBackgroundColor(payLayout, "background_color_sec");
        ThemeColors.applyFontColor(endingLabel, "font_color");
        ThemeColors.applyFontColor(endingText, "font_color");
        ThemeColors.applyFontColor(minPaymentLabel, "font_color");
        ThemeColors.applyFontColor(minPaymentText, "font_color");
        ThemeColors.applyFontColor(dueDateLabel, "font_color");
        ThemeColors.applyFontColor(dueDateText, "font_color");
        ThemeColors.applyFontColor(noPaymentOwedText, "font_color");
        ThemeColors.applyFontColor(historyHeadLabel, "font_color");
        ThemeColors.applyFontColor(historyDisclaimerLabel, "font_color");

        ThemeColors.applyButtonColorsWithKeys(payButton,
                "pmt_makepayment_button_color", "pmt_makepayment_button_text_color",
                "button_color", "button_font_color");

        ThemeColors.applyFontColor(errorText, "font_color");

        //Apply configured (or default) text to views.
        endingLabel.setText(PluginConfig.getInstance().getStringRes("pmt_actending_label_text", R.string.sypi_account_ending));
        // These three labels use getString with no resource fallback, unlike the getStringRes
        // calls around them.
        minPaymentLabel.setText(PluginConfig.getInstance().getString("pmt_mindue_label_text"));
        dueDateLabel.setText(PluginConfig.getInstance().getString("pmt_datedue_label_text"));
        noPaymentOwedText.setText(PluginConfig.getInstance().getString("no_current_balance_text"));
        historyHeadLabel.setText(PluginConfig.getInstance().getStringRes("pmt_hist_header_label_text", R.string.sypi_payments_history));
        historyDisclaimerLabel.setText(PluginConfig.getInstance().getStringRes("pmt_hist_disclaimer_label_text", R.string.sypi_payments_history_disclaimer));
        payButton.setText(PluginConfig.getInstance().getStringRes("pmt_makepayment_button_text", R.string.sypi_payments_make_payment));
        payButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Each tap builds a fresh PaymentStepView and hands it to the controller under the
                // PAYMENT destination.
                PaymentStepView page = new PaymentStepView(getContext());
                PlugInController.getInstance().navigate(PlugInController.Destination.PAYMENT, page, false);
            }
        });

        //Configure the payment list.
        paymentList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        paymentList.setLayoutManager(layoutManager);
        // Passing this view as the action listener is what sends row edit and delete taps to
        // onEditClick and onDeleteClick.
        historyAdapter = new PaymentsAdapter(getContext(), this);
        paymentList.setAdapter(historyAdapter);

        // Registers for session events so that onStateChanged can redraw. Each constructed view
        // registers itself once, here.
        AppSession.getInstance().addListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        // Draws both sections from the session's current state on every attach. Later changes
        // arrive through onStateChanged.
        super.onAttachedToWindow();

        //Refresh the view to show the current account.
        refreshAccount();
        refreshHistory();
    }

    /**
     * Refresh the view to show the new current account information.
     */
    private void refreshAccount() {
        // The banner is bound before the null-account check, so the card image is set even when no
        // account is loaded.
        session.bindBannerView(cardImage);

        //Find the card number.
        Gen5Account account = session.getSessionState().getAccount();
        // With no account, the early return leaves every label as it was last drawn.
        if( account == null )
            return;

        //Card number is the last element in the accountEnding phrase
        String stub = account.getAccountEnding();
        // StringTokenizer splits on whitespace and the loop keeps only the last token, so "Account
        // ending in 1234" yields "1234". An empty ending yields no tokens and leaves stub empty,
        // which hides the ending views below.
        StringTokenizer st = new StringTokenizer(stub);
        while(st.hasMoreTokens())
            stub = st.nextToken();

        // The three strings are used without null checks. minDue and dueDate are tested with
        // isEmpty below, so they must be non-null when a balance is owed.
        Gen5Account.Amounts amounts = account.getAccountAmounts();
        String balance = amounts.getCurrentBalance();
        String minDue = amounts.getTotalMinDue();
        String dueDate = amounts.getPaymentDueDate();

        if (stub.isEmpty()) {
            endingLabel.setVisibility(GONE);
            endingText.setVisibility(GONE);
        } else {
            endingLabel.setVisibility(VISIBLE);
            endingText.setVisibility(VISIBLE);

            endingText.setText(stub);
        }

        //Check the balance.
        Double due = CommonUtils.parseDoubleStripped(balance);

        // Money counts as owed only when the balance parses to a number above zero. A zero
        // balance, or a null from the parser, takes the else branch, which shows the no-balance
        // text and disables the pay button.
        if (due != null && !(due <= 0)) {
            //When this condition is TRUE, there is an amount owed for this account.
            noPaymentOwedText.setVisibility(GONE);

            // Each detail row hides its label and its value together when the source string is
            // empty, so a label never shows without its value.
            if (minDue.isEmpty()) {
                minPaymentLabel.setVisibility(GONE);
                minPaymentText.setVisibility(GONE);
            } else {
                minPaymentText.setText(minDue);
                minPaymentLabel.setVisibility(VISIBLE);
                minPaymentText.setVisibility(VISIBLE);
            }

            if (dueDate.isEmpty()) {
                dueDateLabel.setVisibility(GONE);
                dueDateText.setVisibility(GONE);
            } else {
                dueDateText.setText(dueDate);
                dueDateLabel.setVisibility(VISIBLE);
                dueDateText.setVisibility(VISIBLE);
            }

            payButton.setEnabled(true);
        }
        else {
            //When this condition is TRUE, there is no amount owed for the account.  So we
            //set the layout accordingly.
            noPaymentOwedText.setVisibility(VISIBLE);
            minPaymentLabel.setVisibility(GONE);
            minPaymentText.setVisibility(GONE);
            dueDateLabel.setVisibility(GONE);
            dueDateText.setVisibility(GONE);

            payButton.setEnabled(false);
        }
    }

    /**
     * Called to refresh the payment history from the main state object.
     */
    private void refreshHistory() {
        // An empty list swaps the RecyclerView for errorText, which carries the session's payment
        // message. Otherwise the adapter gets the whole list and the error text is hidden.
        List<PaymentEntry> payments = AppSession.getInstance().getPayments();

        if( payments.isEmpty() ) {
            paymentList.setVisibility(GONE);

            String message = AppSession.getInstance().getPaymentMessage();
            errorText.setText(message);
            errorText.setVisibility(VISIBLE);
        }
        else {
            errorText.setVisibility(GONE);

            historyAdapter.setPayments(payments);
            paymentList.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onStateChanged(StateEvent stateEvent) {
        // Only PAYMENT and ACCOUNT_INFO events redraw anything, and each touches just its own
        // section. All other events are ignored.
        switch(stateEvent) {
            case PAYMENT:
                refreshHistory();
                break;

            case ACCOUNT_INFO:
                refreshAccount();
                break;

            default:
                break;
        }
    }

    @Override
    public void onEditClick(long id) {
        //Get the payment entry for the payment they are editing.
        PaymentEntry payment = null;
        // For retail-card and Gen5 sessions the id is the row's position in the session's payment
        // list. For other sessions it is matched against each entry's numeric payment_id field,
        // and if nothing matches the method returns without navigating.
        if (session.isRetailCard() || session.isGen5()) {
            payment = session.getPayments().get((int) id);
        } else {
            for (PaymentEntry p : session.getPayments()) {
                if (p.getField("payment_id").getAsLong() == id) {
                    payment = p;
                    break;
                }
            }
        }
        if (payment == null) {
            return;
        }

        //Get the date of the payment from the payment entry.
        String dateString = payment.getField("payment_date").getAsString();
        Date paymentDate;
        try {
            // Tries MM/dd/yyyy in the default locale first, then a long US-English form with
            // weekday and month names. If both fail, the payment date falls back to the current
            // date.
            paymentDate = new SimpleDateFormat("MM/dd/yyyy").parse(dateString);
        } catch( ParseException ex ) {
            //If it fails, it must be in a different format.
            SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);
            try {
                paymentDate = formatter.parse(dateString);
            } catch (ParseException e) {
                paymentDate = new Date();
                e.printStackTrace();
            }
        }

        //Parse the date out of the format.
        Calendar cal = Calendar.getInstance();
        cal.setTime(paymentDate);
        // Calendar.MONTH is zero-based, hence the +1 below. A March payment gives 2 here and is
        // stored as "03"; the day is padded the same way, so 7 becomes "07".
        int payYear = cal.get(Calendar.YEAR);
        int payMonth = cal.get(Calendar.MONTH);
        int payDay = cal.get(Calendar.DAY_OF_MONTH);

        //Save all information for the payment.
        session.getTrackerState().setPaymentYear(String.valueOf(payYear));
        session.getTrackerState().setPaymentMonth(String.format("%02d", payMonth + 1));
        session.getTrackerState().setPaymentDay(String.format("%02d", payDay));
        // Every "$" is removed, so "$25.00" is stored as "25.00". SchedulePaymentView adds the
        // sign back for display.
        session.getTrackerState().setAmount(payment.getField("amount").getAsString().replace("$",""));
        session.getTrackerState().setPaymentOption(-1);
        // The bank account id and the bank name are both filled from the same pay_source field.
        session.getTrackerState().setBankAccountId(payment.getField("pay_source").getAsString());
        session.getTrackerState().setBankName(payment.getField("pay_source").getAsString());
        session.getTrackerState().setPaymentId(id);

        //Show the edit payment page.
        EditPaymentPage com = new EditPaymentPage(getContext());
        PlugInController.getInstance().navigate(PlugInController.Destination.PAYMENT, com, false);
    }

    @Override
    public void onDeleteClick(final long id) {
        // Nothing is deleted until the positive button is pressed. Either choice is reported to
        // EventTracker.
        new AlertDialog.Builder( AppSession.getContextForView(this))
                .setMessage(PluginConfig.getInstance().getString("pmt_deleteconfirmation_label_text"))
                .setPositiveButton(R.string.sypi_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventTracker.trackEvent("Payments", "Delete Payment", "Yes");
                        deletePayment(id);
                    }
                })
                .setNegativeButton(R.string.sypi_cancel, new DialogInterface.OnClickListener() {
                    // Here id is the dialog's button id and shadows the payment id. The negative
                    // path only records the event.
                    public void onClick(DialogInterface dialog, int id) {
                        EventTracker.trackEvent("Payments", "Delete Payment", "No");
                    }
                })
                .show();
    }

    /**
     * The request carries the session's account id and the payment id, and deleteCallback handles
     * the reply.
     */
    private void deletePayment(long id) {
        SypiRequest request = new SypiRequest("delete_payment");
        request.addElement("accountID", session.getSessionState().getAccountId());
        request.addElement("payment_id", id);

        // Shown before the async call; deleteCallback dismisses it on both error and success.
        PlugInController.getInstance().showLoading();

        request.executeAsync(deleteCallback);
    }

    //Response call back for delete payment operation.
    private final ResponseCallback deleteCallback = new ResponseCallback() {
        @Override
        public void onError(Exception e) {
            // Transport errors only dismiss the loading indicator and print the trace; no dialog
            // is shown.
            PlugInController.getInstance().dismissLoading();
            e.printStackTrace();
        }

        @Override
        public void onSuccess(JsonObject response) throws IOException {
            PlugInController.getInstance().dismissLoading();

            Logger.info("delete_payment", response.toString());

            // A missing success flag counts as false. On success, the session is asked to fetch
            // the payment history again with a null argument.
            if( JsonTool.getBoolean(response, "success", false) ) {
                AppSession.getInstance().fetchPaymentHistoryWith(null);
            }
            else {
                // The failure dialog is posted to the UI thread and is skipped when the session
                // has no fragment context to build it on.
                UiThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        Context context = AppSession.getFragmentContext();
                        if (null == context) {
                            return;
                        }

                        new AlertDialog.Builder(context)
                                .setMessage(R.string.sypi_error)
                                .setNegativeButton(R.string.sypi_ok, null)
                                .show();
                    }
                });
            }
        }
    };
}
