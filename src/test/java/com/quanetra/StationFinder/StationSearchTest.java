/*
 * Covers searching for stations near an address in the station finder: predictions fetched as the
 * user types, a picked prediction resolved through place details, free text sent to the geocoder,
 * an alert for text nothing matches, the recent-search list and the Current Location row with its
 * permission request. Each test puts the device in Dallas, opens the near-address screen, then
 * types or clicks and waits for the results fragment or the suggestion list before checking the
 * recorded server requests and the shown text.
 */
package com.quanetra.StationFinder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.quanetra.Home;
import com.quanetra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stations near an address: predictions, place details, the geocoder, recent searches and current location. */
@RunWith(RobolectricTestRunner.class)
public class StationSearchTest extends StationFinderTestBase {

    private static Home openAddressSearch() {
        // Starts a fresh Home and opens the near-address search, waiting 600 ms so its field and
        // suggestion list exist when the tests look them up.
        Home home = startHome();
        home.findViewById(R.id.station_finder_home_fragment_near_address_btn).performClick();
        idle(600);
        return home;
    }

    private static EditText searchField(Home home) {
        return (EditText) home.findViewById(R.id.station_finder_search_edit_text);
    }

    private static ListView suggestions(Home home) {
        return (ListView) home.findViewById(R.id.search_suggestions_list);
    }

    private static String suggestionTexts(Home home) {
        // Builds each suggestion's view afresh from the adapter, with no recycled view, and joins
        // their texts, so the result follows the adapter's data rather than the rows the ListView
        // holds.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < suggestions(home).getAdapter().getCount(); i++) {
            sb.append(texts(suggestions(home).getAdapter().getView(i, null, suggestions(home))));
        }
        return sb.toString();
    }

    private static void waitForStationsNearAddress(Home home) {
        // Ends once the results fragment exists, a NearMe request is recorded and loading has
        // finished; callers clear the recorded requests first, or a NearMe request from an earlier
        // search would end the wait too soon.
        waitUntil(() -> home.getStationsByZipAndCityFragment() != null && !server.requests("NearMe").isEmpty()
                && !home.getStationsByZipAndCityFragment().isLoadingResults);
        idle(100);
    }

    @Test
    public void aPickedPredictionListsTheStationsNearItAndIsRememberedAsRecent() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = openAddressSearch();
        server.clearRequests();

        searchField(home).setText("San Fr");
        idle(350);
        waitUntil(() -> suggestionTexts(home).contains("San Francisco, CA\n"));
        // Picking the first prediction sends its reference to place details, whose latitude
        // 37.7749 is then used for the NearMe request.
        suggestions(home).getAdapter().getView(0, null, suggestions(home)).performClick();
        waitForStationsNearAddress(home);

        assertEquals("standin-city-1", server.requests("/place/details").get(0).param("reference"));
        assertEquals("37.7749", server.requests("NearMe").get(0).param("lat"));
        assertEquals("San Francisco, CA", searchedAddress(home));
        assertEquals("5", count(home));
        assertTrue(rowTexts(home), rowTexts(home).startsWith("Market Street Chevron"));

        // Back returns to the search screen, where the list now holds more than 5 rows and begins
        // with Current Location followed by the picked place as a recent search.
        home.onBackPressed();
        idle(600);
        waitUntil(() -> suggestions(home).getAdapter().getCount() > 5);
        assertTrue(suggestionTexts(home), suggestionTexts(home).startsWith("Current Location\nSan Francisco, CA\n"));
    }

    @Test
    public void typingClearsTheShownSuggestionsUntilItsPredictionsArrive() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = openAddressSearch();
        waitUntil(() -> texts(suggestions(home)).startsWith("Current Location\n"));

        searchField(home).setText("San Fr");
        // After only 20 ms the old suggestions are already gone; the predictions for the new text
        // appear only after the longer wait.
        idle(20);
        assertEquals("", texts(suggestions(home)));
        idle(350);
        waitUntil(() -> texts(suggestions(home)).startsWith("San Francisco, CA\n"));
    }

    @Test
    public void theWholeTypedTextIsSentForPredictions() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = openAddressSearch();
        server.clearRequests();

        searchField(home).setText("Main & Elm");
        idle(350);
        waitUntil(() -> !server.requests("/autocomplete").isEmpty());
        // The ampersand and spaces must reach the server intact, so the query is not cut at the &.
        assertEquals("Main & Elm", server.requests("/autocomplete").get(0).param("input"));
    }

    @Test
    public void aTypedAddressIsGeocodedOnSearch() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = openAddressSearch();
        server.clearRequests();

        searchField(home).setText("4500 Irving Blvd");
        // Submitting with the search action sends the raw text to the geocoder; the label then
        // shows the geocoder's full address and the nearest station sits at 0.0 Mi.
        searchField(home).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForStationsNearAddress(home);

        assertEquals("4500 Irving Blvd", server.requests("/geocode/json").get(0).param("address"));
        assertTrue(searchedAddress(home), searchedAddress(home).startsWith("4500 Irving Blvd, Dallas, TX 75247"));
        assertTrue(rowTexts(home), rowTexts(home).startsWith("Industrial Blvd Texaco\n0.0 Mi"));

        // The detail panel opens and closes on these results as it does on near-me results.
        row(home, 0).findViewById(R.id.station_list_item_details_tv).performClick();
        idle(400);
        assertEquals(View.VISIBLE, home.findViewById(R.id.station_list_item_detail).getVisibility());
        home.findViewById(R.id.station_finder_detail_fragment_close_button).performClick();
        idle(400);
        assertEquals(View.GONE, home.findViewById(R.id.station_list_item_detail).getVisibility());
    }

    @Test
    public void anUnknownAddressEndsInTheUnrecognizedTextDialog() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        Home home = openAddressSearch();

        searchField(home).setText("Atlantis");
        searchField(home).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> lastAlertMessage() != null);

        // The alert is the unrecognizable-text string with the typed word filled in, and no
        // results fragment is ever created.
        assertEquals(String.format(home.getString(R.string.error_unrecognizable_text), "Atlantis"), lastAlertMessage());
        assertEquals(null, home.getStationsByZipAndCityFragment());
    }

    @Test
    public void currentLocationRowAsksForThePermissionThenSearchesFromTheDevice() {
        setDeviceLocation(DALLAS_LAT, DALLAS_LNG);
        // Fine location is denied before Home starts, so picking Current Location has to ask for
        // it first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Home home = openAddressSearch();
        waitUntil(() -> suggestions(home).getAdapter().getCount() > 0);
        server.clearRequests();

        // Row 0 is the Current Location row; clicking it records a request for fine location
        // alone.
        suggestions(home).getAdapter().getView(0, null, suggestions(home)).performClick();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
        // The permission is granted and the result handed back with the request code the activity
        // used, as the system would do; the search then runs from the device latitude 32.7767.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForStationsNearAddress(home);

        assertEquals("32.7767", server.requests("NearMe").get(0).param("lat"));
        assertEquals("Current Location", searchedAddress(home));
        assertEquals("5", count(home));
    }
}
