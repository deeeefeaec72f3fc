/*
 * Robolectric tests for the inbox screen in Home. addMessages seeds three unread rich push
 * messages into the shared inbox before Home starts, and openInbox selects the inbox drawer entry
 * and lays out the ListView. The tests check newest-first order, bold titles when unread, the
 * drawer's unread count, deletion in selection mode, and paging in the message navigator, which
 * marks each shown message read.
 */
package com.quanetra.uas;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetra.AppTestBase;
import com.quanetra.Home;
import com.quanetra.R;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InboxTest extends AppTestBase {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000, used to space message times.
     */
    static final long DAY = 24L * 3600 * 1000;

    /**
     * m1 sits at the base time and alone has an image URL; m2 is two days later and m3 four days
     * later, so newest first the order is m3, m2, m1.
     */
    static void addMessages() {
        long may1 = 1746100800000L; // 2025-05-01 12:00 UTC
        UAirship.shared().getInbox().addMessage(new RichPushMessage("m1", "Spring deals", may1, server.baseUrl() + "/inbox/m1", server.baseUrl() + "/img/m1.png", null));
        UAirship.shared().getInbox().addMessage(new RichPushMessage("m2", "Car wash week", may1 + 2 * DAY, server.baseUrl() + "/inbox/m2", null, null));
        UAirship.shared().getInbox().addMessage(new RichPushMessage("m3", "Fuel rewards", may1 + 4 * DAY, server.baseUrl() + "/inbox/m3", null, null));
    }

    static ListView openInbox(Home home) {
        ListView drawer = (ListView) home.findViewById(R.id.home_drawer_list);
        // Position 4 is the inbox entry; a null view is enough for the drawer's item click.
        drawer.performItemClick(null, 4, 4);
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) home.findViewById(R.id.uas_inbox_list);
        // A ListView creates row views only on layout; 480 by 2000 pixels holds every row these
        // tests read.
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * The entry text carries the unread count, e.g. "Inbox (2)", and is plain "Inbox" when nothing
     * is unread.
     */
    static String drawerInboxEntry(Home home) {
        return (String) ((ListView) home.findViewById(R.id.home_drawer_list)).getAdapter().getItem(4);
    }

    /**
     * A TextView with no typeface set returns null, which counts as normal weight.
     */
    static int titleStyle(View row) {
        Typeface tf = ((TextView) row.findViewById(R.id.uas_inbox_row_title)).getTypeface();
        return tf == null ? Typeface.NORMAL : tf.getStyle();
    }

    @Test
    public void inboxListsMessagesAndDeletesTheSelectedOnes() {
        addMessages();
        // m2 is marked read before Home starts, leaving m1 and m3 unread, hence "Inbox (2)".
        UAirship.shared().getInbox().getMessage("m2").markRead();
        Home home = startHome();
        ListView list = openInbox(home);

        assertEquals("Inbox (2)", drawerInboxEntry(home));
        assertEquals(3, list.getAdapter().getCount());
        String rows = texts(list);
        assertTrue(rows, rows.indexOf("Fuel rewards\nMay 5, 2025") < rows.indexOf("Car wash week\nMay 3, 2025"));
        assertTrue(rows, rows.contains("Spring deals\nMay 1, 2025"));
        View newest = list.getChildAt(0);
        View read = list.getChildAt(1);
        // Row 0 is the unread m3 with a bold title; row 1 is the read m2 with a normal one.
        assertEquals(Typeface.BOLD, titleStyle(newest));
        assertEquals(Typeface.NORMAL, titleStyle(read));
        // Row 2 is m1, the only message with an image URL, which loads asynchronously into a
        // BitmapDrawable.
        final ImageView icon = (ImageView) list.getChildAt(2).findViewById(R.id.uas_inbox_row_image);
        waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable);

        // select two messages with the row check boxes (selection mode), then delete them
        newest.findViewById(R.id.uas_inbox_row_checkbox).performClick();
        // Checking a first box enters selection mode and shows the header's delete button.
        View delete = home.findViewById(R.id.header_delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        list.getChildAt(2).findViewById(R.id.uas_inbox_row_checkbox).performClick();
        delete.performClick();
        shadowOf(getMainLooper()).idle();

        List<RichPushMessage> left = UAirship.shared().getInbox().getMessages();
        assertEquals(1, left.size());
        assertEquals("m2", left.get(0).getMessageId());
        list.layout(0, 0, 480, 2000);
        assertEquals(1, list.getAdapter().getCount());
        // Deleting m3 and m1 leaves only the read m2, so selection mode ends, the delete button
        // hides and the drawer shows no count.
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals("Inbox", drawerInboxEntry(home));
    }

    @Test
    public void messageViewerPagesThroughTheInboxAndMarksRead() {
        addMessages();
        Home home = startHome();
        ListView list = openInbox(home);
        // Row 1 is m2, the middle message, hence "2 of 3". Opening it marks it read, so the unread
        // count drops from 3 to 2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(getMainLooper()).idle();

        TextView count = (TextView) home.findViewById(R.id.rich_push_message_navigator_msg_count_text);
        WebView web = (WebView) home.findViewById(R.id.rich_push_message_navigator_web_view);
        assertEquals("2 of 3", count.getText().toString());
        assertEquals(server.baseUrl() + "/inbox/m2", shadowOf(web).getLastLoadedUrl());
        assertTrue(UAirship.shared().getInbox().getMessage("m2").isRead());
        assertEquals("Inbox (2)", drawerInboxEntry(home));

        // Next moves to older messages. m1 is "3 of 3", the last, so next is disabled, and reading
        // m1 leaves only m3 unread.
        home.findViewById(R.id.rich_push_message_navigator_next_button).performClick();
        assertEquals("3 of 3", count.getText().toString());
        assertEquals(server.baseUrl() + "/inbox/m1", shadowOf(web).getLastLoadedUrl());
        assertFalse(home.findViewById(R.id.rich_push_message_navigator_next_button).isEnabled());
        assertEquals("Inbox (1)", drawerInboxEntry(home));

        // Two presses go back through m2 to m3 at "1 of 3", where previous is disabled. m3 is now
        // read too, so the drawer shows no count.
        home.findViewById(R.id.rich_push_message_navigator_previous_button).performClick();
        home.findViewById(R.id.rich_push_message_navigator_previous_button).performClick();
        assertEquals("1 of 3", count.getText().toString());
        assertFalse(home.findViewById(R.id.rich_push_message_navigator_previous_button).isEnabled());
        assertEquals("Inbox", drawerInboxEntry(home));

        home.findViewById(R.id.rich_push_message_navigator_inbox_button).performClick();
        shadowOf(getMainLooper()).idle();
        list = (ListView) home.findViewById(R.id.uas_inbox_list);
        list.layout(0, 0, 480, 2000);
        assertEquals(3, list.getAdapter().getCount());
        // All three messages remain, and the newest row's title is normal because every message
        // was read while paging.
        assertEquals(Typeface.NORMAL, titleStyle(list.getChildAt(0)));
    }

    @Test
    public void deletingTheLastMessageShowsTheEmptyInboxImage() {
        // A single message plus a push for it, delivered before Home starts, so one notification
        // exists. The idle lets the inbox addition settle before delivery.
        UAirship.shared().getInbox().addMessage(new RichPushMessage("only", "Only one", 1746057600000L, server.baseUrl() + "/inbox/only", null, null));
        shadowOf(getMainLooper()).idle();
        UAirship.shared().getPushManager().deliverPush(PushArrivalTest.push("only", "Only one"));
        Home home = startHome();
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        ListView list = openInbox(home);
        assertEquals(View.GONE, home.findViewById(R.id.uas_inbox_no_message_iv).getVisibility());
        list.getChildAt(0).findViewById(R.id.uas_inbox_row_checkbox).performClick();
        home.findViewById(R.id.header_delete_button).performClick();
        // Deleting the only message shows the empty-inbox image and also removes that message's
        // notification.
        assertEquals(View.VISIBLE, home.findViewById(R.id.uas_inbox_no_message_iv).getVisibility());
        assertEquals(0, UAirship.shared().getInbox().getMessages().size());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
