/*
 * Robolectric tests for the Ascent campaign page. Each test sets a device location, clears the
 * server's recorded requests and hands a running Home an intent carrying a campaign promotion or
 * null. The tests then check the form POST to /ascent/form, the title and URL in the WebView, the
 * retry dialog when the campaign fails, and the status text when no campaign is found.
 */
package com.quanetra.promotions;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quanetra.AppTestBase;
import com.quanetra.Home;
import com.quanetra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Ascent campaign page. Nothing in the code opens AscentFragment; its "All promotions" button pops
 * the back stack, so it is stacked here over the Promotions screen the way Home stacks screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AscentTest extends AppTestBase {

    /** The running app gets an intent with a campaign promotion (or none, to look one up). */
    static Home openAscent(RegionalPromotion promotion) {
        // setup() drives Home to the resumed state, and idling runs what its startup posted to the
        // main looper. The extra below therefore reaches an already running activity through
        // newIntent rather than as its launch intent.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        shadowOf(getMainLooper()).idle();
        controller.newIntent(new Intent().putExtra(AscentFragment.CAMPAIGN_PROMOTION_EXTRA, promotion));
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void withoutAPromotionTheFirstCampaignIsPostedAndItsPageLoaded() {
        setDeviceLocation(32.7767, -96.7970);
        // Cleared after the location is set, so index 0 of the recorded requests below is the post
        // made while opening the page.
        server.clearRequests();
        final Home home = openAscent(null);
        final WebView web = (WebView) home.findViewById(R.id.ascent_fragment_web_view);
        // The page loads asynchronously, and the test relies on the form post being recorded once
        // the WebView has a loaded URL.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);

        StandInServer.Recorded post = server.requests("/ascent/form").get(0);
        assertEquals("POST", post.method);
        assertEquals("201401", post.formField("data[User][chevron_station]"));
        assertEquals("1", post.formField("data[User][opted_in]"));
        assertEquals("Dallas Techron Week", ((TextView) home.findViewById(R.id.ascent_fragment_message_title)).getText().toString());
        // Only a prefix is compared because the trailing user value is not fixed by the test; the
        // URL itself serves as the failure message.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "/ascent/page?station=201401&state=0&opted_in=1&user="));

        home.findViewById(R.id.ascent_fragment_promotions_button).performClick();
        waitUntil(() -> texts(home.findViewById(R.id.home_content_frame)).contains("Featured Promotions"));
    }

    @Test
    public void aRefusedCampaignEndsInTheRetryDialog() {
        setDeviceLocation(32.7767, -96.7970);
        // The CTA link points at the server's HTTPS form path. The campaign part below carries
        // station 999999 and an empty opted_in, which is expected to reach the form as "0".
        RegionalPromotion promotion = new Gson().fromJson("{id:'R100',title:'Closed Campaign',detail_message:{link:{button_link:'"
                + server.httpsBaseUrl() + "/ascent/form'}}}", RegionalPromotion.class);
        promotion.setCampaignPromotion(new Gson().fromJson("{promo_id:'R100',state:'0',station_id:'999999',opted_in:''}", CampaignPromotion.class));
        server.clearRequests();
        Home home = openAscent(promotion);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Having some trouble connecting.", shadowOf(dialog).getMessage().toString());
        assertEquals("0", server.requests("/ascent/form").get(0).formField("data[User][opted_in]"));
        // The positive button retries, so a second POST to the same path must follow.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> server.requests("/ascent/form").size() == 2);
    }

    @Test
    public void withoutACampaignNearbyThePageSaysSo() {
        // A different location, for which the test expects no Ascent campaign and so no form post
        // at all.
        setDeviceLocation(41.8781, -87.6298);
        server.clearRequests();
        Home home = openAscent(null);
        waitUntil(() -> home.findViewById(R.id.ascent_fragment_status_text).getVisibility() == View.VISIBLE);

        assertEquals("Promotions do not have an Ascent Promotion",
                ((TextView) home.findViewById(R.id.ascent_fragment_status_text)).getText().toString());
        assertTrue(server.requests("/ascent/form").isEmpty());
    }
}
