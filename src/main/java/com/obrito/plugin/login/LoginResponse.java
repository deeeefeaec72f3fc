package com.obrito.plugin.login;

import com.obrito.plugin.digitalcard.models.OtpPhoneAndDeliveryMethods.MethodOrOption;

/**
 * Gson model of the parts of a login reply that choose the next step.
 */
public class LoginResponse {

    private String next_step;
    private MethodOrOption[] phone_options;
    private MethodOrOption[] delivery_methods;

    public String getNextStep() {
        return next_step;
    }

    public MethodOrOption[] getPhoneOptions() {
        return phone_options;
    }

    public MethodOrOption[] getDeliveryMethods() {
        return delivery_methods;
    }
}
