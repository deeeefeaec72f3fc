/*
 * Final edit-payment request step: it sends edit_payment with the id given at construction, in the
 * same two forms EditPaymentPage uses, plus the bank account id saved in tracker state for cards
 * that are neither retail nor Gen5.
 */
package com.obrito.plugin;

import android.content.Context;

class EditPaymentRequest extends SchedulePaymentView {
    /**
     * EditPaymentPage fills this with the tracker state's payment id.
     */
    private long accountId;

    public EditPaymentRequest(Context context, long accountId) {
        super(context);
        this.accountId = accountId;
    }

    @Override
    protected String getRequestName() {
        return "edit_payment";
    }

    @Override
    protected void addRequestParams(SypiRequest request) {
        if (!session.isRetailCard() && !session.isGen5()) {
            request.addElement("payment_id", Long.valueOf(accountId));
            request.addElement("bank_accountID", session.getTrackerState().getBankAccountId());
        } else {
            request.addElement("payment_edit_index", Long.valueOf(accountId));
        }
    }
}
