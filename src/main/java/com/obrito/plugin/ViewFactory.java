package com.obrito.plugin;

import android.content.Context;
import android.view.View;

/**
 * A generic factory interface to create views
 */
public interface ViewFactory<T extends View> {
  /**
   * The presenters here build a new view on every call.
   */
  public T createView(Context context);
}
