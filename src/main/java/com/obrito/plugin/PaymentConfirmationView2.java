/*
 * Builds the payment confirmation screen. It inflates its layout into itself and applies theme
 * colours to its texts and back button. It then fills the texts from PluginConfig strings and from
 * the AppSession tracker state. Construction also starts a payment-history fetch and tells the
 * tracker the confirmation was shown. Each time the view is attached to a window, it announces the
 * header text for accessibility.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Payment confirmation view showing the scheduled payment and its confirmation number.
 */
class PaymentConfirmationView2 extends RelativeLayout {

    /**
     * The shared session singleton is taken once, when the view is created; both the tracker
     * values and the history fetch come from it.
     */
    final AppSession paymentController = AppSession.getInstance();
    /**
     * This is kept as a field because announceHeader uses it after initViews has returned.
     */
    private TextView thanksText;

    public PaymentConfirmationView2(Context context) {
        super(context);
        initViews();
    }

    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_payment_rc_confirmation, this, true);
        thanksText = (TextView) findViewById(R.id.sypi_payment_rc_confirmation_text_thanks);
        TextView scheduledText = (TextView) findViewById(R.id.sypi_payment_rc_confirmation_text_scheduled);
        TextView confirmationLabelText = (TextView) findViewById(R.id.sypi_payment_rc_confirmation_text_confirmation_label);
        TextView confirmationText = (TextView) findViewById(R.id.sypi_payment_rc_confirmation_text_confirmation);
        AppCompatButton backButton = (AppCompatButton) findViewById(R.id.sypi_payment_rc_confirmation_button_payments);

        ThemeColors.applyFontColor(thanksText, "font_color");
        ThemeColors.applyFontColor(scheduledText, "font_color");
        ThemeColors.applyFontColor(confirmationLabelText, "font_color");
        ThemeColors.applyFontColor(confirmationText, "font_color");

        ThemeColors.applyButtonColorsWithKeys(backButton, "pmt_backtoaccount_button_color",
                "pmt_backtoaccount_button_text_color", "button_color", "button_font_color");
        // The config value for this key is used if present; otherwise the bundled "back to
        // payments" string is the default.
        backButton.setText(PluginConfig.getInstance().getString("pmt_backtoaccount_button_text", getResources().getString(R.string.sypi_back_to_payments)));

        // Update elements with dynamic content
        thanksText.setText(PluginConfig.getInstance().getString("pmt_confirmation_header_label_text"));
        // The scheduled message and the confirmation number are read from the tracker before
        // onConfirmationShown is called at the end of initViews.
        scheduledText.setText(paymentController.getTrackerState().getScheduledMessage());
        confirmationLabelText.setText(PluginConfig.getInstance().getStringRes("pmt_confnum_label_text", R.string.sypi_payments_confirmation_number));
        confirmationText.setText(paymentController.getTrackerState().getConfirmationNumber());
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is handled by the plugin controller singleton, not by this view.
                PlugInController.getInstance().goBack();
            }
        });

        // The history fetch starts each time this view is constructed, not when it is attached.
        paymentController.fetchPaymentHistory();

        paymentController.getTrackerState().onConfirmationShown();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This runs on every attach, so detaching and reattaching the view announces the header
        // again.
        announceHeader();
    }

    /**
     * Make sure the header is announced when it is ready
     */
    private void announceHeader() {
        // The header is read again from the same config key used for thanksText, not taken from
        // the text currently shown in the view.
        String text = PluginConfig.getInstance().getString("pmt_confirmation_header_label_text");
        thanksText.announceForAccessibility(text);
    }
}
