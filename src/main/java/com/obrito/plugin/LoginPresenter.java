/*
 * Drives the username and password sign-in screen. createLoginView builds a LoginView2, sets its
 * fingerprint checkbox, asks the FingerprintCoordinator to try a fingerprint login, and attaches
 * the view. Attaching fills in any stored user id and applies banners. Each keystroke re-evaluates
 * the login button. Submit or Enter hands submitRunnable to the coordinator; that runnable
 * encrypts the password, builds the request and sends it on the SDK's background executor.
 * sendLoginRequest adds a device fingerprint, then branches to abort, failure dialogs, or the
 * LoginResultHandler on success. refreshRunnable is shared with that handler to re-enable the
 * form.
 */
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

public class LoginPresenter implements ViewFactory {
    private final LoginController callbacks;
    private final LoginResultHandler loginResultHandler;
    private WeakReference<LoginView2> loginViewRef = new WeakReference<LoginView2>(null);
    private final FingerprintCoordinator deviceBinder;
    private AppSession session;
    /**
     * rememberUsername stays true only while the field still shows the stored id unchanged.
     * fingerprintEnabled is taken from the remember checkbox at submit and decides whether the
     * username is stored after success.
     */
    private boolean rememberUsername, fingerprintEnabled;
    private String rememberedUsername;

    @Override
    public View createView(Context context) {
        return createLoginView(context);
    }

    public LoginPresenter(LoginController callbacks) {
        this.callbacks = callbacks;
        // Instance field initialisers, including refreshRunnable, run before the constructor body,
        // so the handler receives a non-null runnable.
        this.loginResultHandler = new LoginResultHandler(callbacks, refreshRunnable);
        this.session = AppSession.getInstance();
        // Starts with no view and cleared flags, and the handler is reset so no earlier selection
        // state carries over.
        clearView();
        loginResultHandler.reset();
        deviceBinder = new FingerprintCoordinator(session, callbacks, session.getCurrentContext());
    }

    public void clearView() {
        attachView(null);
        resetFlags();
    }

    public synchronized LoginView2 createLoginView(Context ctx) {
        LoginView2 loginView = new LoginView2(ctx);
        loginView.setFpCheckBoxChecked(FingerprintSettings.isLoginEnabled());
        deviceBinder.tryFingerprintLogin();
        return attachView(loginView);
    }

    /**
     * The previous view's listener is cleared so it no longer calls back here, and flags are reset
     * before the new view is read. Passing null, as clearView does, only detaches.
     */
    public synchronized LoginView2 attachView(LoginView2 loginView) {

        LoginView2 prev = loginViewRef.get();
        if (null != prev) prev.setListener(null);
        resetFlags();
        loginViewRef = new WeakReference<LoginView2>(loginView);
        if (loginView != null) {
            loginView.setListener(this);

            rememberedUsername = session.getStoredUserId();
            // A stored id pre-fills the field and ticks the remember box. An empty stored id
            // leaves the field blank and the box unticked.
            rememberUsername = !TextUtils.isEmpty(rememberedUsername);
            if (rememberUsername) loginView.setUsername(rememberedUsername);
            loginView.setRememberChecked(rememberUsername);

            callbacks.applyLoginBanners(loginView.getBottomBanner());
        }

        return loginView;
    }

    private void resetFlags() {
        rememberUsername = false;
        fingerprintEnabled = false;
        rememberedUsername = "";
    }

    /**
     * The button is enabled only when both fields hold at least one character.
     */
    private void updateLoginButton(LoginView2 loginView) {
        loginView.setEnabledLoginButton(
                loginView.getUsername().length() > 0 &&
                        loginView.getPassword().length() > 0);

        // Once the username is edited away from the stored one, rememberUsername drops to false.
        // It stays false until the next attachView, so the typed value is used at submit.
        if (rememberUsername && !CommonUtils.equalsNonEmpty(rememberedUsername, loginView.getUsername()))
            rememberUsername = false;
    }

    public void onBannerEvent(StateListener.StateEvent event) {
        LoginView2 view = currentView();
        if (view == null) return;
        // Only BANNERS is handled here.
        switch (event) {
            case BANNERS:
                callbacks.applyLoginBanners(view.getBottomBanner());
                break;
        }
    }

    private synchronized LoginView2 currentView() {
        return loginViewRef.get();
    }

    public void onFirstLinkClick(View unused) {
        callbacks.showTermsAndConditions();
    }

    public void onSecondLinkClick(View unused) {
        callbacks.showPrivacyPolicy();
    }

    public void onThirdLinkClick(View unused) {
        callbacks.showRegisterDialog();
    }

    public void onFourthLinkClick(View unused) {
        callbacks.showApplyDialog();
    }

    public void onUsernameTyped(CharSequence charSequence, int i, int i1, int i2) {
        refreshLoginButton();
    }

    private void refreshLoginButton() {
        updateLoginButton(currentView());
    }

    public void onPasswordTyped(CharSequence charSequence, int i, int i1, int i2) {
        refreshLoginButton();
    }

    public boolean onEnterKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            submitLogin();
            return true;
        }
        return false;
    }


    private void submitLogin() {
        LoginView2 view = currentView();
        // Ignored while the button is disabled, which covers Enter pressed with an empty field.
        if (!view.isLoginButtonEnabled()) return;
        // The coordinator receives submitRunnable together with the fingerprint checkbox state.
        deviceBinder.runWithFingerprint(submitRunnable, view.isFpCheckBoxChecked());
    }

    private final Runnable submitRunnable = new Runnable() {
        @Override
        public void run() {
            final LoginView2 loginView = currentView();

            // An unticked remember box clears the stored id right away. A ticked box stores the
            // username only after a successful response.
            fingerprintEnabled = loginView.isRememberChecked();
            if (!fingerprintEnabled) {
                session.clearUserId();
            }

            try {

                // Inputs stay disabled until refreshRunnable runs, either posted on abort or
                // failure here, or by the result handler.
                loginView.disableInputs();
                final String password = session.encryptValue(loginView.getPassword());
                // The session picks the identifier from the remember flag and the typed username.
                final String username = session.getUserIdentifier(rememberUsername, loginView.getUsername());
                deviceBinder.saveFingerprintLogin(loginView.isFpCheckBoxChecked(), password);

                final SypiRequest request = LoginController.createLoginRequest(username, password);

                PlugInController.getInstance().showProgress();
                // The network call runs off the UI thread. The lines after it run without waiting
                // for the response, so the password field is cleared at once.
                WelsavelSdk.execute(new Runnable() {
                    @Override
                    public void run() {
                        sendLoginRequest(request);
                    }
                });

                EventTracker.trackEvent("Account", "Sign In");
                loginView.setPassword("");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void sendLoginRequest(SypiRequest request) {
        JsonObject result = null;

        try {
            // Any Throwable from the fingerprint or the network leaves result null, which is
            // handled below as an abort.
            String box = DevicePrint.getBlackbox(AppSession.getInstance().getAppContext());
            request.addElement("device_fingerprint", box);
            result = request.fetchResponse();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (result == null) {
            onLoginAborted();
            return;
        }

        // A missing success field counts as failure.
        if (!JsonTool.getBoolean(result, "success", false)) {
            showLoginFailure(result);
            return;
        }

        // After a successful response with the remember box ticked, the masked username is stored
        // before the handler continues the flow.
        if (fingerprintEnabled) {
            LoginView2 view = currentView();
            if (view != null) session.storeMaskedUserId(view.getUsername());
        }
        loginResultHandler.handleResponse(result);
    }

    /**
     * Re-enables the form on the UI thread and resets the controller's login state.
     */
    private void onLoginAborted() {
        UiThreadUtil.post(refreshRunnable);
        callbacks.resetLoginState();
    }

    private void showLoginFailure(JsonObject result) {
        EventTracker.trackEvent("Account", "Sign In", "Failure");

        // Without a fragment context no dialog can be shown, so the session is logged out instead.
        final Context context = AppSession.getFragmentContext();
        if (context == null) {
            session.logout();
            return;
        }

        UiThreadUtil.post(refreshRunnable);
        PlugInController.getInstance().hideProgress();
        PluginConfig strings = PluginConfig.getInstance();
        String statusFromBlock = JsonTool.getStringOrEmpty(result, "error_status");
        // errors falls back to a configurable string, which has a built-in resource default.
        String errorMessage = JsonTool.getString(result, "errors",
                strings.getStringRes("login_error_popup_text", R.string.sypi_error));
        // A generic API error always shows the message directly and skips the controller. Other
        // statuses go to the controller first, and the message is shown only if the controller
        // declines them.
        if ("generic_syf_api_error".equalsIgnoreCase(statusFromBlock)) {

            ErrorDialogs.showMessage(errorMessage);
            return;
        }

        if (callbacks.handleErrorStatus(context, statusFromBlock, errorMessage))
            return;
        ErrorDialogs.showMessage(errorMessage);

    }

    /**
     * Shared with LoginResultHandler as its completion callback. It does nothing once the view is
     * gone.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            LoginView2 view = currentView();
            if (view != null) {
                view.enableInputs();
                updateLoginButton(view);
            }
        }
    };

    public void onSubmitClick(View unused) {
        submitLogin();
    }

}
