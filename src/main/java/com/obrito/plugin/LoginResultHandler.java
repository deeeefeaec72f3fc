/*
 * Carries a login response through the remaining steps once credentials or an OTP code have been
 * accepted. handleResponse stores account info and dispatches the response. An otp_request next
 * step goes to the OTP screens, an unsuccessful response to handleLoginError, and a successful one
 * to handleAccounts. handleAccounts either finishes, selects the single account, or shows a
 * multi-account selector whose choice returns through selectAccount. A selection may be answered
 * with a CVV or SSN prompt, and both paths end in handleMultiAcctResult. The silent flag and
 * onDone decide whether endings are reported to the caller or handled through progress and logout.
 * resumable decides whether onFlowEnded logs out, and inLoginDialog tracks whether the selector is
 * showing.
 */
package com.obrito.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.obrito.plugin.login.LoginResponse;

import java.util.List;

/**
 * Helper class that can be used by different login steps
 * and contains code common to them.
 */
public class LoginResultHandler {

    /**
     * In silent mode, cancel and flow end only post onDone, handleLoginError stops right after
     * posting it, and handleAccounts does not post it.
     */
    private final boolean silent;
    public final LoginController callbacks;

    /**
     * Index into the session's account summaries, used by the selection and CVV requests. reset
     * sets it to 0, which is the index used when there is a single account.
     */
    private int selectedIndex;
    /**
     * Set by selectAccount, and used to choose CVV or SSN wording in the security prompt.
     */
    private String accountType;
    private final Gson gson = new Gson();
    private AppSession session;
    private PluginConfig strings;
    private final Runnable onDone;
    /**
     * onFlowEnded logs out only while this is true. It is set false when the selector is shown.
     * handleLoginError sets it true only for lock statuses.
     */
    private boolean resumable = true;
    /**
     * True while the multi-account selector is on screen. While true, the security prompt's Cancel
     * navigates back instead of ending the flow.
     */
    public boolean inLoginDialog = false;

    public LoginResultHandler(LoginController callbacks, Runnable onDone, boolean silent) {
        this.silent = silent;
        this.callbacks = callbacks;
        this.onDone = onDone;
        this.session = AppSession.getInstance();
        this.strings = PluginConfig.getInstance();
    }

    public LoginResultHandler(LoginController callbacks, Runnable onDone) {
        this(callbacks, onDone, false);
    }

    /**
     * Returns to the first account and a fresh, resumable flow.
     */
    public void reset() {
        selectedIndex = 0;
        resumable = true;
        accountType = null;
        inLoginDialog = false;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    /**
     * Common processing for a login response.
     * The flow will analyze the response and choose next action:
     * show single or multiple accounts, ask for CVV, etc.
     *
     * @param response response object
     */
    public void handleResponse(JsonObject response) {
        // Account info is stored before dispatch, even for error and OTP responses.
        session.getSessionState().updateAccountInfo(response);
        processLoginResponse(response);
    }

    public void processLoginResponse(JsonObject result) {
        // A null response, or one that maps to null, ends in fail().
        if (result != null) {

            LoginResponse lr = gson.fromJson(result, LoginResponse.class);
            if (lr != null) {
                // An OTP request takes precedence over the success flag. Progress is hidden and
                // the phone and delivery options go to the controller.
                if ("otp_request".equalsIgnoreCase(lr.getNextStep())) {
                    PlugInController.getInstance().hideProgress();
                    callbacks.showOtpStepOne(lr.getPhoneOptions(), lr.getDeliveryMethods());
                    return;
                }

                if (!JsonTool.getBoolean(result, "success", false)) {
                    handleLoginError(result);
                } else {
                    handleAccounts(result);
                }

            } else fail();
        } else fail();

    }

    /**
     * Depending on available account count will request account selection or
     * go to the next step.
     *
     * @param result response with a list of available accounts
     */
    public void handleAccounts(JsonObject result) {
        // PM data and the profile are applied before any branch below.
        callbacks.savePmData(result);

        session.applyProfile(result);

        if (!silent) {
            // Non-silent callers are notified right away, before accounts are parsed, even though
            // the flow may continue.
            UiThreadUtil.post(onDone);
        }

        AccountSession sessionState = session.getSessionState();
        // Image data is cleared before the new summaries replace the old ones.
        sessionState.setImageData("");
        JsonArray available = JsonTool.getJsonArray(result, "available_cards");
        sessionState.parseAccountSummaries(available);

        List<AccountSession.AccountSummary> summaries = sessionState.getAccountSummaries();

        resumable = true; // any from here on is resumable

        // Zero summaries finish at the controller. One summary is requested on this thread at
        // selectedIndex. Two or more hide progress, set resumable to false and show the selector.
        if (summaries.isEmpty()) {
            callbacks.onLoginResponse(result);
        } else {
            // Snapshot opt-in is checked whenever at least one account is present.
            callbacks.checkSnapshotOptIn(result);
            if (summaries.size() > 1) {
                resumable = false;
                PlugInController.getInstance().hideProgress();
                showMultiAcctSelector();
            } else {
                requestSelectedAccount();
            }
        }
    }

    /**
     * Called from the selector with the chosen index. The request runs on the SDK executor while
     * progress is shown.
     */
    public void selectAccount(int index, String accountType) {

        this.selectedIndex = index;
        this.accountType = accountType;

        PlugInController.getInstance().showProgress();
        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                requestSelectedAccount();
            }
        });
    }

    /**
     * Called when the user backs out of the selector. Silent callers are only notified; otherwise
     * progress is shown while the session logs out.
     */
    public void onCancel() {

        this.inLoginDialog = false;

        if (silent) {
            UiThreadUtil.post(onDone);
            return;
        }

        PlugInController.getInstance().showProgress();
        session.logout();
    }

    /**
     * Sends the selected summary's client id, account type and account. A network exception or
     * null response ends in fail().
     */
    private void requestSelectedAccount() {

        SypiRequest request = new SypiRequest("multiacct_select");
        request.addProfileId();

        AccountSession.AccountSummary selected =
                session.getSessionState().getAccountSummaries().get(selectedIndex);
        request.addElement("selected_clientId", selected.getClientId());
        request.addElement("selected_accountType", selected.getAccountType());
        request.addElement("selected_account", selected.getSelectedAccount());

        JsonObject result = null;

        try {
            result = request.fetchResponse();
        } catch (SdkNetworkException e) {
            e.printStackTrace();
        }

        if (result == null) {
            fail();
            return;
        }

        handleMultiAcctResult(result);
    }

    /**
     * Processes response from BE after request sent with {@link #requestSelectedAccount()}
     * or {@link #submitCvv(String)}
     *
     * @param result response
     */
    private void handleMultiAcctResult(final JsonObject result) {

        // Without a fragment context nothing can be shown, so the session is logged out.
        final Context context = AppSession.getFragmentContext();
        if (context == null) {
            session.logout();
            return;
        }

        // check if cvv is required
        final String errorStatus = JsonTool.getString(result, "error_status", "");
        // A CVV check detour opens the prompt with the first error string as its message, or null
        // so the defaults apply.
        if ("detour_multiacct_cvv_check".equalsIgnoreCase(errorStatus)) {

            showCvvDialog(JsonTool.getFirstStringFromArray(result, "errors", null));
        } else {

            // errors may be a string or an array; the first entry is used, otherwise the
            // configurable fallback text.
            final String message = JsonTool.getFirstFromStringOrArray(result, "errors",
                    strings.getStringRes("login_error_popup_text", R.string.sypi_error));

            // Statuses the controller handles end the flow here, before the success flag is even
            // checked.
            if (callbacks.handleErrorStatus(context, errorStatus, message)) {
                onFlowEnded();
                return;
            }

            if (!JsonTool.getBoolean(result, "success", false)) {
                // show error message and quit
                ErrorDialogs.showMessage(message);
                onFlowEnded();
            } else {
                // On success, account info is refreshed from this response before the controller
                // continues.
                session.getSessionState().updateAccountInfo(result);
                // proceed to next step
                callbacks.onLoginResponse(result);
            }
        }
    }

    /**
     * Progress is hidden first because the flow now waits for input.
     */
    private void showCvvDialog(final String message) {
        PlugInController.getInstance().hideProgress();
        final Context context = AppSession.getFragmentContext();
        if (context == null) {
            session.logout();
            return;
        }

        // Dual-card accounts are asked for the card's security code and others for the last four
        // SSN digits. A non-empty server message replaces the default text.
        final boolean isDualCard = AccountSession.isDualCard(accountType);
        String title = isDualCard ? "Enter CVV" : "Enter SSN";
        String defaultMessage;
        if (TextUtils.isEmpty(message)) {
            if (isDualCard) {
                defaultMessage = "For security purposes, please enter the Three Digit Security " +
                        "Code from the back of your card";
            } else {
                defaultMessage = "For security purposes, please enter the last 4 digits of your Social Security Number";
            }
        } else defaultMessage = message;

        @SuppressLint("InflateParams")
        final EditText input =
                (EditText) LayoutInflater.from(context).inflate(R.layout.sypi_cvv_view, null);

        // Not cancelable, so only the two buttons close it.
        ErrorDialogs.showDialog(new AlertDialog.Builder(context)
                .setView(input)
                .setTitle(title)
                .setMessage(defaultMessage)
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opened from the selector, Cancel navigates back to it; otherwise the
                        // flow ends.
                        if (inLoginDialog) {
                            PlugInController.getInstance().goBack();
                        } else {
                            onFlowEnded();
                        }
                    }
                })
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtils.hideKeyboard(context, input);
                        // The text is read before the dialog is dismissed, and the check request
                        // runs on the SDK executor.
                        final String cvv = input.getText().toString();
                        PlugInController.getInstance().showProgress();
                        dialog.dismiss();
                        WelsavelSdk.execute(new Runnable() {
                            @Override
                            public void run() {
                                submitCvv(cvv);
                            }
                        });
                    }
                }));
    }

    /**
     * Sends the entered value with the selected summary's account. The result goes through the
     * same handler as the selection request.
     */
    private void submitCvv(String cvv) {
        SypiRequest request = new SypiRequest("multiacct_cvv_check");
        request.addProfileId();
        request.addElement("cvv", cvv);
        request.addElement("selected_account", session.getSessionState().getAccountSummaries().get(selectedIndex).getSelectedAccount());

        JsonObject result = null;
        try {
            result = request.fetchResponse();
        } catch (SdkNetworkException e) {
            e.printStackTrace();
        }

        if (result == null) {
            fail();
            return;
        }

        handleMultiAcctResult(result);
    }

    /**
     * Silent callers are only notified. Otherwise progress is hidden, and the session logs out
     * only when resumable, so a non-resumable ending leaves the user on the current screen.
     */
    public void onFlowEnded() {
        inLoginDialog = false;
        if (silent) {
            UiThreadUtil.post(onDone);
            return;
        }
        PlugInController.getInstance().hideProgress();
        if (resumable) {
            session.logout();
        }
    }

    /**
     * Posts onDone in both modes, resets login state and logs out whatever resumable holds.
     */
    public void fail() {

        inLoginDialog = false;

        UiThreadUtil.post(onDone);
        callbacks.resetLoginState();
        session.logout();

        inLoginDialog = false;
    }

    void handleLoginError(JsonObject result) {
        inLoginDialog = false;
        // Saved fingerprint credentials are cleared on every login error.
        FingerprintSettings.saveCredentials(null);
        PlugInController.getInstance().hideProgress();
        final Context context = AppSession.getFragmentContext();
        if (context == null) {
            session.logout();
            return;
        }
        UiThreadUtil.post(onDone); // done with whatever we were doing
        if (silent) return;

        final String statusFromBlock = JsonTool.getStringOrEmpty(result, "error_status");
        // unlock_via_fullsite is compared case-sensitively, and the lock statuses
        // case-insensitively.
        boolean toFullSite = statusFromBlock.equals("unlock_via_fullsite");
        boolean lock = statusFromBlock.equalsIgnoreCase("locked") ||
                statusFromBlock.equalsIgnoreCase("system_error") ||
                statusFromBlock.equalsIgnoreCase("inaccessible_ext_bla");

        final String fullSiteUrl = strings.getString("fullsite_url");
        final String errorMessage = JsonTool.getString(result, "errors",
                strings.getStringRes("secques_error_popup_text", R.string.sypi_error));

        // The full-site dialog is used only when a URL is configured. Otherwise a status such as
        // locked makes resumable true, so onFlowEnded logs out. An unlisted status makes it false
        // and leaves the user in place.
        if (toFullSite && !TextUtils.isEmpty(fullSiteUrl)) {
            showFullSiteDialog(context, errorMessage, fullSiteUrl);
        } else {

            // don't allow to go back if locked
            setResumable(lock);

            // An empty message falls back to the generic login error dialog.
            if (TextUtils.isEmpty(errorMessage)) {
                ErrorDialogs.showLoginError();
                onFlowEnded();
            } else {
                ErrorDialogs.showMessage(errorMessage);
                onFlowEnded();
            }
        }
    }

    private void showFullSiteDialog(final Context context, String message, final String url) {

        ErrorDialogs.showDialog(new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.sypi_go_to_site, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logs out before opening the URL. A failure to start the viewer is caught
                        // and only logged.
                        session.logout();

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));

                        try {
                            context.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.sypi_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel ends the flow, which logs out only when resumable.
                                LoginResultHandler.this.onFlowEnded();
                            }
                        }));
    }

    /**
     * Runs on UI thread to create account selection UI
     * and show it of top of currently active view.
     */
    void showMultiAcctSelector() {

        // Built on the UI thread. inLoginDialog becomes true only after navigation, and stays
        // false when the missing context leads to logout.
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {

                final Context context = AppSession.getFragmentContext();
                if (null == context) {
                    session.logout();
                    return;
                }

                MultiAccountSelectView accountSelectView = new MultiAccountSelectView(context);
                accountSelectView.setCallback(LoginResultHandler.this);
                accountSelectView.setAccounts(AppSession.getInstance().getSessionState().getAccountSummaries());
                PlugInController.getInstance().navigate(
                        PlugInController.Destination.LOGIN, accountSelectView, false);

                LoginResultHandler.this.inLoginDialog = true;
            }
        });
    }

}
