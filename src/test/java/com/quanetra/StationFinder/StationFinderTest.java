package com.quanetra.StationFinder;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quanetra.Home;
import com.quanetra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.StationRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Stations near me, the deep link to one station, and what the finder shows when the search fails. */
@RunWith(RobolectricTestRunner.class)
public class StationFinderTest extends StationFinderTestBase {

    @Test
    public void stationsNearMeAreListedNearestFirst() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        server.clearRequests();
        Home home = startHome();
        StationFinderFragment finder = openNearMe(home);

        StandInServer.Recorded request = server.requests("NearMe").get(0);
        assertEquals("32.7767", request.param("lat"));
        assertEquals("32.7767", request.param("oLat"));
        assertEquals("ChevronTexaco", request.param("brand"));
        assertEquals("35", request.param("radius"));
        assertEquals("5", count(home));
        assertEquals("Current Location", searchedAddress(home));
        String rows = rowTexts(home);
        assertTrue(rows, rows.startsWith("Elm Street Texaco\n0.3 Mi\n1510 Elm St\n"));
        assertTrue(rows, rows.contains("Main Street Chevron\n0.4 Mi"));
        assertEquals(5, map(finder).getMarkers().size());
        assertEquals(0, finder.getPrimaryPosition());
    }

    @Test
    public void deepLinkOpensTheStationsDetail() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Intent intent = new Intent().putExtra("lat", "32.783").putExtra("lng", "-96.78").putExtra("stationId", "201403");
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        waitUntil(() -> home.getStationFinderFragment() != null && home.getStationFinderFragment().isShowingDetail());
        idle(400);

        assertEquals("Deep Ellum Chevron", ((TextView) home.findViewById(R.id.station_finder_detail_fragment_station_name)).getText().toString());
        assertEquals("Dallas, TX", searchedAddress(home));
    }

    @Test
    public void deepLinkToAnUnknownStationSaysItWasNotFound() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Intent intent = new Intent().putExtra("lat", "32.783").putExtra("lng", "-96.78").putExtra("stationId", "999999");
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        waitUntil(() -> lastAlertMessage() != null);

        assertTrue(lastAlertMessage(), lastAlertMessage().contains("999999"));
        assertEquals(View.GONE, home.findViewById(R.id.station_list_item_detail).getVisibility());
    }

    @Test
    public void withoutNetworkTheFinderSaysSo() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        setNetworkConnected(false);
        server.clearRequests();
        Home home = startHome();
        home.findViewById(R.id.station_finder_home_fragment_near_by_btn).performClick();
        idle(200);

        assertEquals("Not connected to network.", status(home));
        assertEquals(home.getString(R.string.error_no_network), lastAlertMessage());
        assertTrue(server.requests("NearMe").isEmpty());
    }

    @Test
    public void aFailingServerEndsInServerBusy() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        StationRoutes.failNext(503);
        Home home = startHome();
        openNearMe(home);
        waitUntil(() -> lastAlertMessage() != null);

        assertEquals(home.getString(R.string.error_server_busy), lastAlertMessage());
        assertEquals(home.getString(R.string.no_stations_found_text), status(home));
    }
}
