/*
 * Drives Home through its drawer and taps to check the cards screen, the in-app browser, Settings,
 * and the dialogs Home shows. The helpers drawer and tap run the main looper dry after each click,
 * so fragment changes land before the next findViewById. Searches go to the test server from
 * AppTestBase. A test clears that server's recorded requests, acts, then waits until the request
 * appears, because it is sent from another thread.
 */
package com.quanetra;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetra.base.NewAppAvailableDialog;
import com.quanetra.obriTo.SynchronyActivity;
import com.quanetra.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cards, the in-app browser, Settings and the dialogs Home shows. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    /**
     * Clicks the drawer row at position, passing it as both position and id. getChildAt needs the
     * row to be a laid-out child. In these tests, 2 opens the cards screen, 3 starts a nearby
     * station search and 5 opens Settings.
     */
    static void drawer(Home home, int position) {
        ListView drawer = (ListView) home.findViewById(R.id.home_drawer_list);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the URL the shadow recorded as last loaded in the browser dialog's WebView. The
     * browser dialog must be showing, or findViewById finds no WebView.
     */
    static String browserUrl(Home home) {
        return shadowOf((WebView) home.findViewById(R.id.browser_dialog_webview)).getLastLoadedUrl();
    }

    static void tap(Home home, int id) {
        home.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void cardsOpenTheirPagesInTheBrowserAndTheLoginOpensTheCardAccount() {
        Home home = startHome();
        drawer(home, 2);

        tap(home, R.id.cards_fragment_personal_card_learn_more);
        assertEquals("Learn more", ((TextView) home.findViewById(R.id.browser_dialog_header_text)).getText().toString());
        assertEquals("http://www.fuel-rewards.example/?siteCode=CECVX11507&cmpid=C7CVX11507", browserUrl(home));
        // Done closes the browser, so the next learn-more button is found on the cards screen
        // again.
        tap(home, R.id.browser_dialog_done_button);
        tap(home, R.id.cards_fragment_business_card_learn_more);
        assertEquals("https://www.fleet-fuel.example/compare-fuel-business-cards/?cc=NRT", browserUrl(home));
        tap(home, R.id.browser_dialog_done_button);

        // Unlike learn-more, the login button starts the card account activity rather than the
        // browser, and the shadow queues that intent.
        tap(home, R.id.cards_fragment_personal_card_login);
        assertEquals(SynchronyActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBrowserNavigatesDialsOpensTheCardAccountAndIsDone() {
        Home home = startHome();
        drawer(home, 2);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Card", "personal");
        // Opens a page on the test server with one extra header, which the checks below expect to
        // travel with the load.
        home.showBrowser(BrowserFragment.instantiate("Card", server.baseUrl() + "/card/page", headers));
        shadowOf(getMainLooper()).idle();

        WebView web = (WebView) home.findViewById(R.id.browser_dialog_webview);
        assertEquals(server.baseUrl() + "/card/page", shadowOf(web).getLastLoadedUrl());
        assertEquals("personal", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Card"));
        // Tells the shadow the page has history before the back tap. The shadow only counts goBack
        // and reload calls, so each tap should add exactly one.
        shadowOf(web).setCanGoBack(true);
        tap(home, R.id.browser_dialog_back_button);
        tap(home, R.id.browser_dialog_refresh_button);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // The WebViewClient claims tel: links by returning true and starting a dial intent with
        // the same URI, and it does the same for the account scheme, which opens the card account
        // activity. An ordinary server URL returns false, leaving the load to the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5551234567"));
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234567", dial.getDataString());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "chevronsypi://account"));
        assertEquals(SynchronyActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/next"));

        // After Done the WebView is gone from the tree and the cards screen, with its login
        // button, is back.
        tap(home, R.id.browser_dialog_done_button);
        assertNull(home.findViewById(R.id.browser_dialog_webview));
        assertTrue(texts(home.findViewById(R.id.home_content_frame)), home.findViewById(R.id.cards_fragment_personal_card_login) != null);
    }

    @Test
    public void theBrandSwitchChangesTheNextStationSearch() {
        setDeviceLocation(32.7767, -96.7970);
        Home home = startHome();
        drawer(home, 5);
        // The Settings row toggles between one brand and both. Requests are cleared after the tap,
        // so index 0 is the search the next drawer click makes.
        tap(home, R.id.settings_show_both_stations_row);
        server.clearRequests();
        drawer(home, 3);
        waitUntil(() -> !server.requests("NearMe").isEmpty());
        assertEquals("Chevron", server.requests("NearMe").get(0).param("brand"));

        // A second tap on the same row switches back to the combined brand value.
        drawer(home, 5);
        tap(home, R.id.settings_show_both_stations_row);
        server.clearRequests();
        drawer(home, 3);
        waitUntil(() -> !server.requests("NearMe").isEmpty());
        assertEquals("ChevronTexaco", server.requests("NearMe").get(0).param("brand"));
    }

    @Test
    public void settingsOpenThePrivacyPolicyAndClearTheDefaultMapApp() {
        // The default map app is saved before Home starts, so Settings opens showing its name and
        // the row to clear it.
        SharedPreferencesHelper.saveDefaultMapApp(Constants.WAZE_MAP);
        Home home = startHome();
        drawer(home, 5);

        assertEquals("Waze", ((TextView) home.findViewById(R.id.settings_default_map_app_value_text)).getText().toString());
        tap(home, R.id.settings_clear_default_map_app_button);
        assertEquals(View.GONE, home.findViewById(R.id.settings_default_external_map_app_row).getVisibility());
        // Clearing hides the row and stores an empty string as the default.
        assertEquals("", SharedPreferencesHelper.getDefaultMapApp());

        tap(home, R.id.settings_privacy_policy_text);
        assertEquals("https://www.fuelapp.example/api/app/links/ws_getLinks.aspx?item=privacy", browserUrl(home));
    }

    @Test
    public void theNewAppDialogOpensThePlayStore() {
        Home home = startHome();
        new NewAppAvailableDialog(home).show();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.qn_new_app_available),
                ((TextView) dialog.findViewById(R.id.new_app_available_text_message)).getText().toString());
        // Yes dismisses the dialog and starts a view intent at the store page.
        dialog.findViewById(R.id.new_app_available_yes_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("https://play.google.com/store/apps/details?id=com.stuzo.chevron", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void aDeniedLocationPermissionLeadsToTheAppSettings() {
        Home home = startHome();
        tap(home, R.id.station_finder_home_fragment_near_by_btn);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 1 answered with a denial makes Home show the never-ask-again dialog.
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.permission_location_never_ask_again_dialog_station_finder_description),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The permission request is also queued as a started activity, so it is taken off first;
        // otherwise the next read would return it instead of the settings intent.
        shadowOf(home).getNextStartedActivity(); // the permission request
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void afterTheRationaleAGrantedPermissionOpensTheStationFinder() {
        Home home = startHome();
        // With the rationale flag set, the tap shows the rationale dialog first, and only its
        // positive button makes the request.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        tap(home, R.id.station_finder_home_fragment_near_by_btn);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.permission_location_rationale), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // The location is set after the request and before the granted result, which then adds the
        // station finder fragment.
        setDeviceLocation(32.7767, -96.7970);
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        assertTrue(home.getStationFinderFragment() != null && home.getStationFinderFragment().isAdded());
    }
}
