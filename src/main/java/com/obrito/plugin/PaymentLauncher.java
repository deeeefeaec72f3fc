package com.obrito.plugin;

import android.content.Context;

/**
 * An interface through which the payment screen is shown.
 */
public interface PaymentLauncher extends DataCollector {

    /**
     * Shows the payment screen.
     *
     * @param owner the context from which the payment screen is launched.
     * @param result the object that will receive the result.
     */
    void showPaymentScreen(Context owner, ResultSink result);
}
