package com.obrito.plugin;

import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;

/**
 * Fetches the details of the signed-in account (account_fetch) when login did not bring them.
 */
public final class AccountDetails {

    private AccountDetails() {
    }

    /**
     * @return the request, or null without a session or account id
     */
    public static SypiRequest buildRequest() {
        AccountSession state = AppSession.getInstance().getSessionState();
        if (state == null) {
            return null;
        }
        SypiRequest request = new SypiRequest("account_fetch");
        request.useAccountSession();
        request.addElement("accountID", state.getAccountId());
        return request;
    }

    public static void save(JsonObject response) {
        AccountSession state = AppSession.getInstance().getSessionState();
        if (state != null && JsonTool.getBoolean(response, "success", false)) {
            state.updateAccountInfo(response);
        }
    }
}
