/*
 * Covers the feedback section reached from the drawer: a list of stations near the device, a
 * search for stations near another place, and a web page that receives the picked station through
 * a JavaScript interface. Tests open the section from a fresh Home, wait until the station list is
 * both filled and visible, then check the recorded NearMe requests, the list text, the loaded page
 * and the messages shown when a place is unknown or location is off.
 */
package com.quanetra.feedback;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetra.AppTestBase;
import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.WebJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTestBase {

    static Home openFeedback() {
        Home home = startHome();
        ListView drawer = (ListView) home.findViewById(R.id.home_drawer_list);
        // Drawer position 3 opens the feedback section; the child at that index is passed as the
        // clicked view, and idling the looper lets the fragment change finish.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        shadowOf(getMainLooper()).idle();
        return home;
    }

    static ListView stations(Home home) {
        return (ListView) home.findViewById(R.id.feedback_fragment_stations_list_view);
    }

    static void waitForStations(final Home home) {
        // Both an adapter and visibility are required, so a list that is set up but hidden does
        // not end the wait.
        waitUntil(() -> stations(home).getAdapter() != null && stations(home).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPickedNearbyStationIsHandedToTheFeedbackPage() {
        setDeviceLocation(32.7767, -96.7970);
        server.clearRequests();
        final Home home = openFeedback();
        waitForStations(home);
        waitUntil(() -> texts(stations(home)).startsWith("Elm Street Texaco"));

        // The first NearMe request uses the device latitude and the combined brand value, and the
        // nearest station heads the list with its street and 0.3 miles.
        StandInServer.Recorded request = server.requests("NearMe").get(0);
        assertEquals("32.7767", request.param("lat"));
        assertEquals("ChevronTexaco", request.param("brand"));
        ListView list = stations(home);
        assertTrue(texts(list), texts(list).startsWith("Elm Street Texaco\n1510 Elm St\n0.3 miles"));

        // Tapping the row's feedback area opens the feedback page in a web view and hands it the
        // station as JSON through the NativeCode interface, including the station's id and city.
        list.getAdapter().getView(0, null, list).findViewById(R.id.feedback_station_list_item_feedback_rl).performClick();
        shadowOf(getMainLooper()).idle();
        WebView web = (WebView) home.findViewById(R.id.feedback_form_fragment_webview);
        assertEquals("https://www.fuelbrand.example/feedback?step=appraisal&brand=fuelbrand", shadowOf(web).getLastLoadedUrl());
        String stationData = ((WebJSCallback) shadowOf(web).getJavascriptInterface("NativeCode")).getStationData();
        assertTrue(stationData, stationData.contains("\"StationID\":201402") && stationData.contains("Dallas"));

        // The page closes the form: back to the list.
        ((WebJSCallback) shadowOf(web).getJavascriptInterface("NativeCode")).closeWebView();
        shadowOf(getMainLooper()).idle();
        // After closeWebView the web view is gone from the layout once the looper idles, and the
        // station list must show again.
        assertNull(home.findViewById(R.id.feedback_form_fragment_webview));
        waitForStations(home);
    }

    /** From the nearby list in Dallas, "find another location" with the typed place searched. */
    private static Home searchAnotherLocation(String place) {
        setDeviceLocation(32.7767, -96.7970);
        Home home = openFeedback();
        waitForStations(home);
        // Requests are cleared only after the nearby list has loaded, so the first NearMe request
        // recorded afterwards belongs to the typed place; the helper returns without waiting for
        // that result.
        server.clearRequests();
        home.findViewById(R.id.feedback_fragment_find_location_text).performClick();
        EditText search = (EditText) home.findViewById(R.id.station_finder_search_edit_text);
        search.setText(place);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return home;
    }

    @Test
    public void anotherLocationListsTheStationsThere() {
        final Home home = searchAnotherLocation("San Francisco");
        waitUntil(() -> stations(home).getVisibility() == View.VISIBLE && texts(stations(home)).contains("Market Street"));

        StandInServer.Recorded request = server.requests("NearMe").get(0);
        // The typed place resolves to latitude 37.7749 and its stations replace the Dallas list.
        assertEquals("37.7749", request.param("lat"));
        assertTrue(texts(stations(home)), texts(stations(home)).startsWith("Market Street Chevron\n"));
    }

    @Test
    public void anUnknownPlaceIsRefusedWithTheSorryDialog() {
        final Home home = searchAnotherLocation("Atlantis");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(String.format(home.getString(R.string.error_unrecognizable_text), "Atlantis"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No NearMe request follows an unknown place; the alert repeats the typed word in the
        // unrecognizable-text message.
        assertTrue(server.requests("NearMe").isEmpty());
    }

    @Test
    public void typingAnotherLocationClearsTheShownSuggestions() {
        setDeviceLocation(32.7767, -96.7970);
        final Home home = openFeedback();
        waitForStations(home);
        home.findViewById(R.id.feedback_fragment_find_location_text).performClick();
        final ListView suggestions = (ListView) home.findViewById(R.id.feedback_fragment_search_suggestions_list);
        waitUntil(() -> texts(suggestions).startsWith("Current Location\n"));

        ((EditText) home.findViewById(R.id.station_finder_search_edit_text)).setText("San Fr");
        // Only the main looper is idled after typing, yet the current-location suggestions are
        // already cleared; predictions for the typed text arrive later.
        shadowOf(getMainLooper()).idle();
        assertEquals("", texts(suggestions));
        waitUntil(() -> texts(suggestions).startsWith("San Francisco, CA\n"));
    }

    @Test
    public void withoutLocationPermissionTheSettingsButtonOpensAppSettings() {
        // No device location is set here, so the status text asks for location services and the
        // settings button opens this app's details screen.
        final Home home = openFeedback();

        TextView status = (TextView) home.findViewById(R.id.feedback_fragment_status_message_text);
        assertEquals("Please enable location services to see near by stations.", status.getText().toString());
        home.findViewById(R.id.feedback_fragment_settings_button).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.quanetra", settings.getDataString());
    }
}
