package com.quanetra.StationFinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.quanetra.AppTestBase;
import com.quanetra.Home;
import com.quanetra.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The steps the station finder tests share: opening the finder from Home and reading what it shows. */
abstract class StationFinderTestBase extends AppTestBase {

    /** Dallas, near five stations of the stand-in's data. */
    static final double DALLAS_LAT = 32.7767;
    static final double DALLAS_LNG = -96.7970;

    /** Home → "Stations near me", waiting until the list shows the stations. */
    static StationFinderFragment openNearMe(Home home) {
        return open(home, R.id.station_finder_home_fragment_near_by_btn);
    }

    /** Taps a landing button and waits for the station search it starts and its answer. */
    static StationFinderFragment open(Home home, int buttonId) {
        server.clearRequests();
        home.findViewById(buttonId).performClick();
        idle(100);
        waitForAnswer(home);
        return home.getStationFinderFragment();
    }

    /** Waits for a station search request and its answer on screen (the loader hidden). */
    static void waitForAnswer(Home home) {
        waitUntil(() -> !server.requests("NearMe").isEmpty() && !home.getStationFinderFragment().isLoadingResults
                && home.findViewById(R.id.status_bar_loader_image).getVisibility() != View.VISIBLE);
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String count(Home home) {
        return ((TextView) home.findViewById(R.id.station_finder_fragment_station_count)).getText().toString();
    }

    static String searchedAddress(Home home) {
        return ((TextView) home.findViewById(R.id.station_finder_fragment_searched_address)).getText().toString();
    }

    static String status(Home home) {
        return ((TextView) home.findViewById(R.id.status_bar_text)).getText().toString();
    }

    static ListView list(Home home) {
        return (ListView) home.findViewById(R.id.stations_list_view);
    }

    /** The list row at position, laid out as the list shows it. */
    static android.view.View row(Home home, int position) {
        ListView list = list(home);
        return list.getAdapter().getView(position, null, list);
    }

    static String rowTexts(Home home) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list(home).getAdapter().getCount(); i++) {
            sb.append(texts(row(home, i))).append("--\n");
        }
        return sb.toString();
    }

    static String lastAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static GoogleMap map(StationFinderFragment fragment) {
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getStationFinderMapFragment().getMapAsync(m -> map[0] = m);
        idle(10);
        return map[0];
    }

    static void disconnectNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
