// Stand-in for Urban Airship LocationRequestOptions: priority, minimum distance and minimum time of location updates.
package com.urbanairship.location;

import java.util.concurrent.TimeUnit;

public class LocationRequestOptions {
    private final int priority;
    private final float minDistance;
    private final long minTimeMillis;

    private LocationRequestOptions(Builder builder) {
        priority = builder.priority;
        minDistance = builder.minDistance;
        minTimeMillis = builder.minTimeMillis;
    }

    public int getPriority() {
        return priority;
    }

    public float getMinDistance() {
        return minDistance;
    }

    public long getMinTime() {
        return minTimeMillis;
    }

    /**
     * No argument is checked here, while the UA SDK's builder throws IllegalArgumentException for
     * an unknown priority or a negative distance or time.
     */
    public static class Builder {
        private int priority = 2;
        private float minDistance = 800;
        private long minTimeMillis = 300000;

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setMinDistance(float meters) {
            this.minDistance = meters;
            return this;
        }

        public Builder setMinTime(long time, TimeUnit unit) {
            this.minTimeMillis = unit.toMillis(time);
            return this;
        }

        public LocationRequestOptions create() {
            return new LocationRequestOptions(this);
        }
    }
}
