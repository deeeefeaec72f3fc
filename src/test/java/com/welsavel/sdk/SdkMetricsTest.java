/*
 * Checks that the SDK's metrics reach the local server, where they are read back through
 * server.sdk(). Covered are section events from track and from a hand-built TrackingEvent, legacy
 * events with their renamed fields, the two intent services that carry them, and the event built
 * when a push notification is opened. Sending completes asynchronously, so each test notes the
 * server's event count first and then polls until the count grows before it compares the newest
 * entries.
 */
package com.welsavel.sdk;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.welsavel.sdk.gcm.GcmIntentFactory;
import com.welsavel.sdk.metrics.model.TrackingEvent;
import com.welsavel.sdk.metrics.service.LegacyTrackingEventService;
import com.welsavel.sdk.metrics.service.TrackingEventService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkMetricsTest extends SdkTestBase {

    /**
     * Waits until at least count events have arrived and returns the newest; callers pass the
     * earlier size plus one.
     */
    private static JsonObject lastEvent(int count) {
        waitUntil(() -> server.sdk().events().size() >= count);
        List<JsonObject> events = server.sdk().events();
        return events.get(events.size() - 1);
    }

    @Test
    public void trackedSectionsReachTheServerAsOneSectionEvent() {
        buildSdk();
        int before = server.sdk().events().size();
        sdk.getMetrics().track("Card", "Offers");

        JsonObject event = lastEvent(before + 1);
        assertEquals("section", event.get("type").getAsString());
        // The section names arrive as one JSON array, in the order they were passed.
        assertEquals("[\"Card\",\"Offers\"]", event.get("sectionNames").toString());
        // The datetime is a four-digit year and two-digit fields, with dashes, a single space and
        // colons, and has no zone or fraction.
        assertTrue(event.get("datetime").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The regex keeps the digits after client_id, so client_id is sent as a bare number here:
        // \"client_id\":123, gives "123", compared with CLIENT_ID turned into a string.
        assertEquals(CLIENT_ID + "", server.mobileRequests("tracking_events").get(0).body.replaceAll(".*\"client_id\":(\\d+).*", "$1"));
    }

    @Test
    public void legacyEventSendsItsFieldsUnderTheServersNames() {
        buildSdk();
        int before = server.sdk().legacyEvents().size();
        // The int actor id 42 arrives as the string "42", and the exact toString match also fixes
        // the field names and their order.
        sdk.getMetrics().sendLegacyTrackingEvent("click", "banner", "17", 42);

        waitUntil(() -> server.sdk().legacyEvents().size() > before);
        assertEquals("{\"eventType\":\"click\",\"objectType\":\"banner\",\"objectId\":\"17\",\"actorId\":\"42\"}",
                server.sdk().legacyEvents().get(before).toString());
    }

    @Test
    public void theTwoServicesSendWhatTheirIntentsCarry() {
        buildSdk();
        Application app = RuntimeEnvironment.getApplication();
        int before = server.sdk().events().size();
        int legacyBefore = server.sdk().legacyEvents().size();

        // Each static sender only starts its service, so the started intent is taken and run by
        // hand, with start ids 1 and 2.
        TrackingEventService.sendTrackingEvent(app, new TrackingEvent.Builder().addEventField("type", "section")
                .addBreadcrumbEntry("sectionNames", "Wallet"));
        Intent tracking = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TrackingEventService.class, tracking).create().startCommand(0, 1);
        LegacyTrackingEventService.sendLegacyTrackingEvent(app, "view", "offer", "8", 7);
        Intent legacy = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LegacyTrackingEventService.class, legacy).create().startCommand(0, 2);

        assertEquals("[\"Wallet\"]", lastEvent(before + 1).get("sectionNames").toString());
        waitUntil(() -> server.sdk().legacyEvents().size() > legacyBefore);
        assertEquals("offer", server.sdk().legacyEvents().get(legacyBefore).get("objectType").getAsString());
    }

    @Test
    public void openingAPushNotificationIsTrackedOnlyWithTitleScreenAndId() {
        buildSdk();
        Intent opened = new Intent()
                .putExtra(GcmIntentFactory.EXTRA_PN_TITLE, "Offer")
                .putExtra(GcmIntentFactory.EXTRA_PN_SCRIPT_TYPE, "url")
                .putExtra(GcmIntentFactory.EXTRA_PN_SCRIPT_VALUE, "/promo")
                .putExtra(GcmIntentFactory.EXTRA_PN_MESSAGE_ID, 42L);
        int before = server.sdk().events().size();
        // The open event's section names are a fixed "Push Notification" followed by the title,
        // script type, script value and message id, where the long 42L becomes "42".
        sdk.getMetrics().sendTrackingEvent(GcmIntentFactory.createNotificationOpenEvent(opened));

        assertEquals("[\"Push Notification\",\"Offer\",\"url\",\"/promo\",\"42\"]", lastEvent(before + 1).get("sectionNames").toString());
        // putExtra changes opened in place. A script value of the string "null" makes
        // createNotificationOpenEvent return null, so no event is built.
        assertNull(GcmIntentFactory.createNotificationOpenEvent(opened.putExtra(GcmIntentFactory.EXTRA_PN_SCRIPT_VALUE, "null")));
    }
}
