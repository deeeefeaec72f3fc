/*
 * Broadcast receiver for the nearest-station home screen widget. Periodic updates and
 * refresh-button taps both enqueue work on NearestStationAppWidgetUpdaterService, which does the
 * fetching and drawing. A resize only shows or hides the filter bar, depending on the widget's
 * minimum height.
 */
package com.quanetra.appWidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.quanetra.R;
import com.quanetra.utils.Log;

/**
 * Provider for the nearest station AppWidget.
 */
public class NearestStationAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts such as updates and option
        // changes. The custom refresh action is then checked here.
        super.onReceive(context, intent);

        final String action = intent.getAction();
        // The refresh PendingIntent built in NearestStationAppWidgetViewHelper targets this class
        // with this action.
        if (action.equals(NearestStationAppWidgetViewHelper.ACTION_REFRESH_BUTTON_CLICKED)) {
            startServiceToUpdateAppWidget(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        startServiceToUpdateAppWidget(context);
    }

    private void startServiceToUpdateAppWidget(Context context) {
        NearestStationAppWidgetUpdaterService.enqueueWork(context, new Intent(context, NearestStationAppWidgetUpdaterService.class));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Both heights are in dp, and only the minimum is used. For example, 180 hides the filter
        // bar, while 194 or more shows it.
        final int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        final int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        Log.d("min Height = " + minHeight + " max Height = " + maxHeight);

        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.nearest_station_app_widget_layout);

        if (minHeight < 194) {
            views.setViewVisibility(R.id.app_widget_filter_bar_layout, View.GONE);
        } else {
            views.setViewVisibility(R.id.app_widget_filter_bar_layout, View.VISIBLE);
        }

        // Applies only this visibility change on top of the widget's current views.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }
}
