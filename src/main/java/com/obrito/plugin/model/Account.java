/*
 * Builds a flat account view in one of two ways. One constructor reads raw JSON field by field
 * through JsonTool and maps transactions with Gson. The other copies an already parsed
 * Gen5Account. parseSnapshotData takes the second route for every card that
 * Gen5Account.parseMultiAccounts finds. Each account keeps its transactions in a single list that
 * is filled during construction and handed out directly by getTransactionHistory.
 */
package com.obrito.plugin.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Account
{

    /**
     * The getter returns this same list, so changes a caller makes to it show up in this account.
     */
    private final List<AccountTransaction> transactionHistory = new ArrayList<>();
    private final String accountEnding;
    private final String currentBalance;
    private final String availableCredit;
    private final String minPaymentDue;
    private final String paymentDueDate;
    private final String cardArtLabel;
    private final String accountId;

    /**
     * Parses account info from a JSON object
     *
     * @param accountJsonObject Json object containing account info
     */
    public Account(JsonObject accountJsonObject)
    {
        // Keep only the last whitespace-separated token of the account ending
        String uid = JsonTool.getStringOrEmpty(accountJsonObject, "account_ending");
        // StringTokenizer splits on spaces, tabs and line breaks, so "Ending in 1234" becomes
        // "1234". An empty or all-blank value yields no tokens, and uid keeps the text it had.
        StringTokenizer st = new StringTokenizer(uid);
        while(st.hasMoreTokens())
        {
            uid = st.nextToken();
        }

        accountEnding = uid;
        cardArtLabel = JsonTool.getStringOrEmpty(accountJsonObject, "card_art_label");
        accountId = JsonTool.getStringOrEmpty(accountJsonObject, "accountID");

        JsonObject amounts = JsonTool.getJsonObject(accountJsonObject, "account_amounts");
        currentBalance = JsonTool.getStringOrEmpty(amounts, "current_balance");
        availableCredit = JsonTool.getStringOrEmpty(amounts, "available_credit");
        minPaymentDue = JsonTool.getStringOrEmpty(amounts, "total_min_due");
        paymentDueDate = JsonTool.getStringOrEmpty(amounts, "payment_due_date");

        JsonObject transactionHist = JsonTool.getJsonObject(accountJsonObject, "transaction_hist");
        JsonArray transactions = JsonTool.getJsonArray(transactionHist, "transactions");
        // History is added only when both the object and its transactions array exist; otherwise
        // the list stays empty.
        if (transactionHist != null && transactions != null)
        {
            Gson gson = new Gson();
            for (JsonElement transactionElement : transactions)
            {
                // Elements that are not JSON objects are skipped silently.
                if (transactionElement.isJsonObject())
                {
                    // Gson fills date, value and label by matching the JSON keys to the field
                    // names; any key that is missing leaves its field null.
                    transactionHistory.add(gson.fromJson(transactionElement.getAsJsonObject(), AccountTransaction.class));
                }
            }
        }

    }

    /**
     * Creates an account from a parsed Gen5Account
     */
    public Account(Gen5Account gen5Account)
    {
        // Unlike the JSON constructor, the ending is kept as given and not cut down to its last
        // token; Gen5Account turns a null or empty ending into "".
        accountEnding = gen5Account.getAccountEnding();

        // The account must carry account_amounts, because amounts is dereferenced without a null
        // check.
        Gen5Account.Amounts amounts = gen5Account.getAccountAmounts();
        currentBalance = amounts.getCurrentBalance();
        availableCredit = amounts.getAvailableCredit();
        minPaymentDue = amounts.getTotalMinDue();
        paymentDueDate = amounts.getPaymentDueDate();

        // Gen5Account returns card_thumbnail when card_art_label is empty.
        cardArtLabel = gen5Account.getCardArtLabel();
        accountId = gen5Account.getAccountID();

        // getTransactions returns an empty list when there is no history, but it passes through
        // null when a history has no transactions list, which the null check below handles.
        addTransactions(gen5Account.getTransactions());
    }

    private void addTransactions(List<Gen5Account.Transaction> rawTransactions)
    {
        if (rawTransactions == null)
        {
            return;
        }
        for (Gen5Account.Transaction t : rawTransactions)
        {
            // The enclosing class can assign the nested class's private fields directly, so this
            // copy needs no setters.
            AccountTransaction transaction = new AccountTransaction();
            transaction.date = t.getDate();
            transaction.value = t.getValue();
            transaction.label = t.getLabel();

            transactionHistory.add(transaction);
        }

    }

    public String getEnding()
    {
        return accountEnding;
    }

    public String getCurrentBalance()
    {
        return currentBalance;
    }

    public String getAvailableCredit()
    {
        return availableCredit;
    }

    public String getMinPaymentDue()
    {
        return minPaymentDue;
    }

    public String getPaymentDueDate()
    {
        return paymentDueDate;
    }

    public String getCardArtLabel()
    {
        return cardArtLabel;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public List<AccountTransaction> getTransactionHistory()
    {
        return transactionHistory;
    }


    /**
     * Parses JSON snapshot into a List of Account objects
     */
    public static List<Account> parseSnapshotData(JsonObject snapshotJsonObject)
    {
        // parseMultiAccounts returns an empty list for a null root or a missing available_cards
        // array, and in that case this method also returns an empty list.
        List<Gen5Account> gen5Accounts = Gen5Account.parseMultiAccounts(snapshotJsonObject);
        List<Account> accounts = new ArrayList<>();

        for (Gen5Account gen5Account : gen5Accounts)
        {
            accounts.add(new Account(gen5Account));
        }

        return accounts;
    }

    /**
     * Lists the scalar fields first, then each transaction as an indented block followed by a
     * blank line.
     */
    @Override public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Account Id : %s\n", getAccountId()));
        sb.append(String.format("Current Balance : %s\n", getCurrentBalance()));
        sb.append(String.format("Available Credit : %s\n", getAvailableCredit()));
        sb.append(String.format("Min Payment Due : %s\n", getMinPaymentDue()));
        sb.append(String.format("Payment Due date : %s\n", getPaymentDueDate()));
        sb.append(String.format("Cart Art Label : %s\n", getCardArtLabel()));

        sb.append("Transactions :\n");
        for (AccountTransaction transaction : getTransactionHistory())
        {
            sb.append(String.format("\t\tLabel : %s\n", transaction.getLabel()));
            sb.append(String.format("\t\tValue : %s\n", transaction.getValue()));
            sb.append(String.format("\t\tDate : %s\n", transaction.getDate()));
            sb.append("\n");
        }
        return sb.append("\n").toString();
    }

    /**
     * Has no setters; its fields are filled either by Gson reflection or by
     * Account.addTransactions.
     */
    public static class AccountTransaction
    {
        private String date;
        private String value;
        private String label;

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


}
