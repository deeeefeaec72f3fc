/*
 * Extends Account with the transaction history section of the same JSON object, keeping its header
 * and wrapping each transaction object in a JsonFieldReader.
 */
package com.obrito.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.obrito.plugin.model.Account;

import java.util.ArrayList;
import java.util.List;

public class TransactionHistoryAccount extends Account {

    private String header;
    /**
     * Stays null when the source has no transaction_hist section or its transactions array is
     * missing or empty; it is an empty list when no entry is a JSON object.
     */
    private List<JsonFieldReader> transactions;

    public TransactionHistoryAccount(JsonObject source) {
        super(source);

        JsonObject transactionHistory = JsonTool.getJsonObject(source, "transaction_hist");
        if (transactionHistory != null) {
            header = JsonTool.getStringOrEmpty(transactionHistory, "header");
            JsonArray transactionArray = JsonTool.getJsonArray(transactionHistory, "transactions");
            if (transactionArray != null && transactionArray.size() > 0) {
                transactions = new ArrayList<>();
                for (JsonElement transaction : transactionArray) {
                    // Entries that are not JSON objects, such as strings, numbers or JSON nulls,
                    // are skipped.
                    if (transaction.isJsonObject()) {
                        transactions.add(new JsonFieldReader((JsonObject) transaction));
                    }
                }
            }
        }
    }

    public List<JsonFieldReader> getTransactions() {
        return transactions;
    }
}
