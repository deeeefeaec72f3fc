/*
 * Builds a review screen from the payment values earlier screens left in the session's tracker
 * state, and submits them when the user confirms. Construction reads the tracker's date, amount
 * and bank fields and the account's card stub, so those must be set first; the account id is
 * captured at the same moment and reused on submit. Submitting sends a step-2 request whose name
 * and extra fields come from getRequestName and addRequestParams, which subclasses can override. A
 * successful reply stores the confirmation number and email in the tracker state and opens
 * PaymentConfirmationView; a failed reply shows the server's error.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.obrito.plugin.model.Gen5Account;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Common view for showing payment confirmation screens. Shows the information the user has
 * provided for their payment before actually submitting it.
 */
class SchedulePaymentView extends RelativeLayout {
    /**
     * Shared session; its tracker state carries the payment under review from earlier screens.
     */
    final AppSession session = AppSession.getInstance();

    /**
     * Captured when the view is built, so the submit call targets the account that was shown even
     * if the session's account changes before submit.
     */
    private String accountId;

    /**
     * Create new view within the given context.
     *
     * @param context used to inflate the view's contents.
     */
    public SchedulePaymentView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Configures all child views of the layout.
     */
    protected void initViews() {
        PluginConfig pluginConfig = PluginConfig.getInstance();

        //Inflate the view from a layout resource.
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_payment_step1, this, true);

        //Save the account id to use for the submit call.
        accountId = session.getSessionState().getAccountId();

        //Collect the views for reference.
        TextView confirmHeaderLabel = (TextView) findViewById(R.id.sypi_payment_ps_step1_text_schedule_payment);
        TextView payToLabel = (TextView) findViewById(R.id.sypi_payment_ps_step1_text_pay_to_label);
        TextView payToText = (TextView) findViewById(R.id.sypi_payment_ps_step1_text_pay_to);
        TextView reqDateLabel = (TextView) findViewById(R.id.sypi_payment_ps_step1_text_requested_date_label);
        TextView reqDateText = (TextView) findViewById(R.id.sypi_payment_ps_step1_text_requested_date);
        TextView amountLabel = (TextView) findViewById(R.id.sypi_payment_ps_step1_text_amount_label);
        TextView amountText = (TextView) findViewById(R.id.sypi_payment_ps_step1_text_amount);
        TextView payDateLabel = (TextView) findViewById(R.id.sypi_payment_ps_step1_text_date_label);
        TextView payDateText = (TextView) findViewById(R.id.sypi_payment_ps_step1_text_date);
        TextView payFromLabel = (TextView) findViewById(R.id.sypi_payment_ps_step1_text_source_label);
        TextView payFromText = (TextView) findViewById(R.id.sypi_payment_ps_step1_text_source);
        TextView agreementText = (TextView) findViewById(R.id.sypi_payment_ps_step1_text_agreement);
        AppCompatButton editButton = (AppCompatButton) findViewById(R.id.sypi_payment_ps_step1_button_edit);
        AppCompatButton submitButton = (AppCompatButton) findViewById(R.id.sypi_payment_ps_step1_button_submit);

        // Gen5 sessions get no edit button, so the edit path is not offered to them from this
        // screen.
        if(AppSession.getInstance().isGen5()) {
            editButton.setVisibility(GONE);
        }

        //Apply configured (or default) text and header label to view.
        confirmHeaderLabel.setText(pluginConfig.
                getString("pmt_schedulepayment_header_label_text",
                        getResources().getString(R.string.sypi_payments_schedule_payment)));

        //Apply theme to views.
        ThemeColors.applyBackgroundColor(confirmHeaderLabel, "background_color_subnav");
        ThemeColors.applyFontColor(confirmHeaderLabel, "font_color_subnav");
        ThemeColors.applyFontColor(payToLabel, "font_color");
        ThemeColors.applyFontColor(payToText, "font_color");
        ThemeColors.applyFontColor(reqDateLabel, "font_color");
        ThemeColors.applyFontColor(reqDateText, "font_color");
        ThemeColors.applyFontColor(amountLabel, "font_color");
        ThemeColors.applyFontColor(amountText, "font_color");
        ThemeColors.applyFontColor(payDateLabel, "font_color");
        ThemeColors.applyFontColor(payDateText, "font_color");
        ThemeColors.applyFontColor(payFromLabel, "font_color");
        ThemeColors.applyFontColor(payFromText, "font_color");
        ThemeColors.applyFontColor(agreementText, "font_color");
        ThemeColors.applyButtonColors(editButton, "button_color_sec", "button_font_color");
        ThemeColors.applyButtonColors(submitButton, "button_color", "button_font_color");

        //Find the card number.
        Gen5Account account = session.getSessionState().getAccount();
        // Starts empty so that a missing account still formats the pay-to text, with a blank stub.
        // Otherwise only the last whitespace-separated word of the ending phrase is kept.
        String stub = "";
        if( account != null ) {
            //Strip off the original text and just get last word which will be the stub #.
            stub = account.getAccountEnding();
            StringTokenizer st = new StringTokenizer(stub);
            while(st.hasMoreTokens())
                stub = st.nextToken();
        }

        //Get the current date in the users local format.
        DateFormat shortFormat = android.text.format.DateFormat.getDateFormat(getContext());
        // Today's date is rebuilt below from its year, month and day alone, then shown in the
        // device's short date format as the requested date.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        //Parse the payment date the user has selected.
        int payYear, payMonth, payDay;
        // parseInt throws NumberFormatException on a null or non-numeric value, so the tracker's
        // year, month and day must be set before this view is built. The month is stored
        // one-based: "03" becomes 2 for GregorianCalendar.
        payYear = Integer.parseInt(session.getTrackerState().getPaymentYear());
        payMonth = Integer.parseInt(session.getTrackerState().getPaymentMonth()) - 1;
        payDay = Integer.parseInt(session.getTrackerState().getPaymentDay());

        payToLabel.setText(pluginConfig.getStringRes("pmt_payto_label_text", R.string.sypi_payments_pay_to));
        // The localized pattern receives the stub through String.format.
        payToText.setText(String.format(getContext().getString(R.string.sypi_account_ending_in_x), stub));

        reqDateLabel.setText(pluginConfig.getStringRes("pmt_requestdate_label_text", R.string.sypi_payments_requested_date));
        reqDateText.setText(shortFormat.format(
                new GregorianCalendar(year, month, day).getTime()));

        amountLabel.setText(pluginConfig.getStringRes("pmt_amnt_label_text", R.string.sypi_payments_payment_amount));
        // The tracker amount holds no dollar sign, so "25.00" is shown as "$25.00".
        amountText.setText("$" + session.getTrackerState().getAmount());

        payDateLabel.setText(pluginConfig.getStringRes("pmt_date_label_text", R.string.sypi_payments_payment_date));
        payDateText.setText(shortFormat.format(
                new GregorianCalendar(payYear, payMonth, payDay).getTime()));

        payFromLabel.setText(pluginConfig.getStringRes("pmt_source_label_text", R.string.sypi_payments_payment_source));
        payFromText.setText(session.getTrackerState().getBankName());

        agreementText.setText(pluginConfig.getString("pmt_bankauth_label_text"));
        ThemeColors.applyLinkColor(agreementText);

        editButton.setText(pluginConfig.getStringRes("pmt_edit_button_text", R.string.sypi_payments_edit));
        editButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Edit hands control to the controller's edit screen; the button is hidden for
                // Gen5 sessions above.
                PlugInController.getInstance().openEditScreen();
            }
        });

        submitButton.setText(pluginConfig.getStringRes("pmt_submit_button_text", R.string.sypi_submit));
        submitButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                submitPayment();
            }
        });
    }

    /**
     * Submit the payment information to the server.
     */
    private void submitPayment() {
        // Every field comes from the tracker state except accountId, which was captured at
        // construction. payment_date carries only the day, next to separate year and month
        // elements, and step is fixed at 2.
        SypiRequest request = new SypiRequest(getRequestName());
        request.addProfileId();
        request.addElement("step", 2);
        request.addElement("accountID", accountId);
        request.addElement("bank_accountID", session.getTrackerState().getBankAccountId());
        request.addElement("bank_name", session.getTrackerState().getBankName());
        request.addElement("amount", session.getTrackerState().getAmount());
        request.addElement("payment_option", session.getTrackerState().getPaymentOption());
        request.addElement("payment_year", session.getTrackerState().getPaymentYear());
        request.addElement("payment_month", session.getTrackerState().getPaymentMonth());
        request.addElement("payment_date", session.getTrackerState().getPaymentDay());

        // The subclass hook runs after the common fields are added and just before the request is
        // sent.
        addRequestParams(request);

        // The loading indicator is shown before the async call, and both callbacks dismiss it
        // before doing anything else.
        PlugInController.getInstance().showLoading();

        request.executeAsync(paymentCallback);
    }

    /**
     * Operation name for the request; a subclass overrides it to submit to a different operation.
     */
    protected String getRequestName() {
        return "user_payment";
    }

    protected void addRequestParams(SypiRequest request) {
        //NO-OP default
    }

    private final ResponseCallback paymentCallback = new ResponseCallback() {
        @Override
        public void onError(Exception e) {
            // On a transport error the loading indicator goes away and a short message is shown;
            // the screen stays put.
            PlugInController.getInstance().dismissLoading();
            e.printStackTrace();
            ErrorDialogs.showMessage(getResources().getString(R.string.sypi_error));
        }

        @Override
        public void onSuccess(final JsonObject response) throws IOException {
            // Loading is dismissed right away, before the UI work is posted to the UI thread.
            PlugInController.getInstance().dismissLoading();

            Logger.info("user_payment (2)", response.toString());

            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    // Without a fragment context the reply is dropped and nothing is shown.
                    Context context = AppSession.getFragmentContext();
                    if (null == context) {
                        return;
                    }

                    // A missing success flag counts as failure, and the whole response goes to
                    // ErrorDialogs.showError.
                    if (!JsonTool.getBoolean(response, "success", false)) {
                        ErrorDialogs.showError(response);
                    } else {
                        // Absent confirmation fields are stored as empty strings. The confirmation
                        // view is then built with this view's own context, not the fragment
                        // context checked above.
                        session.getTrackerState().setConfirmationNumber(JsonTool.getStringOrEmpty(response, "confirmation_number"));
                        session.getTrackerState().setConfirmationEmail(JsonTool.getStringOrEmpty(response, "confirmation_email"));

                        PaymentConfirmationView confirm = new PaymentConfirmationView(getContext());
                        PlugInController.getInstance().navigate(PlugInController.Destination.PAYMENT, confirm, false);
                    }
                }
            });
        }
    };
}
