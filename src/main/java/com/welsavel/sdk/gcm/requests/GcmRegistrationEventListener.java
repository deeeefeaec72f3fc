package com.welsavel.sdk.gcm.requests;

/**
 * Told when the registration id reached or left the server.
 */
public interface GcmRegistrationEventListener {
    void onRegistered();

    void onUnregistered();
}
