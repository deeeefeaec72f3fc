/*
 * Draws the nearest-station layout into every widget instance of NearestStationAppWidgetProvider.
 * showProgressView puts each widget into its loading state. updateWidgetsView then fills in either
 * station details or an error message with a refresh icon. In both cases it wires the filter-bar
 * icons to open Home, with the intent's action naming the tapped filter. Each call builds fresh
 * RemoteViews and replaces the widget's whole view, so a view not set in a call shows its layout
 * default.
 */
package com.quanetra.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.models.Station;
import com.quanetra.utils.Log;
import com.google.android.gms.maps.model.LatLng;

public class NearestStationAppWidgetViewHelper {

    /**
     * Action of the refresh broadcast; the provider's onReceive matches it to start a new update.
     */
    public static final String ACTION_REFRESH_BUTTON_CLICKED = "refreshButtonClicked";

    /**
     * Used as the actions of the Home intents built for the four filter icons, so each icon's
     * intent differs only by action.
     */
    public static final String ACTION_CAR_WASH_CLICKED = "carWashClicked";
    public static final String ACTION_DIESEL_CLICKED = "dieselClicked";
    public static final String ACTION_TAP_TO_PAY_CLICKED = "tapToPayClicked";
    public static final String ACTION_EXTRA_MILE_CLICKED = "extraMileClicked";

    public static void updateWidgetsView(Context context, Station station, String message) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Holds every placed instance of this provider; with none, the loops do nothing.
        final int[] allWidgetIds = getAppWidgetsId(appWidgetManager, context);

        final int widgetCount = allWidgetIds.length;
        Log.d("1111 NearestStationAppWidgetViewHelper -> updateWidgetView Widget count = " + widgetCount);

        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.nearest_station_app_widget_layout);

            // A non-null station wins and the message is ignored. Otherwise the message is shown
            // along with a refresh icon.
            if (station != null) {
                remoteViews.setViewVisibility(R.id.app_widget_upper_part_loading, View.GONE);
                remoteViews.setOnClickPendingIntent(R.id.app_widget_refresh_icon, getPendingIntentForRefreshButton(context));
                remoteViews.setTextViewText(R.id.app_widget_street_address, station.getSpannedAddress());
                remoteViews.setTextViewText(R.id.app_widget_city_address, station.getCity() + ", " + station.getState());
                // Appends " Mi", so a distance of 1.2 shows as "1.2 Mi".
                remoteViews.setTextViewText(R.id.app_widget_distance_text_view, station.getDistance() + " Mi");
                remoteViews.setOnClickPendingIntent(R.id.app_widget_open_map_layout, getPendingIntentForGoogleMap(context, new LatLng(station.getLat(), station.getLng())));
            } else {
                remoteViews.setViewVisibility(R.id.app_widget_progress_bar, View.GONE);
                remoteViews.setTextViewText(R.id.app_widget_message, message);
                remoteViews.setViewVisibility(R.id.app_widget_refresh_icon_with_message, View.VISIBLE);
                remoteViews.setOnClickPendingIntent(R.id.app_widget_refresh_icon_with_message, getPendingIntentForRefreshButton(context));
            }

            // The filter icons are wired in both the station and the error state.
            remoteViews.setOnClickPendingIntent(R.id.app_widget_filter_bar_extra_mile, getPendingIntentForFilterIcons(context, ACTION_EXTRA_MILE_CLICKED));
            remoteViews.setOnClickPendingIntent(R.id.app_widget_filter_bar_diesel, getPendingIntentForFilterIcons(context, ACTION_DIESEL_CLICKED));
            remoteViews.setOnClickPendingIntent(R.id.app_widget_filter_bar_tap_to_pay, getPendingIntentForFilterIcons(context, ACTION_TAP_TO_PAY_CLICKED));
            remoteViews.setOnClickPendingIntent(R.id.app_widget_filter_bar_car_wash, getPendingIntentForFilterIcons(context, ACTION_CAR_WASH_CLICKED));
 

            // Replaces the widget's whole view, not just the parts set above.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
            Log.d("1111 App widget Id  = " + widgetId);
        }
    }

    public static void showProgressView(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] allWidgetIds = getAppWidgetsId(appWidgetManager, context);

        final int widgetCount = allWidgetIds.length;
        Log.d("1111 NearestStationAppWidgetViewHelper -> showProgressView Widget count = " + widgetCount);

        for (int widgetId : allWidgetIds) {
            final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.nearest_station_app_widget_layout);
            // Loading state: the progress overlay and message are shown, and the refresh icon is
            // hidden until the result arrives.
            remoteViews.setViewVisibility(R.id.app_widget_upper_part_loading, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.app_widget_progress_bar, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.app_widget_refresh_icon_with_message, View.GONE);
            remoteViews.setTextViewText(R.id.app_widget_message, context.getString(R.string.app_widget_loading_nearest_station_message));

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    private static int[] getAppWidgetsId(AppWidgetManager appWidgetManager, Context context) {
        return appWidgetManager.getAppWidgetIds(new ComponentName(context, NearestStationAppWidgetProvider.class));
    }

    private static PendingIntent getPendingIntentForRefreshButton(Context context) {
        Intent intent = new Intent(context, NearestStationAppWidgetProvider.class);
        intent.setAction(ACTION_REFRESH_BUTTON_CLICKED);

        // With request code 0 and FLAG_UPDATE_CURRENT, every call returns the same PendingIntent.
        // FLAG_IMMUTABLE keeps the system from filling in the intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent getPendingIntentForGoogleMap(Context context, LatLng stationLatLng) {
        // daddr carries the station as "lat,lng"; for example, 37.5 and -122.1 give
        // "daddr=37.5,-122.1".
        String uri = "http://maps.google.com/maps?saddr=&daddr=" + stationLatLng.latitude + "," + stationLatLng.longitude;
        // These intents share request code 0 but carry different data URIs, so each station gets
        // its own PendingIntent.
        return PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent getPendingIntentForFilterIcons(Context context, String action) {
        final Intent intent = new Intent(context, Home.class);
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The four filter PendingIntents share request code 0 but differ by action, so they stay
        // distinct. NEW_TASK together with CLEAR_TASK starts Home in a fresh task and clears any
        // existing one.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
