/*
 * Wraps one payment-history JSON object and exposes its raw fields by name. Static helpers turn a
 * response's payment_hist array into entries and pick a user-facing error text from a response.
 */
package com.obrito.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;

import java.util.ArrayList;
import java.util.List;

public class PaymentEntry {

    private JsonObject data;

    public PaymentEntry(JsonObject data) {
        this.data = data;
    }

    /**
     * Returns an empty list, never null, when payment_hist is missing or empty. Elements that are
     * not JSON objects are skipped, so the list can be shorter than the array.
     */
    public static List<PaymentEntry> parseHistory(JsonObject source) {

        List<PaymentEntry> history = new ArrayList<>();

        JsonArray historyArray = JsonTool.getJsonArray(source, "payment_hist");
        if (historyArray != null && historyArray.size() > 0) {

            for (JsonElement item : historyArray) {
                if (item.isJsonObject()) {
                    JsonObject object = (JsonObject) item;
                    history.add(new PaymentEntry(object));
                }
            }
        }

        return history;
    }

    public JsonElement getField(String fieldName) {
        return data.get(fieldName);
    }

    /**
     * A non-empty user_message takes priority. Otherwise the value read from errors is used,
     * falling back to the app's no-payments string. The app context is needed to load that
     * fallback.
     */
    public static String getErrorMessage(JsonObject source) {
        Context appContext = AppSession.getInstance().getAppContext();
        String defaultMessage = appContext.getString(R.string.sypi_payments_none);
        String appMessage = JsonTool.getFirstFromStringOrArray(source, "user_message", null);
        return TextUtils.isEmpty(appMessage) ?
                JsonTool.getFirstFromStringOrArray(source, "errors", defaultMessage) :
                appMessage;
    }
}
