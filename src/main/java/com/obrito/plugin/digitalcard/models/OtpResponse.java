package com.obrito.plugin.digitalcard.models;

/**
 * Gson model of the mopay_otp_request / mopay_otp_submit replies.
 */
public class OtpResponse
{
    private Boolean success;
    private String errors;

    public Boolean isSuccess()
    {
        return success;
    }

    public String getErrors()
    {
        return errors;
    }
}
