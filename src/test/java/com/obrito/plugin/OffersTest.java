/*
 * Drives the offers flow through the UI. It starts the plug-in, opens the offers list and then one
 * offer's detail. It checks that the offer lists its stores, that the call and directions taps
 * start other activities through intents, and that its details page loads in a web view. It also
 * checks that its code is fetched and drawn as a barcode. Each step waits for text to appear
 * because the screens fill in as server answers arrive, and the detail text is read only from the
 * shown OfferDetailView so the list behind it cannot satisfy the checks.
 */
package com.obrito.plugin;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import com.obrito.plugin.widget.BarcodeImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OffersTest extends PlugInTestBase {

    @Test
    public void anOfferShowsItsStoresAndItsCodeAsTextAndBarcode() {
        startPlugIn();
        tap("Offers");
        waitUntil(() -> texts(root).contains("10% off car wash"));
        tap("10% off car wash");
        waitUntil(() -> texts(root).contains("Main Street Chevron"));
        String detail = texts(shownView(root, OfferDetailView.class));
        assertTrue(detail, detail.contains("Main Street Chevron\n2300 Main St\nDallas, TX 75201\n"));
        assertTrue(detail, detail.contains("Mission Chevron\n2501 Mission St\nSan Francisco, CA 94110\n"));

        tap("Call store");
        // getNextStartedActivity pops the intent the tap just started, so each tap needs its own
        // read right after it.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2145550140", dial.getDataString());
        tap("Get directions");
        assertEquals("http://maps.google.com/maps?daddr=2300 Main St, Dallas, TX 75201",
                shadowOf(activity).getNextStartedActivity().getDataString());

        tap("Details");
        android.webkit.WebView page = shownView(root, WebPageView.class).findViewById(R.id.sypi_web_view);
        assertEquals(server.baseUrl() + "/offers/501?profile_id=", shadowOf(page).getLastLoadedUrl());
        activity.onBackPressed();

        tap("See offer code");
        waitUntil(() -> texts(root).contains("CW10-DAL-7001"));
        java.util.List<standin.StandInServer.Recorded> asked = server.mobileRequests("fetch_perk_code");
        // The last recorded fetch_perk_code request is the one this tap sent, and its body must
        // carry this offer's grpid and piid.
        assertTrue(asked.get(asked.size() - 1).body.contains("\"grpid\":501,\"piid\":7001"));
        BarcodeImageView barcode = shownView(root, BarcodeImageView.class);
        // A bitmap width above zero shows the barcode view was given a rendered image rather than
        // left empty.
        assertTrue(((BitmapDrawable) barcode.getDrawable()).getBitmap().getWidth() > 0);
    }
}
