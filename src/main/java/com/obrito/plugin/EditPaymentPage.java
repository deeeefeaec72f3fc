/*
 * Payment step page for editing an existing payment: it relabels the header, sends edit_payment
 * requests, and adds the payment reference in one of two forms depending on the card kind in the
 * session. The next step is an EditPaymentRequest carrying the same payment id from tracker state.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

class EditPaymentPage extends PaymentStepView {

    public EditPaymentPage(Context context) {
        super(context);

        View headerTextView = findViewById(R.id.sypi_payment_step0_text_make_payment);
        ((TextView)headerTextView).setText(PluginConfig.getInstance().getString("pmt_edit_header_label_text",
                getResources().getString(R.string.sypi_payments_edit)));
    }

    @NonNull
    @Override
    protected String getPageTitle() {
        return "Edit Payment";
    }

    @Override
    protected String getRequestType() {
        return "edit_payment";
    }

    @Override
    protected void onPrepareRequest(SypiRequest request) {
        // Cards that are neither retail nor Gen5 send payment_id plus a bank account id; retail or
        // Gen5 cards send the same number as payment_edit_index instead.
        if (!session.isRetailCard() && !session.isGen5()) {
            request.addElement("payment_id", Long.valueOf(session.getTrackerState().getPaymentId()));
            if (null != sourceNames) {
                String paymentId = session.getTrackerState().getBankAccountId();
                // Matches the stored bank account value against sourceNames, then saves the
                // bankIds entry at that index back to tracker state and adds it to the request;
                // the loop keeps going after a match.
                for (int i = 0; i < sourceNames.length; i++) {
                    if (sourceNames[i].equals(paymentId)) {
                        session.getTrackerState().setBankAccountId(bankIds[i]);
                        request.addElement("bank_accountID", bankIds[i]);
                    }
                }
            }
        } else {
            request.addElement("payment_edit_index", Long.valueOf(session.getTrackerState().getPaymentId()));
        }
    }

    @Override
    protected SchedulePaymentView getNextStepView() {
        return new EditPaymentRequest(getContext(), session.getTrackerState().getPaymentId());
    }
}
