/*
 * Manages the card art choice: buildView shows the controller's card art items in a new CardArt
 * view, and refreshView reloads them. submitSelection stores the chosen item on the controller and
 * moves on to the results screen.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Manages the card art selection step.
 */
public final class CardArtPresenter implements ViewFactory {
  @Override
  public View createView(Context context) { return buildView(context); }

  private final SypiFlowController controller;
  private WeakReference<CardArt> view = new WeakReference<>(null);

  public CardArtPresenter(SypiFlowController controller) {
    this.controller = controller;
  }

  public synchronized CardArt buildView(Context context) {
    CardArt view = new CardArt(context);
    CardArt old = this.view.get();
    if (old != null) {
      old.setListener(null);
    }
    this.view = new WeakReference<>(view);
    view.setListener(this);
    view.setStepNames(controller.getProgressSteps());
    view.bind();
    view.setCardArtItems(controller.getCardArtItems());
    EventTracker.trackEvent("Apply", "Card Art Selection");
    return view;
  }

  public void refreshView() {
    CardArt view = this.view.get();
    if (view == null) {
      return;
    }
    view.setCardArtItems(controller.getCardArtItems());
  }

  public void submitSelection() {
    CardArt view = this.view.get();
    if (view == null) {
      return;
    }
    CardArt.CardArtItem item = view.getSelectedItem();
    // With nothing selected the tap is ignored and no event is sent.
    if (item == null) {
      return;
    }
    EventTracker.trackEvent("Apply", "Card Art Selection", "Next");
    // TermsPresenter later reads this stored item to pick the member type.
    controller.setSelectedCardArt(item);
    controller.showResultsScreen();
  }
}
