package com.welsavel.sdk.network;

/**
 * Receives the result of a GpRequest. processAndSerializeResponse runs on the worker thread,
 * onComplete and onError on the UI thread.
 */
public interface GpCallbackApi<T> {
    T processAndSerializeResponse(GpNetworkResponse response) throws Exception;

    void onComplete(T result);

    void onError(int code, String message, Exception e);
}
