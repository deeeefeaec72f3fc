// Stand-in for Urban Airship RichPushMessage: an inbox message (id, title, sent date, body URL, list icon, extras,
// read state). Test hook: the public constructor, with RichPushInbox.addMessage, delivers a message.
package com.urbanairship.richpush;

import android.os.Bundle;

import java.util.Date;

public class RichPushMessage {
    private final String messageId;
    private final String title;
    private final long sentDateMS;
    private final String messageBodyUrl;
    private final String listIconUrl;
    private final Bundle extras;
    private volatile boolean read;

    public RichPushMessage(String messageId, String title, long sentDateMS, String messageBodyUrl, String listIconUrl, Bundle extras) {
        this.messageId = messageId;
        this.title = title;
        this.sentDateMS = sentDateMS;
        this.messageBodyUrl = messageBodyUrl;
        this.listIconUrl = listIconUrl;
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public long getSentDateMS() {
        return sentDateMS;
    }

    public Date getSentDate() {
        return new Date(sentDateMS);
    }

    public String getMessageBodyUrl() {
        return messageBodyUrl;
    }

    public String getListIconUrl() {
        return listIconUrl;
    }

    public Bundle getExtras() {
        return extras;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Only sets the flag, while the UA SDK's markRead also records the read state in the inbox and
     * syncs it to the server.
     */
    public void markRead() {
        read = true;
    }

    @Override
    public String toString() {
        return "RichPushMessage{" + messageId + ", " + title + (read ? ", read" : ", unread") + "}";
    }
}
