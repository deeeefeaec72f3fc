/*
 * Fragment listing inbox messages, with tap-to-open and a multi-select delete mode. On its first
 * view creation it builds an image cache, takes the inbox message list and wires the adapter,
 * whose rows report selection through a listener that shows or hides the delete button; the
 * selected ids live in one list shared with the adapter. onResume re-syncs the local list with the
 * inbox and drops selections for messages that are gone. Delete removes selected messages locally
 * and from the inbox, updates the count and leaves selection mode.
 */
package com.quanetra.uas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetra.BackHandledBaseFragment;
import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.utils.HTTPImageCache;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class UASInboxFragment extends BackHandledBaseFragment {

	public static final String MESSAGE_ID_RECEIVED_KEY = "com.quanetra.uas.inbox.MESSAGE_ID_RECEIVED";
	
	private static final String TAG = "UAS Inbox Fragment";
	
	private List<RichPushMessage> richPushMessages;
	private InboxListAdapter adapter;

	private TextView backButton;
	private ImageView deleteButton;
	private ImageView noMessageImage;
	private ListView inboxList;
	
	private boolean isInSelectionMode = false;
	private ArrayList<String> selectedMessageIds = new ArrayList<String>();
	private HTTPImageCache httpImageCache;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.createPersistentView(inflater, container, savedInstanceState, R.layout.uas_inbox);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The flag stays true once set, so this setup runs only the first time a view is created.
		if (!hasInitializedRootView) {
			hasInitializedRootView = true;
			home = (Home)getActivity();
			httpImageCache = new HTTPImageCache(home, 1);
			// The adapter keeps this same list object; refreshList changes it in place so the
			// adapter sees updates without being rebuilt.
			richPushMessages = UAirship.shared().getInbox().getMessages();
			initUI();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshList();
	}

    private Home home;
	private void initUI() {
		backButton = (TextView)getView().findViewById(R.id.header_menu_text);
		deleteButton = (ImageView)getView().findViewById(R.id.header_delete_button);
		noMessageImage = (ImageView) getView().findViewById(R.id.uas_inbox_no_message_iv);
		inboxList = (ListView)getView().findViewById(R.id.uas_inbox_list);
		
		final SelectionModeListener selectionModeListener = new SelectionModeListener() {
			@Override
			public void onStartSelectionMode() {
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setEnabled(true);
				isInSelectionMode = true;
			}
			
			@Override
			public void onEndSelectionMode() {
				deleteButton.setVisibility(View.GONE);
				deleteButton.setEnabled(false);
				isInSelectionMode = false;
				// Empties the list the rows read, so selection state resets together with the
				// mode.
				selectedMessageIds.clear();
			}
		};
		
		adapter = new InboxListAdapter(home, richPushMessages, httpImageCache, selectedMessageIds, selectionModeListener);
		inboxList.setAdapter(adapter);
		
		inboxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
					AdapterView<?> parent, 
					View view,
					int position, 
					long id) {
				// The row index is passed on; the navigator indexes the inbox's own message list,
				// which this list mirrors after refreshList.
				home.showPushMessagesNavigator(position);
			}
			
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				home.openDrawer(true);
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				List<RichPushMessage> messagesToDelete = new ArrayList<RichPushMessage>();
				for (RichPushMessage message : richPushMessages) {
					if (selectedMessageIds.contains(message.getMessageId())) {
						messagesToDelete.add(message);
					}
				}
				// The inbox notification is dismissed when the first inbox message is among those
				// deleted; the size check avoids get(0) on an empty inbox.
				if (UAirship.shared().getInbox().getMessages().size() > 0 && messagesToDelete.contains(UAirship.shared().getInbox().getMessages().get(0))) {
                    UASNotificationBuilder.dismissInboxNotification();
                }
				
				// Local removal updates the list at once, before the inbox itself is told to
				// delete.
				richPushMessages.removeAll(messagesToDelete);
				adapter.notifyDataSetChanged();
				
				if (richPushMessages.size() == 0) {
					noMessageImage.setVisibility(View.VISIBLE);
				}
				else {
					noMessageImage.setVisibility(View.GONE);
				}
				
				// The set is copied from the selected ids before onEndSelectionMode clears that
				// list.
				HashSet<String> messageSet = new HashSet<String>(selectedMessageIds);
				
				// delete the selected messages from the inbox
	            UAirship.shared().getInbox().deleteMessages(messageSet);

				home.setInboxCount();
				selectionModeListener.onEndSelectionMode();
			}
		});
	}
	
	public void refreshList() {
		// Copies only when contents differ, and keeps the list object the adapter holds.
		if (!richPushMessages.equals(UAirship.shared().getInbox().getMessages())) {
			richPushMessages.clear();
			richPushMessages.addAll(UAirship.shared().getInbox().getMessages());
		}
		
		// Keeps only ids whose messages still exist, in message order: selected a and b with b
		// gone leaves just a.
		if (isInSelectionMode) {
			ArrayList<String> tempList = new ArrayList<String>();
			tempList.addAll(selectedMessageIds);
			selectedMessageIds.clear();
			for (RichPushMessage message : richPushMessages) {
				if (tempList.contains(message.getMessageId())) {
					selectedMessageIds.add(message.getMessageId());
				}
			}
		}
		if (richPushMessages.size() == 0) {
			noMessageImage.setVisibility(View.VISIBLE);
		}
		else {
			noMessageImage.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}
	
    @Override
    public String getTagText() {
        return TAG;
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, leaving the back press unhandled here.
        return false;
    }
}
