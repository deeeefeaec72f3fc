// Stand-in for Urban Airship UALocationManager: keeps the location switches and request options.
package com.urbanairship.location;

public class UALocationManager {
    private LocationRequestOptions requestOptions = new LocationRequestOptions.Builder().create();
    private boolean locationUpdatesEnabled;
    private boolean backgroundLocationAllowed;

    public void setLocationRequestOptions(LocationRequestOptions options) {
        requestOptions = options;
    }

    public LocationRequestOptions getLocationRequestOptions() {
        return requestOptions;
    }

    /**
     * Only a flag is kept, while the UA SDK persists it and starts or stops location updates.
     */
    public void setLocationUpdatesEnabled(boolean enabled) {
        locationUpdatesEnabled = enabled;
    }

    public boolean isLocationUpdatesEnabled() {
        return locationUpdatesEnabled;
    }

    public void setBackgroundLocationAllowed(boolean allowed) {
        backgroundLocationAllowed = allowed;
    }

    public boolean isBackgroundLocationAllowed() {
        return backgroundLocationAllowed;
    }
}
