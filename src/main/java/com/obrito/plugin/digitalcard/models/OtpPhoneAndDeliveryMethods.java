package com.obrito.plugin.digitalcard.models;

/**
 * Gson model of a mopay reply that offers OTP phone numbers and delivery methods.
 */
public class OtpPhoneAndDeliveryMethods
{
    private Boolean success;
    private String next_step;
    private String errors;
    private String error_status;
    private MethodOrOption[] phone_numbers;
    private MethodOrOption[] delivery_methods;

    public Boolean isSuccess()
    {
        return success;
    }

    public String getNextStep()
    {
        return next_step;
    }

    public String getErrors()
    {
        return errors;
    }

    public String getErrorStatus()
    {
        return error_status;
    }

    public MethodOrOption[] getPhoneNumbers()
    {
        return phone_numbers;
    }

    public MethodOrOption[] getDeliveryMethods()
    {
        return delivery_methods;
    }

    /**
     * One choice ({id, label}); the id is sent back as delivery_method_id or phone_id.
     */
    public static class MethodOrOption
    {
        private String id;
        private String label;

        public String getMethodId()
        {
            return id;
        }

        public String getLabel()
        {
            return label;
        }
    }
}
