/*
 * Runs the first OTP step, where the user picks a phone number and a delivery method. The
 * controller sets the options, and createOtpView passes them to a new OtpContactView and posts its
 * reset to the UI thread. Next sends a login_otp_request on the SDK executor. Success opens the
 * code screen with the same options and a flag for exhausted request attempts. A null response
 * logs out, and any other failure shows an error. Cancel logs out, and the call action opens the
 * dialer with the selected number.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.obrito.plugin.digitalcard.models.OtpPhoneAndDeliveryMethods;

import java.lang.ref.WeakReference;

public class OtpDeliveryPresenter implements ViewFactory, OtpContactView.OtpContactListener {
    private final LoginController callbacks;
    private AppSession session;
    private OtpPhoneAndDeliveryMethods.MethodOrOption[] phoneOptions;
    private OtpPhoneAndDeliveryMethods.MethodOrOption[] deliveryMethods;
    private WeakReference<OtpContactView> viewRef = new WeakReference<>(null);

    @Override
    public View createView(Context context) {
        return createOtpView(context);
    }

    public OtpDeliveryPresenter(LoginController callbacks) {
        this.callbacks = callbacks;
        this.session = AppSession.getInstance();
        reset();
    }

    /**
     * Detaches any current view and drops the options; the view reference itself is kept.
     */
    public void reset() {
        synchronized (this) {
            OtpContactView view = viewRef.get();
            if (view != null) view.setListener(null);
        }
        clearOptions();
    }

    public void setOptions(OtpPhoneAndDeliveryMethods.MethodOrOption[] phoneOptions,
                           OtpPhoneAndDeliveryMethods.MethodOrOption[] deliveryMethods) {
        this.phoneOptions = phoneOptions;
        this.deliveryMethods = deliveryMethods;
    }

    /**
     * Options must be set before this call, because the view receives them here.
     */
    public synchronized OtpContactView createOtpView(Context context) {
        OtpContactView prev = viewRef.get();
        if (null != prev) prev.setListener(null);
        final OtpContactView view = new OtpContactView(context);
        viewRef = new WeakReference<OtpContactView>(view);
        view.setListener(this);
        view.setOptions(phoneOptions, deliveryMethods);
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                view.reset();
            }
        });
        return view;
    }

    private void clearOptions() {
        deliveryMethods = phoneOptions = null;
    }

    @Override
    public void onCancel() {
        EventTracker.trackEvent("Account", "OTP", "Step1", "Cancel");
        session.logout();
    }

    @Override
    public void onCallPhone() {
        OtpContactView otpContactView = currentView();
        final String phoneNumber = otpContactView.getPhoneNumber();
        // Does nothing when no number is selected. ACTION_DIAL only opens the dialer pre-filled
        // and does not place the call.
        if (TextUtils.isEmpty(phoneNumber)) return;
        String uri = "tel:" + phoneNumber;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        AppSession.getFragmentContext().startActivity(intent);
    }

    private synchronized OtpContactView currentView() {
        return viewRef.get();
    }

    @Override
    public void onNext() {
        EventTracker.trackEvent("Account", "OTP", "Step1", "Next");
        requestOtp();
    }

    private void requestOtp() {
        final OtpContactView contactView = currentView();
        // The request takes the view's currently selected method and phone ids.
        final SypiRequest request = buildOtpRequest(
                contactView.getDeliveryMethodId(), contactView.getPhoneNumberId());
        PlugInController.getInstance().showProgress();
        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                sendOtpRequest(request);
            }
        });
    }

    /**
     * Builds the request from the two ids alone, without reading presenter state.
     */
    static SypiRequest buildOtpRequest(String deliveryMethodId, String phoneNumberId) {
        SypiRequest request = new SypiRequest("login_otp_request");
        request.addElement("delivery_method_id", deliveryMethodId);
        request.addElement("phone_id", phoneNumberId);
        return request;
    }

    private void sendOtpRequest(SypiRequest request) {
        JsonObject response = null;
        try {
            response = request.fetchResponse();
        } catch (SdkNetworkException e) {
            e.printStackTrace();
        }

        // A network exception or null response resets login state and logs out.
        if (response == null) {
            onRequestFailed();
            return;
        }

        PlugInController.getInstance().hideProgress();
        // maxReached is computed before the success check and passed on, so a successful response
        // carrying otp_max_request_attempts_reached opens the code screen with true.
        final boolean maxReached = isMaxRequestsReached(response);
        // On failure only the error dialog is shown, and this screen stays.
        if (JsonTool.getBoolean(response, "success", false)) {
            // otp was sent
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if (viewRef.get() == null) { // we are not on this view anymore
                        session.logout();
                        return;
                    }
                    callbacks.showOtpCode(phoneOptions, deliveryMethods, maxReached);
                }
            });
        } else {
            // otp error, can't proceed
            ErrorDialogs.showLoginErrorFrom(response);
        }
    }

    private static boolean isMaxRequestsReached(JsonObject response) {
        String code = JsonTool.getStringOrEmpty(response, "error_status");
        return "otp_max_request_attempts_reached".equalsIgnoreCase(code);
    }

    private void onRequestFailed() {
        callbacks.resetLoginState();
        session.logout();
    }


}
