/*
 * Checks the home-screen widget that shows the nearest station: adding a widget enqueues an update
 * job, the updater service's work fetches stations near the device and fills the widget, and
 * widget buttons either enqueue another update or open Home with a filter on. Tests run that work
 * by calling onHandleWork on a directly built service and idling the main looper, instead of
 * letting the scheduled job run, and read the result from the widget view the shadow widget
 * manager inflates. Further tests cover the messages for missing location, network, stations or
 * server, the single-brand setting and resizing.
 */
package com.quanetra.appWidget;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.support.v4.app.JobIntentService;
import android.widget.ListView;

import com.quanetra.AppTestBase;
import com.quanetra.ChevronApplication;
import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearestStationWidgetTest extends AppTestBase {

    /**
     * The application context, its shadowed widget manager and its job scheduler are taken once
     * per test instance; jobs is where pending update jobs are looked for.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    /**
     * Set by addWidget and read by widgetView, so each test adds its widget before reading it.
     */
    private int widgetId;

    /** JobIntentService keeps its job enqueuer (with the JobScheduler of the first test) in a static map. */
    @Before
    public void forgetEnqueuersOfEarlierTests() throws Exception {
        // Clearing the map makes the next enqueue create a new enqueuer bound to this test's
        // scheduler, so updateEnqueued can find the job.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    private void addWidget() {
        // Creating the widget runs the provider for the new id, which the first test shows is
        // enough to leave the update job pending.
        widgetId = widgets.createWidget(NearestStationAppWidgetProvider.class, R.layout.nearest_station_app_widget_layout);
    }

    private View widgetView() {
        return widgets.getViewFor(widgetId);
    }

    private static void runWork() {
        // onHandleWork runs synchronously on the test thread with an empty intent; idling the main
        // looper then applies what the work posted there.
        NearestStationAppWidgetUpdaterService service = Robolectric.buildService(NearestStationAppWidgetUpdaterService.class).create().get();
        service.onHandleWork(new Intent());
        shadowOf(getMainLooper()).idle();
    }

    private boolean updateEnqueued() {
        // True when any pending job in this test's scheduler carries the updater's JOB_ID.
        for (JobInfo job : jobs.getAllPendingJobs()) {
            if (job.getId() == NearestStationAppWidgetUpdaterService.JOB_ID) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void widgetUpdateShowsTheNearestStation() {
        setDeviceLocation(32.7767, -96.7970);
        server.clearRequests();
        addWidget();
        assertTrue(updateEnqueued());
        runWork();

        String shown = texts(widgetView());
        // The nearest station at 0.3 Mi fills the widget, the loading area is hidden, and exactly
        // one station request is made with the combined brand value.
        assertTrue(shown, shown.contains("1510 Elm St\nDallas, TX\n0.3 Mi"));
        assertEquals(View.GONE, widgetView().findViewById(R.id.app_widget_upper_part_loading).getVisibility());
        List<StandInServer.Recorded> asked = server.requests("ws_getStationsNearMe.aspx");
        assertEquals(1, asked.size());
        assertEquals("ChevronTexaco", asked.get(0).param("brand"));

        // Pending jobs are cancelled first, so the check after the refresh tap passes only if the
        // tap enqueues a new update.
        jobs.cancelAll();
        widgetView().findViewById(R.id.app_widget_refresh_icon).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(updateEnqueued());
    }

    @Test
    public void aFilterIconOpensTheStationFinderWithThatFilterOn() {
        setDeviceLocation(32.7767, -96.7970);
        addWidget();
        runWork();
        widgetView().findViewById(R.id.app_widget_filter_bar_diesel).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Home.class.getName(), started.getComponent().getClassName());

        server.clearRequests();
        // The intent the filter icon started is given to a new Home so the activity sees its
        // extras; the request must carry search11 set to 1 and the list must hold the filtered
        // station but not the nearest one.
        final Home home = Robolectric.buildActivity(Home.class, started).setup().get();
        waitUntil(() -> home.findViewById(R.id.stations_list_view) != null
                && ((ListView) home.findViewById(R.id.stations_list_view)).getAdapter() != null
                && ((ListView) home.findViewById(R.id.stations_list_view)).getAdapter().getCount() > 0
                && texts(home.findViewById(R.id.stations_list_view)).contains("2300 Main St"));
        assertEquals("1", server.requests("ws_getChevronTexacoNearMe_r2.aspx").get(0).param("search11"));
        String list = texts(home.findViewById(R.id.stations_list_view));
        assertTrue(list, list.contains("2300 Main St"));
        assertTrue(list, !list.contains("1510 Elm St"));
    }

    @Test
    public void withoutLocationOrNetworkTheWidgetShowsItsOwnMessage() {
        // Permission is granted but no location is set, so the work shows the location message
        // with the refresh button beside it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        addWidget();
        runWork();
        String shown = texts(widgetView().findViewById(R.id.app_widget_upper_part_loading));
        assertTrue(shown, shown.contains("Your location is not available."));
        assertEquals(View.VISIBLE, widgetView().findViewById(R.id.app_widget_refresh_icon_with_message).getVisibility());

        setDeviceLocation(32.7767, -96.7970);
        // With a location but no active network, the work shows the network message and sends no
        // station request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.clearRequests();
        runWork();
        shown = texts(widgetView().findViewById(R.id.app_widget_upper_part_loading));
        assertTrue(shown, shown.contains("No network connection."));
        assertEquals(0, server.requests("ws_getStationsNearMe.aspx").size());
    }

    @Test
    public void noStationNearbyOrNoServerIsSaidOnTheWidget() {
        // A location with no station near it yields the no-stations message.
        setDeviceLocation(30.0, -140.0);
        addWidget();
        runWork();
        String shown = texts(widgetView().findViewById(R.id.app_widget_upper_part_loading));
        assertTrue(shown, shown.contains("No stations nearby."));

        setDeviceLocation(32.7767, -96.7970);
        // The station base property is pointed at port 1 of localhost, where the request fails,
        // and restored in finally even if the work throws, so later tests reach the server again.
        System.setProperty("quanetra.widgetStationsBase", "http://localhost:1");
        try {
            runWork();
        } finally {
            System.setProperty("quanetra.widgetStationsBase", server.baseUrl());
        }
        shown = texts(widgetView().findViewById(R.id.app_widget_upper_part_loading));
        assertTrue(shown, shown.contains("The server could not be reached."));
    }

    @Test
    public void chevronOnlySettingShowsTheNearestChevron() {
        // With the show-both setting off, the request asks for a single brand and the nearest
        // matching station, 0.4 Mi away, replaces the 0.3 Mi one.
        ChevronApplication.getSharedPreferencesEditor().putBoolean(SharedPreferencesHelper.PREFS_SETTINGS_SHOW_BOTH_STATIONS, false).commit();
        setDeviceLocation(32.7767, -96.7970);
        server.clearRequests();
        addWidget();
        runWork();
        String shown = texts(widgetView());
        assertTrue(shown, shown.contains("2300 Main St\nDallas, TX\n0.4 Mi"));
        assertEquals("Chevron", server.requests("ws_getStationsNearMe.aspx").get(0).param("brand"));
    }

    @Test
    public void resizingTheWidgetBelowTheFilterBarHeightHidesIt() {
        addWidget();
        Bundle small = new Bundle();
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        // The provider's resize hook is called directly: a minimum height of 110 hides the filter
        // bar and 200 shows it again, so the cut-off lies between those values.
        new NearestStationAppWidgetProvider().onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), widgetId, small);
        assertEquals(View.GONE, widgetView().findViewById(R.id.app_widget_filter_bar_layout).getVisibility());
        Bundle tall = new Bundle();
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        new NearestStationAppWidgetProvider().onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), widgetId, tall);
        assertEquals(View.VISIBLE, widgetView().findViewById(R.id.app_widget_filter_bar_layout).getVisibility());
    }

    @Test
    public void resizingTheWidgetKeepsTheStationShown() {
        setDeviceLocation(32.7767, -96.7970);
        addWidget();
        runWork();
        // With views recreated on each update, the widget keeps only what the resize update itself
        // sets, so the station text must be part of that update.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        Bundle small = new Bundle();
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        new NearestStationAppWidgetProvider().onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), widgetId, small);
        String shown = texts(widgetView());
        assertTrue(shown, shown.contains("1510 Elm St"));
    }
}
