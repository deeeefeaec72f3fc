/*
 * Checks Stations near me against the test server: the request it sends, the list rows and map
 * markers. It also covers the location permission flow and a deep link to one station given as
 * intent extras. The rest covers the status text and alerts when location services, the network or
 * the server fail. Tests set the device location first where they need one, and clear recorded
 * requests before the step whose request they read. Waiting goes through StationFinderTestBase,
 * which idles the main looper until a NearMe request is recorded and the loader is hidden.
 */
package com.quanetra.StationFinder;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetra.Home;
import com.quanetra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import standin.StandInServer;
import standin.StationRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stations near me and its permission and location checks, the deep link to one station, and what the finder shows when the search fails. */
@RunWith(RobolectricTestRunner.class)
public class StationFinderTest extends StationFinderTestBase {

    @Test
    public void stationsNearMeAreListedNearestFirst() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        server.clearRequests();
        Home home = startHome();
        StationFinderFragment finder = openNearMe(home);

        // lat and oLat both carry the device latitude. brand is the combined value when Settings
        // is left alone, and radius is the 35-mile default.
        StandInServer.Recorded request = server.requests("NearMe").get(0);
        assertEquals("32.7767", request.param("lat"));
        assertEquals("32.7767", request.param("oLat"));
        assertEquals("ChevronTexaco", request.param("brand"));
        assertEquals("35", request.param("radius"));
        assertEquals("5", count(home));
        assertEquals("Current Location", searchedAddress(home));
        String rows = rowTexts(home);
        // Rows read name, distance and address, one per line, and the nearest station, at 0.3
        // miles, comes first.
        assertTrue(rows, rows.startsWith("Elm Street Texaco\n0.3 Mi\n1510 Elm St\n"));
        assertTrue(rows, rows.contains("Main Street Chevron\n0.4 Mi"));
        View elm = row(home, 0);
        // Row 0 is built through the adapter and carries the logo drawable for its brand. Its
        // store label is dark grey and its diesel label light grey.
        assertEquals(R.drawable.texaco_logo_new, shadowOf(((ImageView) elm.findViewById(R.id.station_list_item_station_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(home.getColor(R.color.text_grey_dark), ((TextView) elm.findViewById(R.id.station_list_item_filter_store)).getCurrentTextColor());
        assertEquals(home.getColor(R.color.text_grey_light), ((TextView) elm.findViewById(R.id.station_list_item_filter_diesel)).getCurrentTextColor());
        // One marker for each of the five stations, and row 0 is the primary position.
        assertEquals(5, map(finder).getMarkers().size());
        assertEquals(0, finder.getPrimaryPosition());
    }

    @Test
    public void nearMeAsksForTheLocationPermissionFirst() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        // Denied before Home starts, so the tap only asks for the permission and creates no
        // finder. The grant is then answered with the request code the shadow recorded.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Home home = startHome();
        home.findViewById(R.id.station_finder_home_fragment_near_by_btn).performClick();
        assertNull(home.getStationFinderFragment());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);
        waitForAnswer(home);
        assertEquals("5", count(home));
    }

    @Test
    public void aRefusedPermissionPointsToTheSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Home home = startHome();
        home.findViewById(R.id.station_finder_home_fragment_near_by_btn).performClick();
        // A denial in the result shows the never-ask-again dialog, still with no finder. The
        // negative button then closes it.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(100);

        TextView message = (TextView) lastDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.permission_location_never_ask_again_dialog_station_finder_description), message.getText().toString());
        assertNull(home.getStationFinderFragment());
        ((android.support.v7.app.AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void withLocationServicesOffTheFinderSaysSo() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        ShadowLocationManager locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // With both GPS and network providers off, the finder reports disabled location services
        // in its status bar and sends no search.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        server.clearRequests();
        Home home = startHome();
        home.findViewById(R.id.station_finder_home_fragment_near_by_btn).performClick();
        idle(200);

        assertEquals("Location services aren't enabled on device.", status(home));
        assertTrue(server.requests("NearMe").isEmpty());
    }

    @Test
    public void deepLinkOpensTheStationsDetail() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        // Extras lat, lng and stationId form the deep link. The wait holds until the finder shows
        // that station's detail, and the searched address shows the city for those coordinates.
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
        // An unknown stationId brings an alert naming the id and keeps the detail row hidden. Its
        // positive button falls back to a search at the link's coordinates, which finds five
        // stations.
        waitUntil(() -> lastAlertMessage() != null);

        assertTrue(lastAlertMessage(), lastAlertMessage().contains("999999"));
        assertEquals(View.GONE, home.findViewById(R.id.station_list_item_detail).getVisibility());
        server.clearRequests();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        waitForAnswer(home);
        assertEquals("5", count(home));
        assertEquals("Dallas, TX", searchedAddress(home));
    }

    @Test
    public void withoutNetworkTheFinderSaysSo() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        // With no active network, the finder sets its status text and shows the no-network alert,
        // and no search reaches the server.
        disconnectNetwork();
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
        // The next station request is answered with HTTP 503, which ends in the server-busy alert
        // and the no-stations status text.
        StationRoutes.failNext(503);
        Home home = startHome();
        openNearMe(home);
        waitUntil(() -> lastAlertMessage() != null);

        assertEquals(home.getString(R.string.error_server_busy), lastAlertMessage());
        assertEquals(home.getString(R.string.no_stations_found_text), status(home));
    }
}
