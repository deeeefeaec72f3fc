/*
 * Handles the interstitial shown before the apply form. It builds the interstitial view, opens the
 * privacy policy in a hint box, pushes the terms document screen, switches to login, and moves on
 * to the apply screen.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Manages the apply interstitial step.
 */
public final class InterstitialPresenter implements ViewFactory {
  @Override
  public View createView(Context context) { return buildView(context); }

  private final SypiFlowController controller;
  private final InterestTermsStep downloader;
  private final HintBox.HintContent hintBox;
  private WeakReference<ApplyInterstitialView> view = new WeakReference<>(null);

  public InterstitialPresenter(SypiFlowController controller) {
    this.controller = controller;
    this.downloader = new InterestTermsStep(controller);
    this.hintBox = new HintBox.HintContent();
  }

  public synchronized ApplyInterstitialView buildView(Context context) {
    ApplyInterstitialView view = new ApplyInterstitialView(context);
    ApplyInterstitialView old = this.view.get();
    if (old != null) {
      old.setListener(null);
    }
    this.view = new WeakReference<>(view);
    view.setListener(this);
    view.refresh();
    EventTracker.trackEvent("Apply", "Interstitial");
    return view;
  }

  public void loadPrivacyLink() {
    PluginConfig config = PluginConfig.getInstance();
    // The single HintContent instance is reused, so each call overwrites its previous title and
    // content before the box is shown.
    hintBox.setHint(config.getString("apply_privacy_policy_link_text", "Privacy policy"),
        "apply_int_privacy_policy");
    controller.showHintBox(hintBox);
  }

  public void openTerms() {
    EventTracker.trackEvent("Apply", "Interstitial", "Terms & Conditions");
    downloader.setTitle(PluginConfig.getInstance().getString("apply_terms_conditions_link_text",
        "Terms & Conditions"));
    // Unlike ApprovalPresenter, the terms key here is a fixed string rather than a value from the
    // controller.
    downloader.setTermsKey("apply_int_terms_and_conditions");
    controller.pushScreen(downloader);
  }

  public void openLogin() {
    EventTracker.trackEvent("Apply", "Interstitial", "Login");
    PlugInController.getInstance().openLogin();
  }

  public void close() {
    // close moves on to the apply screen rather than logging out.
    controller.showApplyScreen();
  }
}
