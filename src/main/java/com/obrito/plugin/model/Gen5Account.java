/*
 * Gson-mapped model of one account entry, whose snake_case field names match the JSON keys.
 * parseMultiAccounts maps the available_cards array and then sets each entry's image URL from
 * AppSession, using the card art label. parseAccount maps a single object and rejects it when the
 * amounts or the available credit are missing. The getters substitute values for missing data:
 * card_thumbnail stands in for an empty card art label, "" for an empty ending, and an empty list
 * for a missing history.
 */
package com.obrito.plugin.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.obrito.plugin.AppSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Gen5Account
{
    /**
     * Filled by the two-argument constructor or by parseMultiAccounts, which overwrites it for
     * each mapped entry.
     */
    private String imageUrl;

    private String accountID;
    private String account_ending;

    /**
     * Still read by getCardArtLabel, which prefers it and falls back to card_thumbnail when it is
     * empty.
     */
    @Deprecated
    private String card_art_label;
    private String card_thumbnail;

    private Amounts account_amounts;

    private String snapshot_token;

    private TransactionHistory transaction_hist;

    public static class Amounts
    {
        String current_balance;
        String total_credit_limit;
        String available_credit;
        String payment_due_date;
        String statement_balance;
        String total_min_due;


        public String getAvailableCredit()
        {
            return available_credit;
        }

        public String getTotalCreditLimit()
        {
            return total_credit_limit;
        }

        public String getCurrentBalance()
        {
            return current_balance;
        }

        public String getPaymentDueDate()
        {
            return payment_due_date;
        }

        public String getStatementBalance()
        {
            return statement_balance;
        }

        public String getTotalMinDue()
        {
            return total_min_due;
        }
    }

    public Gen5Account(String url, String accountID)
    {
        imageUrl = url;
        this.accountID = accountID;
    }

    public Gen5Account()
    {
    }

    /**
     * A null root or a missing available_cards array gives a new empty ArrayList.
     */
    public static List<Gen5Account> parseMultiAccounts(JsonObject root)
    {
        if (root == null)
        {
            return new ArrayList<>();
        }
        JsonArray acts = JsonTool.getJsonArray(root, "available_cards");
        if (acts == null)
        {
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        // Gson maps the whole JSON array into an array of accounts in one call.
        Gen5Account[] list = gson.fromJson(acts, Gen5Account[].class);

        if (list != null && list.length > 0)
        {
            for (Gen5Account a : list)
            {
                // The image URL comes from the session lookup for the effective card art label,
                // which may be the thumbnail value.
                a.imageUrl = AppSession.getInstance().getAccountCardArtUrl(a.getCardArtLabel());
            }
        }
        // Arrays.asList returns a fixed-size view of the array, so callers cannot add or remove
        // entries, unlike the mutable empty list returned above.
        return Arrays.asList(list);
    }

    public String getCardArtLabel()
    {
        if (TextUtils.isEmpty(card_art_label))
        {
            return card_thumbnail;
        }
        else
        {
            return card_art_label;
        }
    }

    /**
     * Returns null in four cases: a null root, Gson throwing while mapping (the error is printed
     * and swallowed), missing account_amounts, or empty available_credit.
     */
    public static Gen5Account parseAccount(JsonObject root)
    {
        if (root == null)
        {
            return null;
        }
        Gen5Account account = null;
        try
        {
            Gson gson = new Gson();
            account = gson.fromJson(root, Gen5Account.class);
            // For example, amounts present with available_credit set to "" still yield null, so a
            // non-null result always has a non-empty available credit.
            if (account.getAccountAmounts() == null)
            {
                account = null;
            }
            else if (TextUtils.isEmpty(account.getAccountAmounts().getAvailableCredit()))
            {
                account = null;
            }
        }
        catch (Throwable tr)
        {
            tr.printStackTrace();
        }
        return account;
    }

    public static class Transaction
    {

        String date;
        String value;
        String label;

        public String getDate()
        {
            return date;
        }

        public String getValue()
        {
            return value;
        }

        public String getLabel()
        {
            return label;
        }
    }

    /**
     * Mirrors the transaction_hist object, with a header and a transactions list.
     */
    public static class TransactionHistory
    {
        String header;
        List<Transaction> transactions;

        public String getHeader()
        {
            return header;
        }

        public List<Transaction> getTransactions()
        {
            return transactions;
        }
    }

    public Amounts getAccountAmounts()
    {
        return account_amounts;
    }

    public String getAccountEnding()
    {
        // Null and "" both come back as "".
        if (TextUtils.isEmpty(account_ending))
        {
            return "";
        }
        return account_ending;
    }

    public String getAccountID()
    {
        return accountID;
    }

    public String getSnapshotToken()
    {
        return snapshot_token;
    }

    public TransactionHistory getTransactionHist()
    {
        return transaction_hist;
    }

    /**
     * Returns a new empty list when there is no history object, but still returns null when the
     * history lacks a transactions list.
     */
    public List<Transaction> getTransactions()
    {
        if (transaction_hist == null)
        {
            return new ArrayList<>();
        }
        return transaction_hist.getTransactions();
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String url)
    {
    }

}
