// Stand-in for Urban Airship RichPushInbox: holds the messages delivered to it, newest first.
// Test hook: addMessage(RichPushMessage).
package com.urbanairship.richpush;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RichPushInbox {
    private final List<RichPushMessage> messages = new ArrayList<>();

    /** Test hook: a message reaches the inbox (replacing one with the same id). */
    public synchronized void addMessage(RichPushMessage message) {
        RichPushMessage old = getMessage(message.getMessageId());
        if (old != null) {
            messages.remove(old);
        }
        messages.add(message);
    }

    /** A new list, newest sent first. */
    public synchronized List<RichPushMessage> getMessages() {
        List<RichPushMessage> list = new ArrayList<>(messages);
        Collections.sort(list, new Comparator<RichPushMessage>() {
            @Override
            public int compare(RichPushMessage a, RichPushMessage b) {
                return Long.compare(b.getSentDateMS(), a.getSentDateMS());
            }
        });
        return list;
    }

    public synchronized RichPushMessage getMessage(String messageId) {
        for (RichPushMessage message : messages) {
            if (message.getMessageId().equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Removes only from this list, while the UA SDK's deleteMessages also reports the deletions to
     * the server.
     */
    public synchronized void deleteMessages(Set<String> messageIds) {
        Iterator<RichPushMessage> it = messages.iterator();
        while (it.hasNext()) {
            if (messageIds.contains(it.next().getMessageId())) {
                it.remove();
            }
        }
    }

    public synchronized int getUnreadCount() {
        int unread = 0;
        for (RichPushMessage message : messages) {
            if (!message.isRead()) {
                unread++;
            }
        }
        return unread;
    }
}
