/*
 * Runs the OTP code entry screen. createOtpCodeView builds a PasscodeVerifyView, hides the resend
 * link when told to, and keeps the verify button enabled only while the code field is non-empty.
 * Verify or Enter disables the button and sends a login_otp_submit request on the SDK executor.
 * The response goes to a LoginResultHandler, whose completion re-enables the button, or leads to
 * an error dialog, a return to the delivery step, or logout. The phone and delivery options are
 * kept only to reopen the delivery step.
 */
package com.obrito.plugin;

import android.content.Context;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.JsonTool;
import com.obrito.plugin.digitalcard.models.OtpPhoneAndDeliveryMethods;

import java.lang.ref.WeakReference;

public class OtpCodePresenter implements ViewFactory, PasscodeVerifyView.VerifyListener {
    private final LoginController callbacks;
    private final LoginResultHandler loginResultHandler;
    private AppSession session;
    private OtpPhoneAndDeliveryMethods.MethodOrOption[] phoneOptions;
    private OtpPhoneAndDeliveryMethods.MethodOrOption[] deliveryMethods;
    private WeakReference<PasscodeVerifyView> viewRef = new WeakReference<>(null);
    /**
     * When true, the resend link is hidden, and running out of submit attempts logs out instead of
     * reopening the delivery step.
     */
    private boolean hideResendLink = false;

    @Override
    public View createView(Context context) {
        return createOtpCodeView(context);
    }

    public OtpCodePresenter(LoginController callbacks) {
        this.callbacks = callbacks;
        // enableVerifyRunnable is initialised before this body runs, so the handler receives it
        // non-null.
        this.loginResultHandler = new LoginResultHandler(callbacks, enableVerifyRunnable);
        this.session = AppSession.getInstance();
        reset();
    }

    /**
     * Detaches the current view's listener but keeps the reference, then clears the options and
     * the resend flag.
     */
    public void reset() {
        synchronized (this) {
            PasscodeVerifyView view = viewRef.get();
            if (view != null) view.setListener(null);
        }
        hideResendLink = false;
        phoneOptions = null;
        deliveryMethods = null;
    }

    public void setOptions(OtpPhoneAndDeliveryMethods.MethodOrOption[] phoneOptions,
                           OtpPhoneAndDeliveryMethods.MethodOrOption[] deliveryMethods) {

        this.phoneOptions = phoneOptions;
        this.deliveryMethods = deliveryMethods;
    }

    public void setHideResendLink(boolean value) {

        this.hideResendLink = value;
    }

    /**
     * The previous view is detached before the new one is registered, so only the latest view
     * calls back.
     */
    public synchronized PasscodeVerifyView createOtpCodeView(Context context) {
        PasscodeVerifyView prev = viewRef.get();
        if (null != prev) prev.setListener(null);
        PasscodeVerifyView view = new PasscodeVerifyView(context);
        viewRef = new WeakReference<PasscodeVerifyView>(view);
        view.setListener(this);
        view.setIsResendLinkVisible(!hideResendLink);
        view.applyTexts();
        updateVerifyButton(view);
        return view;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        refreshVerifyButton();
    }

    @Override
    public void onAfterTextChanged(Editable editable) {

    }

    private void updateVerifyButton(PasscodeVerifyView view) {
        // Only non-empty input enables verify.
        view.setEnabledVerifyButton(view.getOtpInput().length() > 0);
    }

    private void refreshVerifyButton() {
        updateVerifyButton(currentView());
    }

    private synchronized PasscodeVerifyView currentView() {
        return viewRef.get();
    }


    @Override
    public void onCancel() {
        EventTracker.trackEvent("Account", "OTP", "OTP Code", "Cancel");
        session.logout();
    }

    @Override
    public void onResend() {
        requestResend();
    }

    private void requestResend() {
        callbacks.showOtpStepOne(phoneOptions, deliveryMethods);
    }

    private void onRequestFailed() {
        callbacks.resetLoginState();
        session.logout();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            submitOtp();
            return true;
        }
        return false;
    }

    private void submitOtp() {

        final PasscodeVerifyView optContactView = currentView();
        // The button is disabled before sending, so a second press is stopped by the check above.
        if (!optContactView.isVerifyEnabled()) return;
        optContactView.setEnabledVerifyButton(false);
        CommonUtils.hideKeyboard(optContactView);

        SypiRequest request = new SypiRequest("login_otp_submit");
        // The request always asks to register the device and to regenerate.
        Boolean registerDevice = true;
        Boolean regenerate = true;
        request.addElement("register_device", registerDevice);
        request.addElement("regenerate", regenerate);
        request.addElement("otp", optContactView.getOtpInput());

        PlugInController.getInstance().showProgress();
        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                sendOtp(request);
            }
        });
    }

    private void sendOtp(SypiRequest request) {
        JsonObject result = null;
        try {
            result = request.fetchResponse();
        } catch (SdkNetworkException e) {
            e.printStackTrace();
        }

        // A network exception or null response resets login state and logs out.
        if (result == null) {
            onRequestFailed();
            return;
        }

        final boolean maxReached = isMaxSubmitsReached(result);

        // With resend hidden, running out of attempts ends the session. Otherwise the user returns
        // to the delivery step. A response that is neither maxed out nor successful shows the
        // error and keeps this screen.
        if (maxReached && hideResendLink) {
            PlugInController.getInstance().hideProgress();
            ErrorDialogs.showLoginErrorFrom(result);
            session.logout();
        } else if (maxReached) {
            // offer resend
            PlugInController.getInstance().hideProgress();
            ErrorDialogs.showLoginErrorFrom(result);
            callbacks.showOtpStepOne(phoneOptions, deliveryMethods);
        } else {
            if (JsonTool.getBoolean(result, "success", false)) {
                loginResultHandler.handleResponse(result);
            } else {
                PlugInController.getInstance().hideProgress();
                ErrorDialogs.showLoginErrorFrom(result);
            }
        }
    }

    /**
     * Completion callback of the result handler. The button is forced on and then recomputed from
     * the input, so an empty field leaves it disabled.
     */
    private Runnable enableVerifyRunnable = new Runnable() {
        @Override
        public void run() {
            PasscodeVerifyView verifyView = currentView();
            if (verifyView == null) return;
            verifyView.setEnabledVerifyButton(true);
            refreshVerifyButton();
        }
    };

    @Override
    public void onVerify() {
        EventTracker.trackEvent("Account", "OTP", "OTP Code", "Verify");
        submitOtp();
    }

    /**
     * Case-insensitive match. A missing status reads as empty and gives false.
     */
    private static boolean isMaxSubmitsReached(JsonObject response) {
        String code = JsonTool.getStringOrEmpty(response, "error_status");
        return "otp_max_submit_attempts_reached".equalsIgnoreCase(code);
    }

}
