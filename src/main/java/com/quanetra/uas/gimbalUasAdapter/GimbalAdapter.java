package com.quanetra.uas.gimbalUasAdapter;

import android.content.Context;

import com.urbanairship.UAirship;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the Gimbal device attributes of this install in step with its Urban Airship channel.
 * The Gimbal SDK itself is not part of this build, so the attributes are only kept here.
 */
public class GimbalAdapter {

    private static final String UA_CHANNEL_ID_ATTRIBUTE = "ua.channel.id";

    private static GimbalAdapter instance;

    private final Map<String, String> deviceAttributes = new HashMap<>();

    public static synchronized GimbalAdapter shared(Context context) {
        if (instance == null) {
            instance = new GimbalAdapter();
        }
        return instance;
    }

    /**
     * Records the current Urban Airship channel id as a device attribute.
     */
    public void updateDeviceAttributes() {
        String channelId = UAirship.shared().getPushManager().getChannelId();
        if (channelId != null) {
            deviceAttributes.put(UA_CHANNEL_ID_ATTRIBUTE, channelId);
        }
    }
}
