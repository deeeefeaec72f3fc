/*
 * Caches the four views of one inbox row, and setUp rebinds them whenever the row shows another
 * message, so one holder serves many messages over time. The check box listener edits the shared
 * selection list for whichever message was bound last. It calls the listener when the list grows
 * to one entry; unchecking only removes the id. setUp must run before the check box can be
 * clicked, because the listener reads the bound message.
 */
package com.quanetra.uas;

import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetra.R;
import com.quanetra.utils.FileUtils;
import com.quanetra.utils.HTTPImageCache;
import com.urbanairship.richpush.RichPushMessage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Binds one uas_inbox_row: title (bold while unread), sent date, list icon and the check box that
 * selects the message for deletion. selectedMessageIds is the list shared by all rows and the
 * inbox fragment.
 */
public class UASInboxRowHolder {

    /**
     * The image id tag is this prefix followed by FileUtils.getMd5Hash of the icon URL.
     */
    private static final String PREFIX_FOR_INBOX_ICON_IMAGE = "INBOX_ICON_";

    private TextView titleText;
    private TextView dateText;
    private ImageView iconImage;
    private CheckBox selectCheckBox;

    private HTTPImageCache httpImageCache;
    private List<String> selectedMessageIds;
    private SelectionModeListener selectionModeListener;
    private RichPushMessage message;

    public UASInboxRowHolder(View row, HTTPImageCache httpImageCache, List<String> selectedMessageIds, SelectionModeListener selectionModeListener) {
        this.httpImageCache = httpImageCache;
        this.selectedMessageIds = selectedMessageIds;
        this.selectionModeListener = selectionModeListener;

        titleText = (TextView) row.findViewById(R.id.uas_inbox_row_title);
        dateText = (TextView) row.findViewById(R.id.uas_inbox_row_date);
        iconImage = (ImageView) row.findViewById(R.id.uas_inbox_row_image);
        selectCheckBox = (CheckBox) row.findViewById(R.id.uas_inbox_row_checkbox);

        selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String messageId = message.getMessageId();
                if (selectCheckBox.isChecked()) {
                    // The contains check keeps an id from being added twice, so the size check
                    // below counts distinct messages.
                    if (!UASInboxRowHolder.this.selectedMessageIds.contains(messageId)) {
                        UASInboxRowHolder.this.selectedMessageIds.add(messageId);
                    }
                    // The first selected row switches the list to selection mode.
                    if (UASInboxRowHolder.this.selectedMessageIds.size() == 1) {
                        UASInboxRowHolder.this.selectionModeListener.onStartSelectionMode();
                    }
                } else {
                    // Unchecking does not call the listener, even when this empties the list.
                    UASInboxRowHolder.this.selectedMessageIds.remove(messageId);
                }
            }
        });
    }

    public void setUp(RichPushMessage message) {
        this.message = message;

        titleText.setText(message.getTitle());
        titleText.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        // A missing sent date shows an empty date. Otherwise the date is formatted as abbreviated
        // month, day and four-digit year in US English.
        dateText.setText(message.getSentDate() != null
                ? new SimpleDateFormat("MMM d, yyyy", Locale.US).format(message.getSentDate()) : "");
        // The check state comes from the shared list, not from the view, so a reused row shows the
        // new message's selection rather than the previous one's.
        selectCheckBox.setChecked(selectedMessageIds.contains(message.getMessageId()));

        String iconUrl = message.getListIconUrl();
        // Both tags are set before displayScaled so that it runs with this message's values. A
        // null URL leaves the id tag null.
        iconImage.setTag(R.id.IMAGE_ID, iconUrl != null ? PREFIX_FOR_INBOX_ICON_IMAGE + FileUtils.getMd5Hash(iconUrl) : null);
        iconImage.setTag(R.id.IMAGE_URL, iconUrl);
        httpImageCache.displayScaled(iconImage, iconImage.getMaxWidth(), iconImage.getMaxHeight(), R.drawable.transparent, 0f);
    }
}
