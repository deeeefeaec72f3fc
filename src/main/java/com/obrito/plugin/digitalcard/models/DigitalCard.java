/*
 * Holds one digital card's message, number, display name, validity date and CVV as strings,
 * exposed only through getters and printed by toString as labelled lines.
 */
package com.obrito.plugin.digitalcard.models;

import java.io.Serializable;

public class DigitalCard implements Serializable
{

    /**
     * None of these fields has a setter in this class, so their values are assigned from outside
     * the class.
     */
    private String card_message;
    private String card_number;
    private String display_name;
    private String validity_date;
    private String cvv;

    public String getCardMessage()
    {
        return card_message;
    }

    public String getCardNumber()
    {
        return card_number;
    }

    public String getDisplayName()
    {
        return display_name;
    }

    public String getValidityDate()
    {
        return validity_date;
    }

    public String getCvv()
    {
        return cvv;
    }

    @Override
    public String toString()
    {
        // The output begins and ends with a blank line, and each value goes through %s, so a field
        // that was never set prints as null.
        StringBuilder sb = new StringBuilder("\n");

        sb.append(String.format("%s : %s\n", "Display Name", getDisplayName()));
        sb.append(String.format("%s : %s\n", "Card Number", getCardNumber()));
        sb.append(String.format("%s : %s\n", "Validity Date", getValidityDate()));
        sb.append(String.format("%s : %s\n", "CVV", getCvv()));
        sb.append(String.format("%s : %s\n", "Card Message", getCardMessage()));

        return sb.append("\n").toString();
    }
}
