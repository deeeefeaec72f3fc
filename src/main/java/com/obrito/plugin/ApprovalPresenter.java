/*
 * Builds the approval screen from the flow controller's credit line, product, progress steps and
 * support phone, and handles its actions. Both document buttons reuse one InterestTermsStep, which
 * is set up differently before each push as a new screen. close logs out and reports
 * APPROVAL_SUCCESS; callSupport opens the dialer with the support number.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Helps manage the lifecycle of the approval screen.
 */
public final class ApprovalPresenter implements ViewFactory {
  @Override
  public View createView(Context context) { return buildView(context); }

  private final SypiFlowController controller;
  /**
   * Shared by both document actions, so each action must set its own terms source and title before
   * pushing it.
   */
  private final InterestTermsStep downloader;
  private WeakReference<ApprovalView> view = new WeakReference<>(null);

  public ApprovalPresenter(SypiFlowController controller) {
    this.controller = controller;
    this.downloader = new InterestTermsStep(controller);
  }

  public synchronized ApprovalView buildView(Context context) {
    ApprovalView view = new ApprovalView(context);
    ApprovalView old = this.view.get();
    if (old != null) {
      old.setListener(null);
    }
    this.view = new WeakReference<>(view);
    view.setListener(this);
    view.bind();
    // The risk-based pricing entry is shown only when the controller has approval info.
    view.setRbpVisible(controller.hasApprovalInfo());
    view.setStepNames(controller.getProgressSteps());
    view.setCreditLine(controller.getCreditLine());
    view.setCardArtUrl(controller.getProductType());
    view.setApprovedName(controller.getProductName());
    view.setPhoneNumber(controller.getCsPhoneNumber());
    return view;
  }

  public void openRbpDocument() {
    EventTracker.trackEvent("Apply", "Approval", "RBP Document");
    // Calls markDefaultTerms instead of setting a terms key, as openTermsDocument does with the
    // controller's getDcMmcCode value.
    downloader.markDefaultTerms();
    downloader.setTitle(PluginConfig.getInstance().getString("apply_approval_rbp_download_button_text", "Risk-Based Pricing"));
    controller.pushScreen(downloader);
  }

  public void openTermsDocument() {
    EventTracker.trackEvent("Apply", "Approval", "Terms & Conditions Document");
    downloader.setTermsKey(controller.getDcMmcCode());
    downloader.setTitle(PluginConfig.getInstance().getString("apply_approval_download_terms_button_text", "Download Terms & Conditions"));
    controller.pushScreen(downloader);
  }

  public void close() {
    EventTracker.trackEvent("Apply", "Approval", "Close");
    controller.logout();
    SypiFlowController.notifyCloseEvent(SypiApprovalData.ApplyDecision.APPROVAL_SUCCESS);
  }

  public void callSupport() {
    String number = controller.getCsPhoneNumber();
    // Without a support number this does nothing; otherwise the dialer opens prefilled with it.
    if (TextUtils.isEmpty(number)) {
      return;
    }
    String tel = "tel:" + number;
    Intent intent = new Intent(Intent.ACTION_DIAL);
    intent.setData(Uri.parse(tel));
    Context context = AppSession.getFragmentContext();
    context.startActivity(intent);
  }
}
