package com.quanetra.location;

/**
 * an event dispatcher for dealing with asking for permission from the activities with location
 * services.
 */

public interface LocationPermissionRequestInterface {

    /**
     * Notify the implementers of this interface about the user having given the permission.
     */
    void onAllow();

    /**
     * Notify the implementers of this interface about the user declining the permission.
     */
    void onDeny();

    /**
     * Get the resource id of the string to show as description as reason to the user for asking
     * the permission.
     * @return {int} resource identifier of the string.
     */
    int getDescriptionStringResId();
}
