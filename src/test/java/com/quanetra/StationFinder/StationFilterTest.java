/*
 * Opens the station finder from Home, changes the filter bar and presses Show Result. It then
 * checks the NearMe request's parameters, the station count, the list rows and the stored filter
 * preferences. showResult clears the recorded requests before the tap, so index 0 is always the
 * search that tap started. The last test answers the diesel-only question instead of using the
 * bar.
 */
package com.quanetra.StationFinder;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The filter bar (amenities, distance, Show Result, Reset all) and the diesel-only question. */
@RunWith(RobolectricTestRunner.class)
public class StationFilterTest extends StationFinderTestBase {

    /**
     * Clears requests, taps, and gives the click 100 ms of main-looper time. It then waits until a
     * NearMe request is recorded and the loader is hidden.
     */
    private static void showResult(Home home, StationFinderFragment finder) {
        server.clearRequests();
        home.findViewById(R.id.filter_bar_show_result_tv).performClick();
        idle(100);
        waitForAnswer(home);
    }

    @Test
    public void stationsThatHaveACarWashDropTheOthers() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = startHome();
        StationFinderFragment finder = open(home, R.id.station_finder_home_fragment_that_have_btn);
        assertEquals(View.VISIBLE, home.findViewById(R.id.filter_bar_layout).getVisibility());

        home.findViewById(R.id.filter_bar_car_wash).performClick();
        showResult(home, finder);

        StandInServer.Recorded request = server.requests("NearMe").get(0);
        // Car wash goes out as search7=1 with no search11. Two of the five nearby stations remain,
        // and the nearest one's row is gone.
        assertEquals("1", request.param("search7"));
        assertEquals(null, request.param("search11"));
        assertEquals("2", count(home));
        assertFalse(rowTexts(home), rowTexts(home).contains("Elm Street Texaco"));
        assertTrue(SharedPreferencesHelper.getCarWashFilterState());
    }

    @Test
    public void aPickedDistanceNarrowsTheSearchAndResetAllRestoresIt() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = startHome();
        StationFinderFragment finder = openNearMe(home);

        home.findViewById(R.id.station_finder_fragment_filter_option_layout).performClick();
        home.findViewById(R.id.filter_bar_distance_selector_layout).performClick();
        AlertDialog picker = (AlertDialog) lastDialog();
        // Item 0 of the distance picker is one mile. It sets the label to "1 mile", and after Show
        // Result sends radius=1 and stores 1 as the within-distance.
        picker.getListView().performItemClick(null, 0, 0);
        assertEquals("1 mile", ((TextView) home.findViewById(R.id.filter_bar_distance_iv)).getText().toString());
        showResult(home, finder);
        assertEquals("1", server.requests("NearMe").get(0).param("radius"));
        assertEquals("2", count(home));
        assertEquals(1, SharedPreferencesHelper.getWithinDistance());

        home.findViewById(R.id.station_finder_fragment_filter_option_layout).performClick();
        home.findViewById(R.id.filter_bar_store).performClick();
        // Reset all, pressed after the store filter, restores the 35-mile distance and drops the
        // store flag. The search then sends radius 35 and no search6, and finds five stations
        // again.
        home.findViewById(R.id.filter_bar_reset_all_tv).performClick();
        assertEquals("35 miles", ((TextView) home.findViewById(R.id.filter_bar_distance_iv)).getText().toString());
        showResult(home, finder);
        assertEquals("35", server.requests("NearMe").get(0).param("radius"));
        assertEquals(null, server.requests("NearMe").get(0).param("search6"));
        assertEquals("5", count(home));
    }

    @Test
    public void filtersNoStationHasEndInNoStationsFound() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = startHome();
        StationFinderFragment finder = openNearMe(home);

        home.findViewById(R.id.station_finder_fragment_filter_option_layout).performClick();
        home.findViewById(R.id.filter_bar_diesel).performClick();
        home.findViewById(R.id.filter_bar_car_wash).performClick();
        home.findViewById(R.id.filter_bar_grocery).performClick();
        // Diesel, car wash and grocery together match none of the test data, so the count reads 0
        // and the status bar shows the no-stations text.
        showResult(home, finder);

        assertEquals("0", count(home));
        assertEquals(home.getString(R.string.no_stations_found_text), status(home));
    }

    @Test
    public void answeringTheDieselOnlyQuestionSearchesForDieselOnce() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = startHome();
        StationFinderFragment finder = openNearMe(home);
        // Gives the diesel-only bar 900 ms of main-looper time before checking that it shows.
        idle(900);
        assertEquals(View.VISIBLE, home.findViewById(R.id.diesel_only_bar_layout).getVisibility());

        server.clearRequests();
        home.findViewById(R.id.diesel_only_bar_yes_button).performClick();
        idle(400);
        waitForAnswer(home);

        // Yes leads to exactly one search, with search11=1 and three stations found. It also hides
        // the bar and stores both the answer and the fact that a choice was made.
        assertEquals(1, server.requests("NearMe").size());
        assertEquals("1", server.requests("NearMe").get(0).param("search11"));
        assertEquals("3", count(home));
        assertEquals(View.GONE, home.findViewById(R.id.diesel_only_bar_layout).getVisibility());
        assertTrue(SharedPreferencesHelper.isDieselOnly());
        assertTrue(SharedPreferencesHelper.isDieselOnlyChoiceMade());
    }
}
