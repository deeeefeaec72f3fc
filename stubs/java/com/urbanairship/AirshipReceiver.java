// Stand-in for Urban Airship AirshipReceiver: a BroadcastReceiver that hands a channel-created broadcast (sent by
// the stand-in UAirship once a channel id is made) to onChannelCreated. Register it for ACTION_CHANNEL_UPDATED.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AirshipReceiver extends BroadcastReceiver {
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    static final String EXTRA_CHANNEL_CREATE_REQUEST = "com.urbanairship.push.EXTRA_CHANNEL_CREATE_REQUEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CHANNEL_UPDATED.equals(intent.getAction()) && intent.getBooleanExtra(EXTRA_CHANNEL_CREATE_REQUEST, false)) {
            onChannelCreated(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
        }
    }

    protected void onChannelCreated(Context context, String channelId) {
    }
}
