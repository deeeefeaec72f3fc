/*
 * Gson-filled reply to a PIN creation request: the success flag, error text and a nested locator
 * whose id is read back as the card id.
 */
package com.obrito.plugin.digitalcard.models;

/**
 * Gson model of the mopay_pin_create reply; card_locator mirrors the request's {id}.
 */
public class CreatePinResponse
{
    /**
     * Null when the reply omits the key.
     */
    private Boolean success;
    private String errors;
    private CardLocator card_locator;

    public Boolean isSuccess()
    {
        return success;
    }

    public String getErrors()
    {
        return errors;
    }

    public CardLocator getCardLocator()
    {
        return card_locator;
    }

    public static class CardLocator
    {
        private String id;

        public String getCardId()
        {
            return id;
        }
    }
}
