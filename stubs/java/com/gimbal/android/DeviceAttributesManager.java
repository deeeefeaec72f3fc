// Stand-in for the Gimbal SDK DeviceAttributesManager (the Gimbal SDK is not served): keeps the attributes of this
// device that Gimbal would send with its sightings.
package com.gimbal.android;

import java.util.HashMap;
import java.util.Map;

public class DeviceAttributesManager {
    private static final DeviceAttributesManager instance = new DeviceAttributesManager();

    private final Map<String, String> deviceAttributes = new HashMap<>();

    public static DeviceAttributesManager getInstance() {
        return instance;
    }

    /** A copy. */
    public synchronized Map<String, String> getDeviceAttributes() {
        return new HashMap<>(deviceAttributes);
    }

    public synchronized void setDeviceAttributes(Map<String, String> attributes) {
        deviceAttributes.clear();
        deviceAttributes.putAll(attributes);
    }
}
