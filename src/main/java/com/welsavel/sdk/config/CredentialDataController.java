/*
 * Declares how credential fields are stored and mirrored into an in-memory CredentialData. Each
 * update method takes the target CredentialData and returns the controller so that calls can be
 * chained, and loadCredentialData builds the initial copy.
 */
package com.welsavel.sdk.config;

import android.location.Location;

/**
 * Stores the SDK's credential fields and keeps an in-memory CredentialData in step.
 */
public interface CredentialDataController {
    CredentialDataController updateClientId(CredentialData credentialData, int clientId);

    CredentialDataController updateClientKey(CredentialData credentialData, String clientKey);

    CredentialDataController updateClientName(CredentialData credentialData, String clientName);

    CredentialDataController updateClientHostname(CredentialData credentialData, String hostname);

    CredentialDataController updateImageUrlPrefix(CredentialData credentialData, String imgUrlPrefix);

    CredentialDataController updateVersionName(CredentialData credentialData, String versionName);

    CredentialDataController updateVersionCode(CredentialData credentialData, int versionCode);

    /**
     * ConfigManager calls this with its shared CredentialData after each non-null location it
     * receives.
     */
    CredentialDataController updateLocation(CredentialData credentialData, Location location);

    /**
     * ConfigManager calls this once, in its constructor, and keeps the returned object for its
     * lifetime.
     */
    CredentialData loadCredentialData();
}
