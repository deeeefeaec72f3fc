/*
 * Handles the first OTP screen, where the user picks a phone and a delivery method from options
 * supplied through setOptions. On Next it reads the chosen ids from the view and sends an
 * apply_otp_request on the SDK executor. On success it asks the SypiFlowController to show the
 * code screen with those same ids. buildOtpRequest is public and static so the code step can build
 * the same kind of request for a resend.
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

public final class OtpContactStep implements
        ViewFactory,
        OtpContactView.OtpContactListener {

    private WeakReference<OtpContactView> currentView =
            new WeakReference<>(null);
    private final SypiFlowController navigator;
    private AppSession settings;
    /**
     * Option arrays passed unchanged to each new view; they are null after reset until setOptions
     * is called again.
     */
    private OtpPhoneAndDeliveryMethods.MethodOrOption[] phoneOptions;
    private OtpPhoneAndDeliveryMethods.MethodOrOption[] methodOptions;
    private String deliveryMethodId;
    private String phoneNumberId;

    public OtpContactStep(SypiFlowController navigator) {
        this.navigator = navigator;
        this.settings = AppSession.getInstance();
        reset();
    }

    @Override
    public View createView(Context context) {
        return buildOtpView(context);
    }

    public void reset() {
        synchronized (this) {
            OtpContactView oldView = currentView.get();
            if (oldView != null) {
                oldView.setListener(null);
            }
        }
        clearOptions();
    }

    public void setOptions(
            OtpPhoneAndDeliveryMethods.MethodOrOption[] methods,
            OtpPhoneAndDeliveryMethods.MethodOrOption[] phones) {
        methodOptions = methods;
        phoneOptions = phones;
    }

    /**
     * Detaches the old view, gives the new view the stored options, and posts the styling to the
     * UI thread, so it runs later from the queue rather than before this method returns.
     */
    public synchronized OtpContactView buildOtpView(Context context) {
        OtpContactView oldView = currentView.get();
        if (oldView != null) {
            oldView.setListener(null);
        }
        final OtpContactView otpContactView = new OtpContactView(context);
        currentView = new WeakReference<>(otpContactView);
        otpContactView.setListener(this);
        otpContactView.setOptions(methodOptions, phoneOptions);
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                otpContactView.applyStyles(
                        "apply_otpcontact_pn_link_color",
                        "apply_otpcontact_pn_text",
                        "apply_otpphonenumberdisclaimer_label_text");
            }
        });

        EventTracker.trackEvent("Apply",
                "OTP", "Step1");

        return otpContactView;
    }

    private void clearOptions() {
        phoneOptions = null;
        methodOptions = null;
    }

    @Override
    public void onCancel() {
        EventTracker.trackEvent("Apply",
                "OTP", "Step1", "Cancel");

        navigator.restart();
    }

    /**
     * Does nothing for a null or empty number. Otherwise it builds a tel: URI, so "5551234"
     * becomes "tel:5551234", and starts ACTION_DIAL, which opens the dialer without placing the
     * call.
     */
    @Override
    public void onCallPhone() {
        String phone = getCurrentView().getPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            return;
        }

        String uri = "tel:" + phone;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        AppSession.getFragmentContext().startActivity(intent);
    }

    private synchronized OtpContactView getCurrentView() {
        return currentView.get();
    }

    @Override
    public void onNext() {
        EventTracker.trackEvent("Apply",
                "OTP", "Step1", "Next");

        submitOtpRequest();
    }

    /**
     * The ids are saved in fields before the request is queued, because handleOtpResponse reads
     * them on the worker thread to open the code screen.
     */
    private void submitOtpRequest() {
        OtpContactView view = getCurrentView();
        deliveryMethodId = view.getDeliveryMethodId();
        phoneNumberId = view.getPhoneNumberId();

        final SypiRequest request = buildOtpRequest(
                deliveryMethodId, phoneNumberId);

        PlugInController.getInstance().showLoading();
        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                handleOtpResponse(request);
            }
        });
    }

    /**
     * Builds the request with both ids as elements and turns auto authentication off; OtpCodeStep
     * calls this to build its resend request.
     */
    public static SypiRequest buildOtpRequest(
            String deliveryId, String phoneId) {
        SypiRequest request = new SypiRequest("apply_otp_request");
        request.addElement("delivery_method_id", deliveryId);
        request.addElement("phone_id", phoneId);
        request.setAutoAuth(false);
        return request;
    }

    /**
     * Runs on the executor thread. A network exception leaves the response null, which shows the
     * default error and returns. Otherwise the loading indicator is hidden first, then the
     * "success" flag chooses between the code screen and the server error.
     */
    private void handleOtpResponse(SypiRequest request) {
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

        PlugInController.getInstance().hideLoading();
        boolean success = JsonTool.getBoolean(response, "success", false);
        if (success) {
            navigator.showOtpScreen(phoneNumberId, deliveryMethodId);
        } else {
            navigator.showServerError(response);
        }

    }
}
