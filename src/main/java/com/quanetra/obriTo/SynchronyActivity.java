/*
 * Hosts the plug-in's fragment in a content frame, starts push registration, and hands any push
 * data from the launching intent to AppSession. While the activity is resumed, a receiver listens
 * for a broadcast that carries an inbox message ID and shows a confirmation dialog for that
 * message. Back presses go first to the plug-in, then to the fragment back stack, and only then to
 * the default behaviour. Permission results are forwarded to the plug-in.
 */
package com.quanetra.obriTo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.quanetra.R;
import com.quanetra.uas.PushMessageDialogHelper;
import com.obrito.plugin.AppSession;
import com.obrito.plugin.SynchronyPlugIn;
import com.obrito.plugin.SynchronyPlugInFragment;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;

public class SynchronyActivity extends AppCompatActivity {

    public static final String ACTION_CATCH_NOTIFICATION_WHEN_APP_RUNNING = "com.quanetra.action_catch_notification_when_app_running";

    /**
     * This filter matches only the action above, so the receiver reacts to no other broadcast.
     */
    private IntentFilter catchNotificationFilter = new IntentFilter(ACTION_CATCH_NOTIFICATION_WHEN_APP_RUNNING);

    private BroadcastReceiver catchNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message is looked up in the shared inbox by the ID carried in the broadcast's
            // extra.
            RichPushMessage richPushMessage = UAirship.shared().getInbox().getMessage(intent.getStringExtra("com.quanetra.uas.inbox.MESSAGE_ID_RECEIVED"));
            PushMessageDialogHelper.showConfirmation(SynchronyActivity.this, richPushMessage);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.synchrony_activity);

        setupHeader();

        // The plug-in is given this activity before its fragment is created below.
        SynchronyPlugIn.getInstance().setContext(this);
        startService(new Intent(this, AppGcmRegistrationIntentService.class));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment synchronyFragment = SynchronyPlugInFragment.newInstance();
        transaction.replace(R.id.synchrony_activity_content_frame, synchronyFragment);
        // The commit runs synchronously, so the fragment is in place before the next line runs.
        // Allowing state loss means it does not throw if state has already been saved.
        transaction.commitNowAllowingStateLoss();
        // After the fragment is attached, so a push's screen has an activity to open on.
        AppSession.getInstance().handlePushNotification(getIntent().getBundleExtra("SypiPnData"));
    }

    private void setupHeader() {
        ((TextView) findViewById(R.id.synchrony_activity_back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent, so later calls to getIntent return it instead of the one that
        // created the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the two calls paired. Broadcasts are
        // therefore handled only while the activity is in the foreground.
        registerReceiver(catchNotificationReceiver, catchNotificationFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(catchNotificationReceiver);
    }

    @Override
    public void onBackPressed() {
        SynchronyPlugIn synchronyPlugIn = SynchronyPlugIn.getInstance();
        // The plug-in gets the first chance at back navigation; its own history takes priority
        // over fragments.
        if (synchronyPlugIn.canGoBack()) {
            synchronyPlugIn.onBackPressed();
        }
        else {
            FragmentManager fm = getSupportFragmentManager();
            // With an empty back stack, the default behaviour finishes the activity; otherwise the
            // top fragment entry is popped at once.
            if (getSupportFragmentManager().getBackStackEntryCount()==0) {
                super.onBackPressed();
            } else {
                fm.popBackStackImmediate();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every result is passed to the plug-in without the superclass call, so this activity
        // handles none itself.
        SynchronyPlugIn.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
