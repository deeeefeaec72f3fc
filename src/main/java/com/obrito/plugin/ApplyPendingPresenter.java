/*
 * Builds the pending-decision screen from the flow controller's steps, reference number and
 * status, and records a tracking event whose action reflects that status. Closing logs out and
 * reports APPROVAL_PENDING to close listeners, and dialPhone opens the dialer with a given number.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;

public final class ApplyPendingPresenter implements ViewFactory {
  @Override
  public View createView(Context context) { return buildView(context); }

  private final SypiFlowController controller;
  private WeakReference<PendingApprovalView> view = new WeakReference<>(null);

  public ApplyPendingPresenter(SypiFlowController controller) {
    this.controller = controller;
  }

  public synchronized PendingApprovalView buildView(Context context) {
    PendingApprovalView view = new PendingApprovalView(context);
    PendingApprovalView old = this.view.get();
    if (old != null) {
      old.setListener(null);
    }
    this.view = new WeakReference<>(view);
    view.setListener(this);
    view.setSteps(controller.getProgressSteps());
    view.setReferenceNumber(controller.getReferenceNumber());
    SypiFlowController.ApplyStatus status = controller.getStatus();
    view.setStatus(status);
    view.refresh();
    String action = null;
    // Only PENDING, FRAUD and DECLINED map to an action, so FRAUD sends the action Fraud; any
    // other status sends the event without one.
    switch (status) {
      case PENDING:
        action = "Pending";
        break;
      case FRAUD:
        action = "Fraud";
        break;
      case DECLINED:
        action = "Decline";
        break;
    }
    if (action == null) {
      EventTracker.trackEvent("Apply", "Apply Pending");
    } else {
      EventTracker.trackEvent("Apply", "Apply Pending", action);
    }
    return view;
  }

  public void onClose() {
    EventTracker.trackEvent("Apply", "Apply Pending", "Close");
    controller.logout();
    SypiFlowController.notifyCloseEvent(SypiApprovalData.ApplyDecision.APPROVAL_PENDING);
  }

  public void dialPhone(String phoneNumber) {
    // A null or empty number does nothing; otherwise the dialer opens prefilled through a tel:
    // URI, and placing the call is left to the user.
    if (TextUtils.isEmpty(phoneNumber)) {
      return;
    }
    String tel = "tel:" + phoneNumber;
    Intent intent = new Intent(Intent.ACTION_DIAL);
    intent.setData(Uri.parse(tel));
    Context context = AppSession.getFragmentContext();
    context.startActivity(intent);
  }
}
