/*
 * Shows the terms and conditions for review and sends the acceptance as apply step 1. acceptTerms
 * works out the paperless flag and member type, then either goes straight to approval in SDK mode
 * or runs the request on a background thread. sendRequest routes the response: an OTP request
 * opens the delivery screen, a failure goes to the controller's decision or server-error handling,
 * and success goes to onApprovalResponse. A null response shows the default error message.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.JsonTool;
import com.iovation.mobile.android.DevicePrint;
import com.obrito.plugin.digitalcard.models.OtpPhoneAndDeliveryMethods;

import java.lang.ref.WeakReference;

/**
 * Helps display the issuer's terms and conditions.
 */
public final class TermsPresenter implements ViewFactory {
  @Override
  public View createView(Context context) { return buildView(context); }

  private final SypiFlowController controller;
  private WeakReference<ReviewTermsView> view = new WeakReference<>(null);

  public TermsPresenter(SypiFlowController controller) {
    this.controller = controller;
  }

  public ReviewTermsView buildView(Context context) {
    ReviewTermsView view = new ReviewTermsView(context);
    ReviewTermsView old = this.view.get();
    if (old != null) {
      old.setListener(null);
    }
    this.view = new WeakReference<>(view);
    view.setListener(this);
    view.refresh();
    view.setStepNames(controller.getProgressSteps());
    // In SDK mode the terms load from a fixed asset address; otherwise AppSession supplies the
    // address for apply_terms_and_conditions.
    if (AppSession.isSdkEnabled()) {
      view.loadTerms("https://assets.example/assets/371/apply_int_terms_and_conditions");
    } else {
      view.loadTerms(AppSession.getInstance().getAssetUrl("apply_terms_and_conditions"));
    }
    EventTracker.trackEvent("Apply", "Review Terms and Conditions");
    return view;
  }

  public void acceptTerms() {
    PluginConfig config = PluginConfig.getInstance();
    // The paperless flag is the Boolean from controller.isLoggedIn() when that is non-null, and
    // the apply_ebill_default config value otherwise.
    boolean ebill = controller.isLoggedIn() == null
        ? config.getBoolean("apply_ebill_default", false)
        : controller.isLoggedIn();

    CardArt.CardArtItem item = controller.getSelectedCardArt();
    // With no card art selected, the member type falls back to the apply_memberType_default config
    // value, which itself defaults to an empty string.
    String memberType = (item == null)
            ? config.getString("apply_memberType_default", "")
            : item.getMemberType();

    // SDK mode skips the request and goes to approval with a fixed credit line of 5000; the flag
    // and member type computed above go unused on this path.
    if (AppSession.isSdkEnabled()) {
      controller.setCreditLine("5000");
      controller.showApprovalScreen();
      return;
    }

    EventTracker.trackEvent("Apply", "Review Terms and Conditions", "Accept");
    final SypiRequest request = buildRequest(ebill, memberType);
    PlugInController nm = PlugInController.getInstance();
    nm.showLoading();
    WelsavelSdk.execute(new Runnable() {

      @Override
      public void run() {
        sendRequest(request);
      }
    });
  }


  private void sendRequest(SypiRequest request) {
    JsonObject response = null;
    try {
      // Only SdkNetworkException is caught here; it leaves response null, which leads to the
      // default error.
      request.addElement("device_fingerprint", DevicePrint.getBlackbox(AppSession.getInstance().getAppContext()));
      response = request.fetchResponse();
    } catch (SdkNetworkException e) {
      e.printStackTrace();
    }

    if (response == null) {
      controller.showDefaultErrorMessage();
      return;
    }

    String nextStep = JsonTool.getString(response, "next_step", "");
    // The next_step check comes before success, so an otp_request response is handled even when
    // success is false or absent.
    if ("otp_request".equalsIgnoreCase(nextStep)) {
      showOtpOptions(response);
      return;
    }
    final boolean success = JsonTool.getBoolean(response, "success", false);
    if (!success) {
      handleRejection(response);
      return;
    }

    controller.onApprovalResponse(response);
  }

  private void handleRejection(JsonObject response) {
    // The controller gets the first chance to handle a decision; the raw server error is shown
    // only if it returns false.
    if (controller.handleDecisionResponse(response)) {
      return;
    }
    controller.showServerError(response);
  }

  public SypiRequest buildRequest(boolean ebill, String memberType) {
    SypiRequest request = new SypiRequest("apply");
    request.addElement("step", "1");
    request.addElement("member_type", memberType);
    request.addElement("enroll_paperless", Boolean.valueOf(ebill));
    request.setAutoAuth(false);
    return request;
  }

  private void showOtpOptions(JsonObject response) {
    Gson gson = new Gson();
    // Both arrays are read with Gson; a missing key makes fromJson return null, which triggers the
    // default error.
    OtpPhoneAndDeliveryMethods.MethodOrOption[] deliveryMethods = gson.fromJson(response.get("delivery_methods"), OtpPhoneAndDeliveryMethods.MethodOrOption[].class);
    OtpPhoneAndDeliveryMethods.MethodOrOption[] phoneOptions = gson.fromJson(response.get("phone_options"), OtpPhoneAndDeliveryMethods.MethodOrOption[].class);

    if (deliveryMethods == null || phoneOptions == null) {
      controller.showDefaultErrorMessage();
      return;
    }

    controller.showDeliveryScreen(phoneOptions, deliveryMethods);
    PlugInController nm = PlugInController.getInstance();
    // On this path the loading indicator is hidden only after the delivery screen is requested.
    nm.hideLoading();
  }
}
