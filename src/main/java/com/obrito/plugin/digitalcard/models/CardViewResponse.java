/*
 * Gson-filled reply to a card view request: the success flag, error text and status, the next
 * step, card and partner ids, the card itself, and whether an OTP is needed together with the
 * phone numbers and delivery methods to offer.
 */
package com.obrito.plugin.digitalcard.models;

/**
 * Gson model of the mopay_card_view reply.
 */
public class CardViewResponse
{
    /**
     * Boolean wrappers stay null when the reply omits the key, so callers must check before
     * unboxing.
     */
    private Boolean success;
    private String errors;
    private String error_status;
    private String next_step;
    private String card_id;
    private DigitalCard digital_card;
    private String partner_id;
    private Boolean need_otp;
    private OtpPhoneAndDeliveryMethods.MethodOrOption[] delivery_methods;
    private OtpPhoneAndDeliveryMethods.MethodOrOption[] phone_numbers;

    public Boolean isSuccess()
    {
        return success;
    }

    public String getErrors()
    {
        return errors;
    }

    public String getErrorStatus()
    {
        return error_status;
    }

    public String getNextStep()
    {
        return next_step;
    }

    public String getCardId()
    {
        return card_id;
    }

    public DigitalCard getDigitalCard()
    {
        return digital_card;
    }

    public String getPartnerId()
    {
        return partner_id;
    }

    public Boolean getNeedOtp()
    {
        return need_otp;
    }

    public OtpPhoneAndDeliveryMethods.MethodOrOption[] getDeliveryMethods()
    {
        return delivery_methods;
    }

    public OtpPhoneAndDeliveryMethods.MethodOrOption[] getPhoneNumbers()
    {
        return phone_numbers;
    }
}
