/*
 * Drives the apply form step: buildView creates a fresh ApplyFormView wired to this presenter,
 * fills it from saved form data or from AppSession prefill data, and sends a tracking event.
 * submitForm reads the view's data and, unless SDK mode is on, builds an apply step 0 request and
 * runs it off the UI thread through WelsavelSdk.execute. sendRequest then moves to the next screen
 * on success, posts field errors back to the view on the UI thread, or shows the default error.
 * The view is held only through a WeakReference, and each method that uses it checks for null
 * first.
 */
package com.obrito.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.iovation.mobile.android.DevicePrint;

import java.lang.ref.WeakReference;

/**
 * Manages the apply form step. This class is responsible for displaying any
 * hint boxes, and for submitting the apply form to the server.
 */
public final class ApplyFormPresenter implements ViewFactory {
  @Override
  public View createView(Context context) { return buildView(context); }

  /**
   * Static weak handle to the presenter that most recently built a view; on its own it keeps no
   * presenter alive.
   */
  private static WeakReference<ApplyFormPresenter> sharedView
      = new WeakReference<>(null);
  private static synchronized void setSharedView(ApplyFormPresenter view) {
    sharedView = new WeakReference<>(view);
  }

  private final SypiFlowController controller;
  private final HintBox.HintContent hintBox;
  /**
   * Weak, so the presenter does not keep a discarded view alive; methods that need the view return
   * early once it has been collected.
   */
  private WeakReference<ApplyFormView> view = new WeakReference<>(null);
  /**
   * Saved form data; when set, buildView restores it into the new view instead of loading prefill
   * data.
   */
  private ApplyFormView.ApplyFormData pendingListener = null;

  public ApplyFormPresenter(SypiFlowController controller) {
    this.controller = controller;
    this.hintBox = new HintBox.HintContent();
  }

  public synchronized ApplyFormView buildView(Context context) {
    setSharedView(this);
    ApplyFormView view = new ApplyFormView(context);
    // Detaching the listener from the previous view stops it from calling back into this presenter
    // after it has been replaced.
    ApplyFormView old = this.view.get();
    if (old != null) {
      old.setListener(null);
    }
    this.view = new WeakReference<>(view);
    view.setListener(this);
    view.setStepNames(controller.getProgressSteps());
    view.bind();
    if (pendingListener == null) {
      refreshView();
    } else {
      view.setFormData(pendingListener);
    }
    ApplyPreFillData fillData = AppSession.getInstance().getPrefillData();
    EventTracker.TrackingEvent event = new EventTracker.TrackingEvent("Apply", "Apply Form");
    // Reports whether AppSession held prefill data, as the string true or false.
    event.addProperty("applyPrefilled", Boolean.toString(fillData != null));
    event.send();
    return view;
  }

  /**
   * Stores data for the next buildView and drops the current view reference, so refreshView and
   * submitForm do nothing until a view is built again.
   */
  public void setListener(ApplyFormView.ApplyFormData listener){
    pendingListener = listener;
    view = new WeakReference<>(null);
  }

  public void refreshView() {
    ApplyFormView view = this.view.get();
    if (view == null) {
      return;
    }
    view.setPrefillData(AppSession.getInstance().getPrefillData());
  }

  public void showTitleHint() {
    PluginConfig config = PluginConfig.getInstance();
    hintBox.setHint(config.getString("apply_form_title_hint_box_title", "Title Hints"),
        "apply_form_title_hint_box_content");
    controller.showHintBox(hintBox);
    new EventTracker.TrackingEvent("Apply", "Hint Box", "form_title").send();
  }

  public void showIncomeHint() {
    PluginConfig config = PluginConfig.getInstance();
    hintBox.setHint(config.getString("apply_annualincome_hint_box_title", "Income Hints"), "apply_annualincome_hint_box_content");
    controller.showHintBox(hintBox);
    new EventTracker.TrackingEvent("Apply", "Hint Box", "annualincome").send();
  }

  public void submitForm() {
    ApplyFormView view = this.view.get();
    if (view == null) {
      return;
    }
    ApplyFormView.ApplyFormData formData = view.getFormData();
    if (formData == null) {
      return;
    }
    String emailAddress = formData.getEmailAddress();
    // A non-empty email that differs from originalEmail is blanked before the request is built, so
    // in that case the request carries an empty email.
    if (!TextUtils.isEmpty(emailAddress) && emailAddress.compareTo(formData.originalEmail) != 0) {
         formData.setEmailAddress("");
     }
    CommonUtils.hideKeyboard(view);
    // In SDK mode the form skips the network call and goes straight to the options screen.
    if (AppSession.isSdkEnabled()) {
      controller.showOptionsScreen();
      return;
    }
    EventTracker.trackEvent("Apply", "Apply Form", "Continue");
    // The request is built on the calling thread from the view's data; only the network call moves
    // to the background.
    final SypiRequest request = buildRequest(formData);
    PlugInController.getInstance().showLoading();
    WelsavelSdk.execute(new Runnable() {

      @Override
      public void run() {
        sendRequest(request);
      }
    });
  }

  private SypiRequest buildRequest(ApplyFormView.ApplyFormData formData) {
    SypiRequest request = new SypiRequest("apply");
    request.setAutoAuth(false);
    request.addElement("step", "0");
    request.addElement("first_name", formData.getFirstName());
    request.addElement("last_name", formData.getLastName());
    request.addElement("address1", formData.getAddress1());
    request.addElement("address2", formData.getAddress2());
    request.addElement("city", formData.getCity());
    request.addElement("state", formData.getState());
    request.addElement("zip", formData.getZipCode());
    request.addElement("email", formData.getEmailAddress());
    request.addElement("phone", formData.getPrimaryPhone());
    // The primary phone is sent a second time as mobile_phone only when it is flagged as a mobile
    // number.
    if (formData.isMobilePhone()) {
      request.addElement("mobile_phone", formData.getPrimaryPhone());
    }
    request.addElement("customer_id", formData.getCustomerId());
    request.addElement("rewards_number", formData.getRewardsNumber());
    request.addElement("annual_net_income", formData.annualNetIncome);
    request.addElement("ssn_itin", formData.ssnItin);
    request.addElement("dob", formData.dob);
    return request;
  }

  private void sendRequest(SypiRequest request) {
    JsonObject response = null;
    try {
      // The device fingerprint is added on the background thread right before the fetch; a
      // Throwable from either call leaves response null, which leads to the default error.
      request.addElement("device_fingerprint", DevicePrint.getBlackbox(AppSession.getInstance().getAppContext()));
      response = request.fetchResponse();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    if (response == null) {
      controller.showDefaultErrorMessage();
      return;
    }
    final boolean success = JsonTool.getBoolean(response, "success", false);
    if (success) {
      showNextStep();
      return;
    }
    // A failed response without a field_errors object falls back to the default error message.
    final JsonObject fieldErrors = JsonTool.getJsonObject(response, "field_errors");
    if (fieldErrors == null) {
      controller.showDefaultErrorMessage();
      return;
    }
    // View changes must run on the UI thread; hideLoading runs whether or not the view still
    // exists.
    UiThreadUtil.post(new Runnable() {
      @Override
      public void run() {
        ApplyFormView view = ApplyFormPresenter.this.view.get();
        if (view == null) {
          PlugInController.getInstance().hideLoading();
          return;
        }
        view.setErrors(fieldErrors);
        PlugInController.getInstance().hideLoading();
      }
    });
  }

  public void showNextStep() {
    PluginConfig config = PluginConfig.getInstance();
    // The e-bill option screen takes precedence over card art selection, and with neither flag set
    // the flow goes straight to results; this method does not call hideLoading on that last
    // branch.
    if (config.getBoolean("apply_feature_ebill_enabled", false)) {
      controller.showOptionsScreen();
      PlugInController.getInstance().hideLoading();
    } else {
      if (config.getBoolean("apply_feature_card_art_selection_enabled", false)) {
        controller.showCardArtScreen();
        PlugInController.getInstance().hideLoading();
      } else {
        controller.showResultsScreen();
      }
    }
  }

  /**
   * Clears the saved data so that the next buildView loads prefill data instead.
   */
  public void clearListener() {
    pendingListener = null;
  }
}
