// Stand-in for Urban Airship ChannelCapture: remembers until when capture is enabled.
package com.urbanairship;

import java.util.concurrent.TimeUnit;

public class ChannelCapture {
    private long enabledUntilMillis;

    public void enable(long duration, TimeUnit unit) {
        enabledUntilMillis = System.currentTimeMillis() + unit.toMillis(duration);
    }

    public boolean isEnabled() {
        return System.currentTimeMillis() < enabledUntilMillis;
    }
}
