package com.welsavel.sdk.gcm;

import com.welsavel.sdk.WelsavelSdk;

import java.io.IOException;

/**
 * Tells a backend about a GCM registration id.
 */
public interface GcmRegistrationListener {
    void sendRegIdToServer(WelsavelSdk sdk, String regId, int sendAttempt, int maxAttempts) throws IOException;

    void unregisterRegIdFromServer(WelsavelSdk sdk, String regId) throws IOException;
}
