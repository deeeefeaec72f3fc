/*
 * Fragment that pages through inbox messages one at a time in a web view, with previous and next
 * arrows, an "n of m" counter and a button back to the inbox. It reads its start index from the
 * arguments, loads the shared inbox list in onViewCreated, wires views and listeners, and loads
 * the current message in onStart. Each page change puts up the looping loader, loads the message
 * and marks it read; onPageFinished then cross-fades browser in and loader out. position and
 * message are the state every navigation method reads and updates.
 */
package com.quanetra.uas;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetra.BackHandledFragment;
import com.quanetra.R;
import com.quanetra.utils.Log;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;
import com.urbanairship.widget.UAWebView;
import com.urbanairship.widget.UAWebViewClient;

import java.util.List;

public class PushMessagesNavigator extends BackHandledFragment {

    private List<RichPushMessage> messages;
    private int position;

    private UAWebView browser;
    private ImageView progressBar;
    private ImageView nextButton;
    private ImageView previousButton;
    private TextView inboxButton;
    private TextView msgCountTxt;

    private RichPushMessage message;

    private AnimationDrawable loaderAnimation;

    private static final String TAG = "Push Messages Navigator";
    private static final String START_POSITION_EXTRA = "start_position_extra";

    /**
     * Linear search of the inbox for the id; returns a navigator at the first matching index, or
     * null when no message has that id.
     */
    public static PushMessagesNavigator instantiate(String messageId) {
        List<RichPushMessage> inboxMessages = UAirship.shared().getInbox().getMessages();
        for(int i = 0; i < inboxMessages.size(); i++){
            RichPushMessage inboxMessage = inboxMessages.get(i);
            if(inboxMessage.getMessageId().equals(messageId)){
                return instantiate(i);
            }
        }
        return null;
    }

    /**
     * The index goes into the arguments bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static PushMessagesNavigator instantiate(int startPosition) {
        Bundle args = new Bundle();
        args.putInt(START_POSITION_EXTRA, startPosition);
        PushMessagesNavigator instance = new PushMessagesNavigator();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true so the back press counts as handled after the pop.
        home.popBackStack();
        return true;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createPersistentView(inflater, container, savedInstanceState, R.layout.rich_push_message_navigator);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		position = args.getInt(START_POSITION_EXTRA);
        messages = UAirship.shared().getInbox().getMessages();
        // When the stored index is past the end, e.g. 5 with 3 messages, message keeps its prior
        // value, null on first creation, so nothing is marked read here or loaded in onStart.
        message = (position < messages.size()) ? messages.get(position) : message;
        if (message != null && !message.isRead()){
            message.markRead();
            home.setInboxCount();
        }
        // initUI must run first, because listeners, web view setup and button state all use the
        // views it looks up.
        initUI();
        setListeners();
        setupWebview();
        setNextPreviousButtonsState();
	}

    /**
     * Reloads the list and moves to the message with this id; when none matches, position and
     * message keep their values and the current message is reloaded.
     */
    public void handleNewMessage(String messageId){
        Log.d("Handling new messageId");

        messages = UAirship.shared().getInbox().getMessages();

        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMessageId().equals(messageId)) {
                position = i;
                message = messages.get(i);
            }
        }

        setNextPreviousButtonsState();
        if (message != null) {
            message.markRead();
            home.setInboxCount();
            browser.loadRichPushMessage(message);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading here means the page is loaded again each time the fragment restarts.
        if (message != null)
            browser.loadRichPushMessage(message);
    }

	@Override
	public void onResume() {
		super.onResume();
		// Forwards the fragment's resume to the web view; onPause below forwards pause the same
		// way.
		browser.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		browser.onPause();
	}
	
	@SuppressWarnings("deprecation")
	private void initUI() {
		browser = (UAWebView)getView().findViewById(R.id.rich_push_message_navigator_web_view);
		progressBar = (ImageView)getView().findViewById(R.id.rich_push_message_navigator_progress_bar);
		nextButton = (ImageView)getView().findViewById(R.id.rich_push_message_navigator_next_button);
		previousButton = (ImageView)getView().findViewById(R.id.rich_push_message_navigator_previous_button);
		inboxButton = (TextView)getView().findViewById(R.id.rich_push_message_navigator_inbox_button);
		msgCountTxt = (TextView)getView().findViewById(R.id.rich_push_message_navigator_msg_count_text);

        progressBar.setBackgroundResource(R.drawable.anim_loader);
        loaderAnimation = (AnimationDrawable) progressBar.getBackground();
        loaderAnimation.start();

        // The browser starts fully transparent, and crossFade raises its alpha after the first
        // page finishes.
        browser.setAlpha(0);
	}
	
	private void setListeners() {
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToNext();
			}
		});
		
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToPrevious();
			}
		});
		
		inboxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    home.popBackStack();
			}
		});
	}
	
	private void setupWebview() {
		browser.setWebViewClient(new UAWebViewClient(){
            @Override public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                crossFade();
            }
        });
	}

	/**
	 * With 3 messages, position 0 disables previous and shows "1 of 3", position 2 disables next
	 * and shows "3 of 3"; with 1 message both arrows are disabled.
	 */
	private void setNextPreviousButtonsState() {
		if (position == 0) {
			previousButton.setImageResource(R.drawable.icon_inbox_previous_arrow_inactive);
			previousButton.setEnabled(false);
		}
		else {
			previousButton.setImageResource(R.drawable.icon_inbox_previous_arrow_active_white);
			previousButton.setEnabled(true);
		}

		if (position == messages.size() - 1) {
			nextButton.setImageResource(R.drawable.icon_inbox_next_arrow_inactive);
			nextButton.setEnabled(false);
		}
		else {
			nextButton.setImageResource(R.drawable.icon_inbox_next_arrow_active_white);
			nextButton.setEnabled(true);
		}
		
		msgCountTxt.setText(String.valueOf(position + 1) + " of " + String.valueOf(messages.size()));
	}
	
	/**
	 * Reached only through the next button, which is disabled at the last index, so position + 1
	 * stays within the list; the loading state set here is undone by crossFade when the page
	 * finishes.
	 */
	private void goToNext() {
		browser.setAlpha(0);
		progressBar.setVisibility(View.VISIBLE);
		loaderAnimation.start();
        progressBar.setAlpha(1);
        position++;
        message = messages.get(position);
        browser.loadRichPushMessage(message);
        setNextPreviousButtonsState();

        if (!message.isRead()) {
            message.markRead();
            home.setInboxCount();
        }
	}
	
	/**
	 * Mirror of goToNext; the previous button is disabled at index 0, so position - 1 stays at 0
	 * or above.
	 */
	private void goToPrevious() {
        browser.setAlpha(0);
        progressBar.setVisibility(View.VISIBLE);
        loaderAnimation.start();
        progressBar.setAlpha(1);
        position--;
        message = messages.get(position);
        browser.loadRichPushMessage(message);
        setNextPreviousButtonsState();

        if (!message.isRead()) {
            message.markRead();
            home.setInboxCount();
        }
	}
	
	/**
	 * Puts the view into its loading state and removes both arrows from layout.
	 */
	public void showProgressViewAndHideArrows() {
        browser.setAlpha(0);
        progressBar.setVisibility(View.VISIBLE);
        loaderAnimation.start();
        progressBar.setAlpha(1);
        nextButton.setVisibility(View.GONE);
        previousButton.setVisibility(View.GONE);
	}
	
	/**
	 * Restores arrow visibility only; their images and enabled state remain as
	 * setNextPreviousButtonsState last left them.
	 */
	public void hideProgressViewAndShowArrows() {
        crossFade();
        nextButton.setVisibility(View.VISIBLE);
        previousButton.setVisibility(View.VISIBLE);
	}

    @SuppressLint("NewApi")
    private void crossFade() {
        // Passing null clears any listener left on the browser's animator; the loader's end
        // listener removes it from layout and stops its frame animation.
        browser.animate().alpha(1).setDuration(200).setListener(null);
        progressBar.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(View.GONE);
                loaderAnimation.stop();
            }
        });
    }

    @Override
    public String getTagText() {
        return TAG;
    }

}
