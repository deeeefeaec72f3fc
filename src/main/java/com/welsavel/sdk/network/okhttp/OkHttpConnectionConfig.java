package com.welsavel.sdk.network.okhttp;

import com.welsavel.sdk.network.GpRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Sets up the OkHttp client the SDK's requests go through. Subclasses may add to the builder
 * (pinning, interceptors) after calling super.
 */
public class OkHttpConnectionConfig {

    public void buildHttpClient(OkHttpClient.Builder builder) {
        builder.connectTimeout(GpRequest.DEFAULT_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(GpRequest.DEFAULT_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(GpRequest.DEFAULT_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }
}
