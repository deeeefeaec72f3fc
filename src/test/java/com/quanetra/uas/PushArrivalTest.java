/*
 * Robolectric tests for delivered pushes. push builds a PushMessage whose bundle names a rich
 * message ID and the alert text. Delivered without Home running, it posts a notification whose
 * intent opens Home on that message in the navigator. Delivered while Home runs, an alert dialog
 * offers the message. A missing message falls back to the inbox list, and a push without an ID
 * only notifies.
 */
package com.quanetra.uas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetra.AppTestBase;
import com.quanetra.Home;
import com.quanetra.R;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;
import com.urbanairship.richpush.RichPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushArrivalTest extends AppTestBase {

    /**
     * A null messageId stores a null string in the bundle, which the last test uses for a push
     * with no inbox message.
     */
    static PushMessage push(String messageId, String alert) {
        Bundle bundle = new Bundle();
        bundle.putString(PushMessage.EXTRA_RICH_PUSH_ID, messageId);
        bundle.putString(PushMessage.EXTRA_ALERT, alert);
        return new PushMessage(bundle);
    }

    @Test
    public void tappingThePushNotificationOpensHomeOnThatMessage() {
        InboxTest.addMessages();
        // Idling after seeding lets the inbox additions settle before the push for m2 is
        // delivered.
        shadowOf(getMainLooper()).idle();
        UAirship.shared().getPushManager().deliverPush(push("m2", "Car wash week"));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Car wash week", shadowOf(posted.get(0)).getContentText().toString());
        // The content intent is a PendingIntent; its saved intent is what a tap would start, and
        // it targets Home.
        Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), opened.getComponent().getClassName());

        // Starting Home with that intent opens the navigator on m2, second of three by date, and
        // marks it read.
        Home home = Robolectric.buildActivity(Home.class, opened).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("2 of 3", ((TextView) home.findViewById(R.id.rich_push_message_navigator_msg_count_text)).getText().toString());
        assertEquals(server.baseUrl() + "/inbox/m2", shadowOf((WebView) home.findViewById(R.id.rich_push_message_navigator_web_view)).getLastLoadedUrl());
        assertTrue(UAirship.shared().getInbox().getMessage("m2").isRead());
    }

    @Test
    public void aPushWhileHomeRunsOffersTheMessageInADialog() {
        InboxTest.addMessages();
        Home home = startHome();
        // Home is already running, so the push raises a confirmation dialog rather than opening
        // the message directly.
        UAirship.shared().getPushManager().deliverPush(push("m1", "Spring deals"));
        shadowOf(getMainLooper()).idle();

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Message Available", shadowOf(confirm).getTitle().toString());
        assertEquals("Spring deals", shadowOf(confirm).getMessage().toString());
        // Accepting shows m1 in a dialog web view and marks it read, leaving m2 and m3 unread,
        // hence "Inbox (2)".
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        WebView web = (WebView) shown.findViewById(R.id.push_message_dialog_web_view);
        assertEquals(server.baseUrl() + "/inbox/m1", shadowOf(web).getLastLoadedUrl());
        assertTrue(UAirship.shared().getInbox().getMessage("m1").isRead());
        assertEquals("Inbox (2)", InboxTest.drawerInboxEntry(home));
    }

    @Test
    public void aNotificationForAMessageNoLongerInTheInboxOpensTheInbox() {
        InboxTest.addMessages();
        // The intent names an ID absent from the inbox. Home shows the inbox list with all three
        // messages instead of the navigator, whose web view then does not exist.
        Intent opened = new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra(UASInboxFragment.MESSAGE_ID_RECEIVED_KEY, "gone");
        Home home = Robolectric.buildActivity(Home.class, opened).setup().get();
        shadowOf(getMainLooper()).idle();
        assertNull(home.findViewById(R.id.rich_push_message_navigator_web_view));
        assertEquals(3, ((ListView) home.findViewById(R.id.uas_inbox_list)).getAdapter().getCount());
    }

    @Test
    public void aMessageArrivingWhileTheInboxIsOpenJoinsTheListAfterTheAlert() {
        InboxTest.addMessages();
        Home home = startHome();
        ListView list = InboxTest.openInbox(home);
        // m4's base is half a day before m1's, so m4 lands 8.5 days after m1 and 4.5 after m3, and
        // sorts to the top.
        UAirship.shared().getInbox().addMessage(new RichPushMessage("m4", "Weekend offer", 1746057600000L + 9 * InboxTest.DAY, server.baseUrl() + "/inbox/m4", null, null));
        UAirship.shared().getPushManager().deliverPush(push("m4", "Weekend offer"));
        shadowOf(getMainLooper()).idle();

        // Declining the alert leaves m4 unread, yet the open list still refreshes to four rows
        // with m4 above m3, and all four count as unread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        list.layout(0, 0, 480, 2000);
        assertEquals(4, list.getAdapter().getCount());
        String rows = texts(list);
        assertTrue(rows, rows.contains("Weekend offer") && rows.indexOf("Weekend offer") < rows.indexOf("Fuel rewards"));
        assertFalse(UAirship.shared().getInbox().getMessage("m4").isRead());
        assertEquals("Inbox (4)", InboxTest.drawerInboxEntry(home));
    }

    @Test
    public void aPushWithoutAnInboxMessageOnlyNotifies() {
        Home home = startHome();
        // With no rich message ID, the notification's intent lacks the message extra, and no alert
        // dialog appears even though Home runs.
        UAirship.shared().getPushManager().deliverPush(push(null, "Prices drop today"));
        shadowOf(getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Prices drop today", shadowOf(posted).getContentText().toString());
        assertFalse(shadowOf(posted.contentIntent).getSavedIntent().hasExtra(UASInboxFragment.MESSAGE_ID_RECEIVED_KEY));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
