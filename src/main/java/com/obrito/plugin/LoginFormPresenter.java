package com.obrito.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.iovation.mobile.android.DevicePrint;

import java.lang.ref.WeakReference;

/**
 * Controller for the default login form.
 */
public class LoginFormPresenter implements ViewFactory {

    /**
     * Weak so the presenter does not keep a discarded view alive; get() may return null once the
     * view is gone.
     */
    private WeakReference<LoginView> formRef = new WeakReference<LoginView>(null);    // Prevents memory leaks
    /**
     * Compared against the typed user ID to detect that the remembered ID was edited.
     */
    private String rememberedUsername;            // Stores the most recently used login ID for determining if it has been modified
    private boolean rememberChecked;              // Tracks the last state of the remember me checkbox
    private boolean rememberIdRequested;          // Set when the user asked to remember the login ID
    private final LoginResultHandler challengeHandler;   // Handles the login result
    private final FingerprintCoordinator loginRequester;// Coordinates fingerprint login
    private final LoginController owner;          // Handles spawning login-related views
    private AppSession session;                   // The current user session

    /**
     * Creates a new instance that delegates transitions to the specified host.
     */
    public LoginFormPresenter(LoginController owner) {
        this.owner = owner;
        // resetTask is a field initializer, so it is already set when the constructor body runs.
        challengeHandler = new LoginResultHandler(owner, resetTask);
        session = AppSession.getInstance();
        // Runs before loginRequester is assigned; reset with a null form touches neither the
        // session nor the requester.
        reset();
        challengeHandler.reset();
        loginRequester = new FingerprintCoordinator(session, owner, session.getCurrentContext());
    }

    /**
     * Resets the view to its initial state.
     */
    public void reset() {
        attachForm(null);
        clearState();
    }

    /**
     * Repeatable logic for showing the login form. Replaces the current form with the new one.
     *
     * @param context For decoding the layout.
     * @return the login form.
     */
    public synchronized LoginView showLoginForm(Context context) {
        LoginView loginView = new LoginView(context);
        boolean fpAvailable = FingerprintSettings.isFingerprintLoginEnabled(context);
        // The fingerprint checkbox starts checked exactly when fingerprint login is enabled.
        loginView.setFpCheckBoxChecked(fpAvailable);
        loginRequester.tryFingerprintLogin();
        return attachForm(loginView);
    }

    /**
     * Updates form state and UI elements after a new form layout has been inflated. This will refresh
     * its state to reflect login options and set a banner.
     *
     * @param form The new form to retrieve options from.
     * @return The attached form, or null if the argument was null.
     */
    private synchronized LoginView attachForm(LoginView form) {
        // Release any references or listeners to the previous
        LoginView previous = formRef.get();
        if (previous != null) {
            previous.setListener(null);
        }
        // Always clear state when switching focus to a new form
        clearState();
        formRef = new WeakReference<LoginView>(form);
        if (form != null) {
            // Attach the form for input changes
            form.setListener(this);

            rememberedUsername = session.getStoredUserId();
            // Remember is prechecked only when a non-empty user ID is stored.
            rememberChecked = !TextUtils.isEmpty(rememberedUsername);
            if (rememberChecked) {
                form.setUsername(rememberedUsername);
            }
            form.setRememberChecked(rememberChecked);
            owner.applyLoginBanners(form.getBottomBanner());
        }
        return form;
    }

    /**
     * Clears any temporary state between logins.
     */
    private void clearState() {
        rememberChecked = false;
        rememberIdRequested = false;
        rememberedUsername = "";
    }

    /**
     * Enables the login button only if the user ID and password fields are non-empty.
     *
     * @param form The form to update.
     */
    private void updateLoginButton(LoginView form) {
        // Disable the login button if text is empty
        form.setEnabledLoginButton(form.getUsername().length() > 0 && form.getPassword().length() > 0);
        // Disable remembering the username if the user ID used to log in was changed
        if (rememberChecked && !CommonUtils.equalsNonEmpty(rememberedUsername, form.getUsername())) {
            rememberChecked = false;
        }
    }

    /**
     * Reloads the banner of the current form when the banners were updated.
     */
    public void onBannersUpdated(StateListener.StateEvent event) {
        LoginView form = getCurrentForm();
        if (form == null) return;
        switch (event) {
            case BANNERS:
                owner.applyLoginBanners(form.getBottomBanner());
                break;
            default:
                break;
        }
    }


    /**
     * Retrieves the latest form object.
     *
     * @return The active form.
     */
    private synchronized LoginView getCurrentForm() {
        return formRef.get();
    }

    /**
     * Displays a page with the terms and conditions.
     *
     * @param button The button firing the event.
     */
    public void onTermsClick(View button) {
        owner.showTermsAndConditions();
    }

    /**
     * Displays a page with the privacy policy.
     *
     * @param button The button firing the event.
     */
    public void onPrivacyClick(View button) {
        owner.showPrivacyPolicy();
    }

    /**
     * Handles the user pressing the registration button.
     *
     * @param button The button firing the event.
     */
    public void onRegisterClick(View button) {
        owner.showRegisterDialog();
    }

    /**
     * Invoked when the Apply button is clicked.
     *
     * @param button The button firing the event.
     */
    public void onApplyClick(View button) {
        owner.showApplyDialog();
    }

    /**
     * Called when the user modifies the login ID. We disable the login button if either of the form
     * fields are empty.
     *
     * @param s      The input.
     * @param start  The start of the selection.
     * @param before The number of characters removed.
     * @param count  The number of characters inserted.
     */
    public void onUsernameChanged(CharSequence s, int start, int before, int count) {
        refreshLoginButton();
    }

    /**
     * Updates the login button of the current form.
     */
    private void refreshLoginButton() {
        LoginView form = getCurrentForm();
        updateLoginButton(form);
    }

    /**
     * Called when the user modifies the password. We disable the login button if either of the form
     * fields are empty.
     *
     * @param s      The input.
     * @param start  The start of the selection.
     * @param before The number of characters removed.
     * @param count  The number of characters inserted.
     */
    public void onPasswordChanged(CharSequence s, int start, int before, int count) {
        refreshLoginButton();
    }

    /**
     * Invoked when the user begins typing in the field for the password. We handle when the user presses
     * the enter key as the same behavior as pressing the button (if enabled).
     *
     * @param view    The control.
     * @param keyCode Any event sent.
     * @param event   The event sent.
     */
    public boolean onKeyPressed(View view, int keyCode, KeyEvent event) {
        // Enter is consumed even when the button is disabled; submitLogin then does nothing.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            submitLogin();
            return true;
        }
        return false;
    }

    /**
     * Invoked when the login button is clicked.
     *
     * @param button The button firing the event.
     */
    public void onSubmitClick(View button) {
        submitLogin();
    }

    /**
     * Submits the login if the enabled flag is set.
     */
    private void submitLogin() {
        LoginView form = getCurrentForm();
        // The enabled state doubles as the validity check, since it requires both fields to be
        // non-empty.
        if (!form.isLoginButtonEnabled()) {
            return; // Ignore when the button isn't usable
        }
        // signInTask runs through the fingerprint coordinator, which receives the checkbox state.
        loginRequester.runWithFingerprint(signInTask, form.isFpCheckBoxChecked());
    }

    /**
     * The task for normally signing in.
     */
    private final Runnable signInTask = new Runnable() {
        @Override
        public void run() {
            LoginView form = getCurrentForm();
            // Captured here and read again after a successful response to decide whether to store
            // the masked ID.
            rememberIdRequested = form.isRememberChecked();
            if (!rememberIdRequested) {
                session.clearUserId();
            }
            try {
                // Disable the login button to prevent duplicate attempts
                form.disableInputs();
                String encryptedPassword = session.encryptValue(form.getPassword());
                // rememberChecked may already be false if the remembered ID was edited, so the
                // typed ID is sent as entered.
                String userId = session.getUserIdentifier(rememberChecked, form.getUsername());
                JsonObject pmData = LoginController.loadPmData();
                loginRequester.saveFingerprintLogin(form.isFpCheckBoxChecked(), encryptedPassword);
                final SypiRequest request = new SypiRequest("login");
                request.addElement("password", encryptedPassword);
                request.addElement("step", 0);
                request.addElement("user", userId);
                if (pmData != null) {
                    request.addElement("pmdata", pmData);
                }
                request.setAutoAuth(false);
                request.removeProfileId();
                PlugInController controller = PlugInController.getInstance();
                // The navigation stack is cleared before the request is issued, so the login form
                // is not returned to on back.
                controller.clearStack();
                // The request is handed to WelsavelSdk.execute so the network call does not run
                // in this task.
                WelsavelSdk.execute(new Runnable() {
                    @Override
                    public void run() {
                        handleSignInResponse(request);
                    }
                });
                // The password field is cleared once the request is scheduled, before any response
                // arrives.
                form.setPassword("");
                EventTracker.trackEvent("Account", "Sign In");
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while building the request re-enables the form so the user can
                // retry.
                form.enableInputs();
            }
        }
    };

    /**
     * Restores the button to an enabled state after an error occurred while attempting to submit the
     * request for login.
     */
    private final Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            LoginView form = getCurrentForm();
            if (form != null) {
                form.enableInputs();
                updateLoginButton(form);
            }
        }
    };

    /**
     * Sends a sign-in request and handles its response. The response is treated as null if an error
     * occurred during the call.
     */
    private void handleSignInResponse(SypiRequest request) {
        // In case of any exception, assume null (which is also the case with network errors)
        JsonObject response;
        try {
            // The device fingerprint is added right before sending; a failure here is treated like
            // a network error.
            String fp = DevicePrint.getBlackbox(AppSession.getInstance().getAppContext());
            request.addElement("device_fingerprint", fp);
            response = request.fetchResponse();
        } catch (Throwable t) {
            t.printStackTrace();
            response = null;
        }
        // Since our server should always send a response, we can assume that this indicates an error
        if (response == null) {
            // A null response covers both network errors and any exception above.
            handleSignInFailure();
        } else if (!JsonTool.getBoolean(response, "success", false)) {
            handleSignInError(response);
        } else {
            // Successfully signed in, so check if we need to remember this ID now that it is valid
            if (rememberIdRequested) {
                LoginView form = getCurrentForm();
                if (form != null) {
                    session.storeMaskedUserId(form.getUsername());
                }
            }

            AccountSession sessionState = session.getSessionState();
            sessionState.updateAccountInfo(response);
            // A pending security question takes precedence over the account handling.
            if (sessionState.updateSecurityQuestion(response)) {
                owner.showChallengeQuestion();
                PlugInController.getInstance().showTutorial();
            } else {
                challengeHandler.handleAccounts(response);
            }
        }
    }

    /**
     * Invoked when the ongoing login attempt could not be performed for any reason.
     */
    private void handleSignInFailure() {
        // The request could not be made
        UiThreadUtil.post(resetTask);
        // Re-enabling the form is posted to the UI thread, while the login state is reset on the
        // current thread.
        owner.resetLoginState();
    }

    /**
     * Handles errors that occurred while trying to sign in.
     *
     * @param response The response holding error information.
     */
    private void handleSignInError(JsonObject response) {
        EventTracker.trackEvent("Account", "Sign In", "Failure");
        // Saved fingerprint credentials are cleared on every server-side login error.
        FingerprintSettings.saveCredentials(null);
        Context context = AppSession.getFragmentContext();
        if (context == null) {
            session.logout();
            return;
        }
        UiThreadUtil.post(resetTask);
        PlugInController.getInstance().dismissOverlay();
        PluginConfig config = PluginConfig.getInstance();
        String status = JsonTool.getStringOrEmpty(response, "error_status");
        // Falls back to the remote-config popup text, then to the local error string, when the
        // response has no errors field.
        String errorMsg = JsonTool.getString(response, "errors", config.getStringRes("login_error_popup_text", R.string.sypi_error));
        // Since LoginFormPresenter handles its own popups, we just handle the generic error case carefully
        if ("generic_syf_api_error".equalsIgnoreCase(status)) {
            ErrorDialogs.showMessage(errorMsg);
        } else if (owner.handleErrorStatus(context, status, errorMsg)) {
            // The owning component handled this
        } else {
            // Show a regular error message and allow the user to log in again
            ErrorDialogs.showMessage(errorMsg);
        }
    }

    @Override
    public View createView(Context context) {
        return showLoginForm(context);
    }
}
