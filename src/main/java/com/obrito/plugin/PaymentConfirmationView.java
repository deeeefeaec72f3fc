/*
 * Shows the confirmation screen after a payment: a thank-you header, the confirmation number, the
 * account ending, the requested and effective dates, the amount, the source, and a button back to
 * payments. All values are read once in initViews from AppSession's tracker and session state and
 * from PluginConfig. The tracker state is then cleared, so the view must be built before the
 * tracker is reset, and it cannot be rebuilt from the tracker afterwards. Each time the view is
 * attached to a window it announces the header text for accessibility.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrito.plugin.model.Gen5Account;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

class PaymentConfirmationView extends RelativeLayout {
    /**
     * Captured once when the view is created and used for every session and tracker read below.
     */
    final AppSession manager = AppSession.getInstance();
    private TextView thanksView;

    public PaymentConfirmationView(Context context) {
        super(context);
        initViews();
    }


    /**
     * The order is inflate, look up views, apply theme, fill in text, then fetch history and clear
     * the tracker. The clear has to stay after every getTrackerState() read.
     */
    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.sypi_payment_ps_confirmation, this, true);

        thanksView = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_thanks);
        TextView email_to_label = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_email);
        TextView confirmation_number_label = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_confirmation_label);
        TextView confirmation_number_text = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_confirmation);
        TextView account_ending_label = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_pay_to_label);
        TextView account_ending_text = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_pay_to);
        TextView date_requested_label = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_requested_date_label);
        TextView date_requested_text = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_requested_date);
        TextView amount_due_label = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_amount_label);
        TextView amount_due_text = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_amount);
        TextView date_effective_label = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_date_label);
        TextView date_effective_text = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_date);
        TextView payment_from_label = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_source_label);
        TextView payment_from_text = (TextView) findViewById(R.id.sypi_payment_ps_confirmation_text_source);
        AppCompatButton payments_button = (AppCompatButton) findViewById(R.id.sypi_payment_ps_confirmation_button_payments);

        // Every label and value uses the same "font_color" key, so they all share one color.
        ThemeColors.applyFontColor(thanksView, "font_color");
        ThemeColors.applyFontColor(email_to_label, "font_color");
        ThemeColors.applyFontColor(confirmation_number_label, "font_color");
        ThemeColors.applyFontColor(confirmation_number_text, "font_color");
        ThemeColors.applyFontColor(account_ending_label, "font_color");
        ThemeColors.applyFontColor(account_ending_text, "font_color");
        ThemeColors.applyFontColor(date_requested_label, "font_color");
        ThemeColors.applyFontColor(date_requested_text, "font_color");
        ThemeColors.applyFontColor(amount_due_label, "font_color");
        ThemeColors.applyFontColor(amount_due_text, "font_color");
        ThemeColors.applyFontColor(date_effective_label, "font_color");
        ThemeColors.applyFontColor(date_effective_text, "font_color");
        ThemeColors.applyFontColor(payment_from_label, "font_color");
        ThemeColors.applyFontColor(payment_from_text, "font_color");

        // The screen-specific color keys are passed first, followed by the generic "button_color"
        // and "button_font_color" keys.
        ThemeColors.applyButtonColorsWithKeys(payments_button, "pmt_backtoaccount_button_color", "pmt_backtoaccount_button_text_color", "button_color", "button_font_color");

        // When the config has no button text, the localized resource string is used.
        payments_button.setText(PluginConfig.getInstance().getString("pmt_backtoaccount_button_text", getResources().getString(R.string.sypi_back_to_payments)));
        String last_four = null;
        Gen5Account account = manager.getSessionState().getAccount();
        if (account != null) {
            last_four = account.getAccountEnding();
            // Keep only the last token of the account ending
            StringTokenizer token_stream = new StringTokenizer(last_four);
            while (token_stream.hasMoreTokens()) {
                last_four = token_stream.nextToken();
            }
        } else {
            last_four = "";
        }

        // Uses the device's short date format, so the order of day and month follows the user's
        // settings.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
        // The requested date is today's date taken from the device clock, with the time of day
        // dropped when it is rebuilt below. It is not read from the tracker.
        Calendar cal = Calendar.getInstance();
        final int thisYear = cal.get(Calendar.YEAR);
        final int thisMonth = cal.get(Calendar.MONTH);
        final int thisDay = cal.get(Calendar.DAY_OF_MONTH);

        // The tracker holds the effective date as strings. Calendar months are 0-based, so the
        // month is reduced by one; for example, "3" becomes 2, which is March. A non-numeric or
        // null string makes Integer.parseInt throw NumberFormatException, so the view cannot be
        // built.
        final int setYear = Integer.parseInt(manager.getTrackerState().getYear());
        final int setMonth = Integer.parseInt(manager.getTrackerState().getMonth()) - 1;
        final int setDay = Integer.parseInt(manager.getTrackerState().getDay());

        thanksView.setText(PluginConfig.getInstance().getString("pmt_confirmation_header_label_text"));
        // The label text and the tracker's email address are joined with a single space.
        email_to_label.setText(PluginConfig.getInstance().getStringRes("pmt_conf_label_text", R.string.sypi_payments_confirmation_sent_to) + " " + manager.getTrackerState().getEmail());
        confirmation_number_label.setText(PluginConfig.getInstance().getStringRes("pmt_confnum_label_text", R.string.sypi_payments_confirmation_number));
        confirmation_number_text.setText(manager.getTrackerState().getConfirmationNumber());
        account_ending_text.setText(String.format(getContext().getString(R.string.sypi_account_ending_in_x), last_four));
        date_requested_text.setText(dateFormat.format(new GregorianCalendar(thisYear, thisMonth, thisDay).getTime()));
        // The amount string is shown as stored, with a dollar sign in front and no number
        // formatting.
        amount_due_text.setText("$" + manager.getTrackerState().getAmount());
        date_effective_text.setText(dateFormat.format(new GregorianCalendar(setYear, setMonth, setDay).getTime()));
        payment_from_text.setText(manager.getTrackerState().getSource());


        // Navigates to a newly created PaymentsView rather than to an existing one.
        payments_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                PlugInController.getInstance().navigate(PlugInController.Destination.PAYMENT, new PaymentsView(getContext()));

            }
        });

        // Clearing must come after all tracker reads above. announceHeader reads only
        // PluginConfig, so it still works after the clear.
        manager.fetchPaymentHistory();
        manager.getTrackerState().clear();
    }

    /**
     * Runs on every attach, so the header is announced again if the view is detached and attached
     * again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        announceHeader();
    }

    /**
     * Reads the header text from the config again instead of from thanksView. Because it uses the
     * same key as the header in initViews, the announced text matches the displayed text.
     */
    private void announceHeader() {
        PluginConfig config = PluginConfig.getInstance();

        String text = config.getString(
            "pmt_confirmation_header_label_text"
        );

        thanksView.announceForAccessibility(text);
    }
}
