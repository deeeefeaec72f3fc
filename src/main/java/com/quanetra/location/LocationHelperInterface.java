package com.quanetra.location;

/**
 * Implemented by the caller of the two-argument LocationHelper constructor. The one-argument
 * constructor leaves this null, and then nothing is notified.
 */
public interface LocationHelperInterface {
    // This method is triggered when location services connect (If
    // Location Services are not connected, LocationHelper does not
    // call the activity).
    public void locationConnected();
}
