/*
 * Robolectric tests for the Promotions screen in Home. Helpers open it from the drawer, force a
 * layout of its RecyclerView so rows exist as child views, find a row by header text, and wait for
 * the list or the status text. A "k" extra in the launch intent switches the first request to type
 * "nf" with that key. Without location permission, a settings panel shows instead of a fetch.
 */
package com.quanetra.promotions;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetra.AppTestBase;
import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.ShadowPostingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest extends AppTestBase {

    /**
     * Drawer position 1 is the Promotions entry. The idle lets the fragment change posted by the
     * click complete before the caller looks up its views.
     */
    static Home openPromotions(Home home) {
        ListView drawer = (ListView) home.findViewById(R.id.home_drawer_list);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        shadowOf(getMainLooper()).idle();
        return home;
    }

    /**
     * A RecyclerView only creates child views during layout, so it is measured and laid out at a
     * fixed 1080 by 5000 pixels. Without this, getChildCount is zero and the row lookups find
     * nothing.
     */
    static RecyclerView laidOutList(Home home) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.promotions_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    /** The row of the list whose header shows the given text. */
    static View row(Home home, String header) {
        // Children without a header view are skipped by the null check; a miss fails with all of
        // the list's texts for diagnosis.
        RecyclerView list = laidOutList(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.promotions_regional_row_header);
            if (text != null && text.getText().toString().equals(header)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + header + " in\n" + texts(list));
    }

    /**
     * Waits for an adapter to be attached, which the tests take as the sign that the promotions
     * arrived.
     */
    static void waitForList(final Home home) {
        waitUntil(() -> ((RecyclerView) home.findViewById(R.id.promotions_list)).getAdapter() != null);
    }

    /**
     * The tests read status_text for outcomes without a list, so its becoming visible marks that
     * outcome.
     */
    static void waitForStatus(final Home home) {
        waitUntil(() -> home.findViewById(R.id.status_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nearbyPromotionsAreShownInSectionsAndOpenDetailsAndTheCampaignPage() {
        setDeviceLocation(32.7767, -96.7970);
        server.clearRequests();
        final Home home = openPromotions(startHome());
        waitForList(home);

        StandInServer.Recorded request = server.requests("Promotions").get(0);
        assertEquals("std", request.param("promoType"));
        assertEquals("32.7767", request.param("lat"));
        String rows = texts(laidOutList(home));
        // (?s) lets .* cross line breaks, so the pattern only fixes order: the featured section
        // with its three titles, then the ExtraMile section with its two.
        assertTrue(rows, rows.matches("(?s)Featured Promotions\n.*Dallas Techron Week.*Free Coffee Fridays.*Mix and match snacks.*"
                + "ExtraMile Promotions\n.*Any size.*Lunch combo.*"));

        // Tap: the row opens; Details: the bottom dialog; the campaign's CTA: the browser posts the station.
        View campaign = row(home, "Dallas Techron Week");
        campaign.findViewById(R.id.promotions_regional_row_parent).performClick();
        // Idling for one second of looper time lets delayed work from the tap run before the
        // expanded section's visibility is read; a plain idle would not advance the clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, campaign.findViewById(R.id.promotions_regional_row_expanded_section).getVisibility());
        campaign.findViewById(R.id.promotions_regional_row_extended_details_button).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Limit 20 gallons per visit. Offer ends 01/31/2027.",
                ((TextView) details.findViewById(R.id.promotion_detail_dialog_content)).getText().toString());
        details.findViewById(R.id.promotion_detail_dialog_close_button).performClick();
        // A second tap on the same row collapses it again, so the row toggles.
        campaign.findViewById(R.id.promotions_regional_row_parent).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, campaign.findViewById(R.id.promotions_regional_row_expanded_section).getVisibility());

        // The campaign's custom button opens the browser dialog, whose WebView is sent a POST that
        // ShadowPostingWebView records as URL and body.
        campaign.findViewById(R.id.promotions_regional_row_extended_custom_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Dallas Techron Week", ((TextView) home.findViewById(R.id.browser_dialog_header_text)).getText().toString());
        WebView web = (WebView) home.findViewById(R.id.browser_dialog_webview);
        ShadowPostingWebView posted = Shadow.extract(web);
        assertEquals(server.httpsBaseUrl() + "/ascent/form", posted.getLastPostedUrl());
        String body = posted.getLastPostData();
        // The body starts with the identifier field and carries station, brand and latitude as
        // further form fields.
        assertTrue(body, body.startsWith("identifier=") && body.contains("&stationId=201401") && body.contains("&brand=chevron")
                && body.contains("&lat=32.7767"));
    }

    @Test
    public void aPushKeyAsksOnceForItsPromotionsWhoseButtonOpensThePage() {
        setDeviceLocation(32.7767, -96.7970);
        server.clearRequests();
        // The key is in the launch intent, so the very first fetch uses it.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class,
                new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("k", "dfw-coffee")).setup();
        Home home = controller.get();
        waitForList(home);

        assertEquals("nf", server.requests("Promotions").get(0).param("promoType"));
        assertEquals("dfw-coffee", server.requests("Promotions").get(0).param("k"));
        String rows = texts(laidOutList(home));
        assertTrue(rows, rows.startsWith("Featured Promotions\nFree Coffee Fridays\n") && !rows.contains("ExtraMile"));
        row(home, "Free Coffee Fridays").findViewById(R.id.promotions_regional_row_extended_custom_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(server.baseUrl() + "/promo/coffee", shadowOf((WebView) home.findViewById(R.id.browser_dialog_webview)).getLastLoadedUrl());

        // Back from the browser no refetch; back in the app after leaving it, standard promotions again.
        home.findViewById(R.id.browser_dialog_done_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, server.requests("Promotions").size());
        // pause().resume() acts as leaving and reopening the app. The second request shows the key
        // was used only by the first fetch.
        controller.pause().resume();
        waitUntil(() -> server.requests("Promotions").size() == 2);
        assertEquals("std", server.requests("Promotions").get(1).param("promoType"));
        assertNull(server.requests("Promotions").get(1).param("k"));
    }

    @Test
    public void aKeyWithoutPromotionsShowsTheEmptyText() {
        setDeviceLocation(32.7767, -96.7970);
        // A key for which the test expects an empty result, so the status text shows the empty
        // message instead of a list.
        Home home = Robolectric.buildActivity(Home.class,
                new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("k", "expired")).setup().get();
        waitForStatus(home);
        assertEquals("No promotions available.", ((TextView) home.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void withoutLocationPermissionTheSettingsPanelOpensAppSettings() {
        // Unlike the other tests, no device location is set here. The screen shows the settings
        // panel and sends no Promotions request.
        server.clearRequests();
        Home home = openPromotions(startHome());

        assertEquals(View.VISIBLE, home.findViewById(R.id.promotion_location_settings_layout).getVisibility());
        assertTrue(server.requests("Promotions").isEmpty());
        home.findViewById(R.id.promotion_settings_button).performClick();
        // The button starts the application-details settings screen for this package, read from
        // the next started activity recorded by the shadow.
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.quanetra", settings.getDataString());
    }
}
