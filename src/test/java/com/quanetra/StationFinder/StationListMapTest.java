/*
 * Drives the station finder's near-me results through a started Home activity: the list rows with
 * their detail panel, dial and feedback buttons, the amenity strip, the map's markers, taps and
 * camera, and the direction buttons that hand a route to an outside map app. Every test first puts
 * the device in Dallas and opens the near-me search, then clicks real views and waits with idle
 * before reading the screen. Outcomes are read from the views, the fragment's fields, the recorded
 * server requests, the intents the activity started and the stored default map app.
 */
package com.quanetra.StationFinder;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quanetra.Constants;
import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.base.BaseFragment;
import com.quanetra.feedback.FeedbackFormFragment;
import com.quanetra.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list, the map and the station detail, and directions in the external map app. */
@RunWith(RobolectricTestRunner.class)
public class StationListMapTest extends StationFinderTestBase {

    @Test
    public void rowDetailsOpenTheDetailWithCallFeedbackAndClose() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = startHome();
        StationFinderFragment finder = openNearMe(home);

        // Opening the details of row 1 fills the detail panel, whose name and call button are then
        // looked up on the activity itself rather than on the row.
        row(home, 1).findViewById(R.id.station_list_item_details_tv).performClick();
        idle(400);
        assertEquals("Main Street Chevron", ((TextView) home.findViewById(R.id.station_finder_detail_fragment_station_name)).getText().toString());
        TextView call = (TextView) home.findViewById(R.id.station_finder_detail_fragment_call_buttom);
        assertEquals("(214) 555-0140", call.getText().toString());
        call.performClick();
        // getNextStartedActivity returns the intent the activity started; the dial data is the
        // phone text exactly as shown, parentheses and space included, after a tel: prefix.
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(214) 555-0140", dial.getDataString());

        // Closing hides the detail container, and the panel is then reopened from the same row so
        // the feedback button can be tried.
        home.findViewById(R.id.station_finder_detail_fragment_close_button).performClick();
        idle(400);
        assertEquals(View.GONE, home.findViewById(R.id.station_list_item_detail).getVisibility());

        row(home, 1).findViewById(R.id.station_list_item_details_tv).performClick();
        idle(400);
        // The feedback button must replace the home content frame with the feedback form.
        home.findViewById(R.id.station_finder_detail_fragment_feedback_buttom).performClick();
        idle(100);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof FeedbackFormFragment);
    }

    @Test
    public void showTagsOpensTheRowsAmenityStrip() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = startHome();
        openNearMe(home);

        View row = row(home, 0);
        // The amenity strip starts hidden; after the show-tags click and the wait, the row is
        // fetched again before its visibility is read.
        assertEquals(View.GONE, row.findViewById(R.id.station_list_item_filter_container).getVisibility());
        row.findViewById(R.id.station_list_item_show_hide_tag_tv).performClick();
        idle(700);
        assertEquals(View.VISIBLE, row(home, 0).findViewById(R.id.station_list_item_filter_container).getVisibility());
    }

    @Test
    public void markerTapMakesItsStationPrimary() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = startHome();
        StationFinderFragment finder = openNearMe(home);
        GoogleMap map = map(finder);

        // The third marker, index 2, must become primary position 3, so primary positions run one
        // ahead of marker indexes.
        Marker third = map.getMarkers().get(2);
        map.clickMarker(third);
        idle(300);

        assertEquals(3, finder.getPrimaryPosition());
        // The camera must centre on the tapped marker to within 1e-6 degrees, and the tap must
        // leave all 5 markers on the map.
        assertEquals(third.getPosition().latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(5, map.getMarkers().size());
    }

    @Test
    public void mapTapAndDragHandleExpandAndCollapseAndRedoSearchUsesTheCamera() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = startHome();
        StationFinderFragment finder = openNearMe(home);
        GoogleMap map = map(finder);

        // A tap anywhere on the map expands it.
        map.clickMap(new LatLng(DALLAS_LAT, DALLAS_LNG));
        idle(400);
        assertEquals(BaseFragment.MAP_STATE_EXPANDED, finder.mapState);
        View handle = home.findViewById(R.id.list_container_drag_handle);
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share the down time t and the same coordinates, with UP 50 ms later, so the
        // handle gets a short tap rather than a drag; that tap collapses the map.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(400);
        assertEquals(BaseFragment.MAP_STATE_COLLAPSED, finder.mapState);

        // The map is expanded again before the camera moves to 32.812, -96.86 at zoom 14, after
        // which the redo button must be showing.
        map.clickMap(new LatLng(DALLAS_LAT, DALLAS_LNG));
        idle(400);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(32.812, -96.86)).zoom(14).build()));
        idle(600);
        assertTrue(finder.isShowingRedoButton());
        // Requests are cleared so the first NearMe request recorded afterwards is the redo search:
        // it must use the camera target's latitude, label the search Current View and list the
        // station at that point first at 0.0 Mi.
        server.clearRequests();
        home.findViewById(R.id.station_finder_fragment_redo_search_button).performClick();
        idle(100);
        waitForAnswer(home);

        assertEquals("32.812", server.requests("NearMe").get(0).param("lat"));
        assertEquals("Current View", searchedAddress(home));
        String rows = rowTexts(home);
        assertTrue(rows, rows.startsWith("Industrial Blvd Texaco\n0.0 Mi"));
    }

    @Test
    public void directionsAskForTheMapAppOnceAndRememberIt() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = startHome();
        openNearMe(home);

        // With no stored map app, the first direction tap opens a chooser whose station field
        // starts with the station's street.
        row(home, 0).findViewById(R.id.station_list_item_direction).performClick();
        Dialog chooser = lastDialog();
        assertEquals("1510 Elm St", ((TextView) chooser.findViewById(R.id.select_default_direction_app_station_name)).getText().toString().split("\n")[0]);
        // Choosing the second app starts a navigate link built from the station's coordinates and
        // stores that app as the default.
        chooser.findViewById(R.id.select_default_direction_app_waze_maps).performClick();
        Intent waze = shadowOf(home).getNextStartedActivity();
        assertEquals("https://waze.com/ul?ll=32.781,-96.799&navigate=yes", waze.getDataString());
        assertEquals(Constants.WAZE_MAP, SharedPreferencesHelper.getDefaultMapApp());

        // The second tap goes straight to the stored app: a link is started and the latest dialog
        // is still the first chooser, so no new chooser was shown.
        row(home, 0).findViewById(R.id.station_list_item_direction).performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("https://waze.com/"));
        assertEquals(chooser, lastDialog());
    }

    @Test
    public void googleMapsWithoutRememberingStartsTheRouteFromTheDevice() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = startHome();
        openNearMe(home);

        row(home, 1).findViewById(R.id.station_list_item_direction).performClick();
        Dialog chooser = lastDialog();
        // Clicking the remember-choice row before choosing leaves the stored default app empty, as
        // the last assertion checks.
        chooser.findViewById(R.id.select_default_direction_app_remember_choice_layout).performClick();
        chooser.findViewById(R.id.select_default_direction_app_google_maps).performClick();

        // The route starts at the device's Dallas location (saddr) and ends at the row 1 station
        // (daddr).
        assertEquals("http://maps.google.com/maps?saddr=32.7767,-96.797&daddr=32.7817,-96.7925",
                shadowOf(home).getNextStartedActivity().getDataString());
        assertEquals("", SharedPreferencesHelper.getDefaultMapApp());
    }
}
