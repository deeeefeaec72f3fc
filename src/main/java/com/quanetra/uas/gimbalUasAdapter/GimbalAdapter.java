package com.quanetra.uas.gimbalUasAdapter;

import android.content.Context;

import com.gimbal.android.DeviceAttributesManager;
import com.urbanairship.UAirship;

import java.util.Map;

/**
 * Keeps the Gimbal device attributes of this install in step with its Urban Airship channel.
 * The attributes are handed to Gimbal's DeviceAttributesManager.
 */
public class GimbalAdapter {

    private static final String UA_CHANNEL_ID_ATTRIBUTE = "ua.channel.id";

    private static GimbalAdapter instance;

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
            Map<String, String> deviceAttributes = DeviceAttributesManager.getInstance().getDeviceAttributes();
            deviceAttributes.put(UA_CHANNEL_ID_ATTRIBUTE, channelId);
            DeviceAttributesManager.getInstance().setDeviceAttributes(deviceAttributes);
        }
    }
}
