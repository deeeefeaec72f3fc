package com.welsavel.sdk;

import android.content.Context;

import com.welsavel.sdk.config.SdkPermissionsRegistrar;

import java.io.File;
import java.util.Set;

/**
 * A feature the SDK starts in initializeFeatures(): onPreExecute() first (false cancels, then
 * onCancelled(null) runs), then doInBackground() on an SDK worker thread.
 */
public abstract class SdkFeature<R> {

    private WelsavelSdk sdk;
    private WelsavelContext context;

    void attach(WelsavelSdk sdk) {
        this.sdk = sdk;
        this.context = new WelsavelContext(sdk.getApplicationContext(), getIdentifier(),
                ".welsavel_sdk" + File.separator + getIdentifier());
    }

    /**
     * Runs the feature's lifecycle on the calling thread and returns doInBackground's result.
     */
    R execute() {
        if (!onPreExecute()) {
            onCancelled(null);
            return null;
        }
        return doInBackground();
    }

    protected boolean onPreExecute() {
        return true;
    }

    protected abstract R doInBackground();

    protected void onCancelled(R result) {
    }

    protected void onDeclareDangerousPermissions(Set<String> permissions) {
    }

    public void onRequestPermissionsResult(SdkPermissionsRegistrar registrar) {
    }

    public abstract String getIdentifier();

    public abstract String getVersion();

    public Context getContext() {
        return context;
    }

    public WelsavelSdk getSdk() {
        return sdk;
    }

    public SdkPermissionsRegistrar getSdkPermissionsRegistrar() {
        return sdk.getPermissionsRegistrar();
    }
}
