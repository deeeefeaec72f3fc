/*
 * Drives the password step of sign-in: the login button is enabled only while a password is typed,
 * and Enter or a click encrypts it through AppSession and sends a "login" request with step 2 on
 * the SDK's background executor. A successful response is tracked and passed to
 * LoginResultHandler. A failed one hides progress, re-enables the fields and shows the error, and
 * the fourth failure in a row closes the login. failureCount is shared between these paths and is
 * reset by reset() and by every attachView call.
 */
package com.obrito.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.lang.ref.WeakReference;

public class PasswordStepPresenter
    implements ViewFactory {

    private final LoginController host;
    private final LoginResultHandler progressHelper;

    private AppSession session;
    private PluginConfig strings;

    private WeakReference<PasswordLoginView> viewRef = new WeakReference<>(null);
    /**
     * Consecutive failed attempts; raised in handleFailure and set back to 0 by reset, by
     * attachView, and when it reaches four.
     */
    private int failureCount;

    public PasswordStepPresenter(final LoginController host) {
        this.host = host;
        progressHelper = new LoginResultHandler(host, refreshTask);

        session = AppSession.getInstance();
        strings = PluginConfig.getInstance();
        reset();
    }

    public void reset() {
        failureCount = 0;
        progressHelper.reset();
        attachView(null);
    }

    @Override
    public View createView(final Context context) {
        return attachView(new PasswordLoginView(context));
    }

    /**
     * Rebinding to any view, including null, restarts the failure count. The old view's listener
     * is cleared so it stops calling back here.
     */
    public synchronized PasswordLoginView attachView(final PasswordLoginView view) {
        final PasswordLoginView otherView = viewRef.get();
        if (otherView != null) {
            otherView.setListener(null);
        }

        failureCount = 0;

        viewRef = new WeakReference<>(view);

        if (view != null) {
            view.setListener(this);
            view.setEnabledLoginButton(false);
        }

        return view;
    }

    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            submitPassword();
            return true;
        }
        return false;
    }

    private void submitPassword() {
        final PasswordLoginView view = currentView();
        // With no view or a disabled button nothing happens, which also blocks a repeat submit
        // while the fields are disabled from an earlier one.
        if ((view != null) && view.isLoginEnabled()) {
            try {
                view.disableFields();

                final String password = view.getPassword();
                // Only the encrypted value goes into the request; an exception from encryption or
                // request building is caught below and printed.
                final String encrypted = session.encryptValue(password);

                final SypiRequest request = new SypiRequest("login");
                request.addElement("step", 2);
                request.addElement("password", encrypted);

                // clear the view
                view.setPassword("");
                // The field is cleared only after the password has been read, and the handler is
                // reset so this attempt starts fresh.
                progressHelper.reset();

                final PlugInController nav = PlugInController.getInstance();
                nav.showProgress();

                WelsavelSdk.execute(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(request);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized PasswordLoginView currentView() {
        return viewRef.get();
    }

    private void handleResponse(final SypiRequest request) {
        JsonObject response = null;
        try {
            response = request.fetchResponse();
        } catch (SdkNetworkException e) {
            e.printStackTrace();
        }

        // A network exception leaves response null and goes to progressHelper.fail(); a missing
        // success flag counts as false.
        if (response == null) {
            progressHelper.fail();
        } else {
            final boolean success = JsonTool.getBoolean(response, "success", false);
            if (!success) {
                handleFailure(response);
            } else {
                // The "Remember Me" label is added only when the session has a stored user id.
                if (TextUtils.isEmpty(session.getStoredUserId())) {
                    EventTracker.trackEvent("Account", "Sign In",
                            "Step 2", "Success");
                } else {
                    EventTracker.trackEvent("Account", "Sign In",
                            "Step 2", "Success", "Remember Me");
                }
                progressHelper.processLoginResponse(response);
            }
        }
    }

    /**
     * With no fragment context the error has nowhere to be shown, so the session is logged out
     * instead. Otherwise the fields are re-enabled on the UI thread and the count rises: failures
     * one to three show an error, and the fourth resets the count to 0 and closes the login.
     */
    private void handleFailure(final JsonObject response) {
        final PlugInController nav = PlugInController.getInstance();
        nav.hideProgress();
        EventTracker.trackEvent("Account", "Sign In", "Failure");

        final Context context = AppSession.getFragmentContext();
        if (context == null) {
            session.logout();
            return;
        }

        UiThreadUtil.post(refreshTask);
        nav.hideProgress();

        ++failureCount;

        if (failureCount >= 4) {
            failureCount = 0;
            LoginController.close(null);
        } else {
            final String errorStatus =
                    JsonTool.getString(response, "error_status", "");
            // Used when the response has no "errors" value; it is the configured popup text,
            // itself defaulting to the sypi_error string.
            final String defValue = strings.getStringRes("login_error_popup_text", R.string.sypi_error);
            final String errorMessage = JsonTool.getString(response, "errors", defValue);

            // if the host doesn't use error status, fall back to showing the error message
            // as a dialog
            if (!host.handleErrorStatus(context, errorStatus, errorMessage)) {
                ErrorDialogs.showMessage(errorMessage);
            }
        }
    }

    public void onTextChanged(final CharSequence s, final int start, final int before,
            final int count) {
        refreshLoginState();
    }

    public void refreshLoginState() {
        final PasswordLoginView view = currentView();
        if (view != null) {
            final boolean enabled = !TextUtils.isEmpty(view.getPassword());
            view.setEnabledLoginButton(enabled);
        }
    }

    public void onSubmitClicked(final View v) {
        submitPassword();
    }

    /**
     * Posted after a failure to re-enable the view's fields; does nothing when no view is
     * attached.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            final PasswordLoginView view = currentView();
            if (view != null) {
                view.enableFields();
            }
        }
    };
}
