/*
 * Handles the passcode entry screen: it builds a PasscodeVerifyView and enables its verify button
 * only while there is input. It sends either a resend request or the entered code to the server on
 * the SDK's background executor. Responses are read on that worker thread and passed to the
 * SypiFlowController, which shows errors, restarts the flow or continues with the approval result.
 * setPhoneAndMethod must be called before a resend, because the resend request is built from the
 * stored phone and delivery method ids.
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
import com.welsavel.sdk.utility.UiThreadUtil;

import java.lang.ref.WeakReference;

public final class OtpCodeStep implements
        ViewFactory,
        PasscodeVerifyView.VerifyListener {

    private WeakReference<PasscodeVerifyView> currentView =
            new WeakReference<>(null);
    private final SypiFlowController navigator;
    private AppSession settings;
    /**
     * Read when a view is built to decide whether the resend link is shown; reset sets it back to
     * false.
     */
    private boolean resendHidden = false;
    private String phoneId;
    private String deliveryMethodId;

    public OtpCodeStep(SypiFlowController navigator) {
        this.navigator = navigator;
        this.settings = AppSession.getInstance();
        reset();
    }

    @Override
    public View createView(Context context) {
        return buildCodeView(context);
    }

    /**
     * Detaches any current view from this listener and clears the stored ids, so ids from an
     * earlier attempt are not sent with a later resend.
     */
    public void reset() {
        synchronized (this) {
            PasscodeVerifyView oldView = currentView.get();
            if (oldView != null) {
                oldView.setListener(null);
            }
        }

        resendHidden = false;
        phoneId = null;
        deliveryMethodId = null;
    }

    public void setPhoneAndMethod(String phoneId, String deliveryMethodId) {
        this.phoneId = phoneId;
        this.deliveryMethodId = deliveryMethodId;
    }

    /**
     * Synchronized together with getCurrentView and reset, so currentView is swapped in one step.
     * The verify button state is set from the new view's input right away instead of waiting for a
     * text change.
     */
    public synchronized PasscodeVerifyView buildCodeView(Context context) {
        PasscodeVerifyView oldView = currentView.get();
        if (oldView != null) {
            oldView.setListener(null);
        }
        PasscodeVerifyView codeView = new PasscodeVerifyView(context);
        currentView = new WeakReference<>(codeView);
        codeView.setListener(this);
        codeView.setIsResendLinkVisible(!resendHidden);
        codeView.applyTexts();
        updateVerifyButton(codeView);

        EventTracker.trackEvent("Apply",
                "OTP", "OTP Code");

        return codeView;
    }

    @Override
    public void onTextChanged(
            CharSequence s,
            int start,
            int before,
            int count) {
        refreshVerifyButton();
    }

    @Override
    public void onAfterTextChanged(Editable s) {
    }

    private void refreshVerifyButton() {
        updateVerifyButton(getCurrentView());
    }

    /**
     * The button is enabled only for non-empty input: "" disables it and "4" enables it. The view
     * passed in must not be null.
     */
    private void updateVerifyButton(PasscodeVerifyView view) {
        String input = view.getOtpInput();
        view.setEnabledVerifyButton(input.length() > 0);
    }

    private synchronized PasscodeVerifyView getCurrentView() {
        return currentView.get();
    }

    @Override
    public void onCancel() {
        EventTracker.trackEvent("Apply",
                "OTP", "OTP Code", "Cancel");

        navigator.restart();
    }

    @Override
    public void onResend() {
        submitResend();
    }

    /**
     * The UI work (showing the loading indicator, hiding the resend link, clearing the input) runs
     * on the calling thread before the request is queued; only fetchResponse runs on the executor.
     */
    private void submitResend() {
        final SypiRequest request = OtpContactStep.buildOtpRequest(
                deliveryMethodId,
                phoneId);

        PasscodeVerifyView view = getCurrentView();
        PlugInController.getInstance().showLoading();
        view.setIsResendLinkVisible(false);
        view.setInputText("");
        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                handleResendResponse(request);
            }
        });
    }

    /**
     * A network exception is printed and then handled like a null response, which shows the
     * default error. If the "success" flag is false or missing, the flow is restarted and the
     * loading indicator dismissed before the server error is shown.
     */
    private void handleResendResponse(SypiRequest request) {
        JsonObject response = null;
        try {
            response = request.fetchResponse();
        } catch (SdkNetworkException e) {
            e.printStackTrace();
        }

        if (response == null) {
            navigator.showDefaultErrorMessage();
            return;
        }

        boolean success = JsonTool.getBoolean(response, "success", false);
        if (success) {
            PlugInController.getInstance().dismissLoading();
        } else {
            navigator.restart();
            PlugInController.getInstance().dismissLoading();
            navigator.showServerError(response);
        }
    }

    /**
     * Enter submits the code and consumes the key event; other keys return false so the view
     * handles them as usual.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            submitCode();
            return true;
        }
        return false;
    }

    @Override
    public void onVerify() {
        submitCode();
    }

    /**
     * The button state guards this method, so Enter cannot submit empty input. The button is
     * disabled before the request is queued, so a second submit is ignored while a request is
     * pending.
     */
    private void submitCode() {
        PasscodeVerifyView view = getCurrentView();
        if (!view.isVerifyEnabled()) {
            return;
        }

        EventTracker.trackEvent("Apply",
                "OTP", "OTP Code", "Verify");

        view.setEnabledVerifyButton(false);

        CommonUtils.hideKeyboard(view);

        final SypiRequest request = new SypiRequest("apply_otp_submit");
        request.setAutoAuth(false);
        request.addElement("otp", view.getOtpInput());
        PlugInController.getInstance().showLoading();
        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                handleVerifyResponse(request);
            }
        });
    }

    /**
     * On success the whole response goes to onApprovalResponse. On failure, handleDecisionResponse
     * gets the first chance; only if it returns false does this step hide the loading indicator,
     * re-enable verify and show the server error.
     */
    private void handleVerifyResponse(SypiRequest request) {
        JsonObject response = null;
        try {
            response = request.fetchResponse();
        } catch (SdkNetworkException e) {
            e.printStackTrace();
        }
        if (response == null) {
            navigator.showDefaultErrorMessage();
            return;
        }

        boolean success = JsonTool.getBoolean(response, "success", false);
        if (success) {
            navigator.onApprovalResponse(response);
        } else {
            boolean handled = navigator.handleDecisionResponse(response);
            if (!handled) {
                PlugInController.getInstance().hideLoading();
                // Posted because this code runs on the executor thread, and view changes must
                // happen on the UI thread.
                UiThreadUtil.post(enableVerifyRunnable);
                navigator.showServerError(response);
            }
        }
    }

    // Re-enables verification on the UI thread after a rejected code
    private Runnable enableVerifyRunnable = new Runnable() {
        @Override
        public void run() {
            PasscodeVerifyView view = getCurrentView();
            if (view == null) {
                return;
            }

            // The button is forced on and then recomputed from the input, so it stays enabled only
            // if the field still holds text.
            view.setEnabledVerifyButton(true);
            refreshVerifyButton();
        }
    };
}
