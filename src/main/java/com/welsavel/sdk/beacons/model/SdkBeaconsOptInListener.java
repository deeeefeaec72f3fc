package com.welsavel.sdk.beacons.model;

/**
 * Shows the app's own beacon opt-in prompt and reports the user's decision.
 */
public interface SdkBeaconsOptInListener {
    void displayOptInPrompt(String title, String message, String url, SdkBeaconsOptInDecision decision);

    interface SdkBeaconsOptInDecision {
        void accept();

        void decline();
    }
}
