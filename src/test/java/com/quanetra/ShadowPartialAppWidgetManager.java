/*
 * Adds partial widget updates to Robolectric's AppWidgetManager shadow by reapplying the given
 * RemoteViews onto the view it already holds for that id.
 */
package com.quanetra;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Robolectric's AppWidgetManager shadow plus partiallyUpdateAppWidget, which it does not apply. */
@Implements(AppWidgetManager.class)
public class ShadowPartialAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        // Reapplying changes only what views records, leaving the rest untouched.
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }
}
