/*
 * Binds inbox messages to list rows, reusing each recycled row together with the holder stored in
 * its tag, so only the holder's setUp runs on each bind. Every holder it creates gets the same
 * image cache, selected-id list and selection listener, so selection state lives in that one list
 * rather than in the rows.
 */
package com.quanetra.uas;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.utils.HTTPImageCache;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.List;

public class InboxListAdapter extends ArrayAdapter<RichPushMessage> {

    private Home home;
    private HTTPImageCache httpImageCache;
    private List<String> selectedMessageIds;
    private SelectionModeListener selectionModeListener;

    public InboxListAdapter(Home context, List<RichPushMessage> messages, HTTPImageCache httpImageCache, ArrayList<String> selectedMessageIds, SelectionModeListener selectionModeListener) {
        super(context, R.layout.uas_inbox_row, messages);
        this.home = context;
        this.httpImageCache = httpImageCache;
        this.selectedMessageIds = selectedMessageIds;
        this.selectionModeListener = selectionModeListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UASInboxRowHolder rowHolder = null;
        // A null convertView means no recycled row is available, so a row is inflated and a new
        // holder is attached as its tag; otherwise the holder from the earlier inflate is read
        // back.
        if (convertView == null) {
            convertView = home.getLayoutInflater().inflate(R.layout.uas_inbox_row, parent, false);
            rowHolder = new UASInboxRowHolder(convertView, httpImageCache, selectedMessageIds, selectionModeListener);
            convertView.setTag(rowHolder);
        }
        else {
            rowHolder = (UASInboxRowHolder) convertView.getTag();
        }
        // Runs on every bind, new or recycled, so a reused row is overwritten with the message at
        // this position.
        rowHolder.setUp(getItem(position));
        return convertView;
    }
}
