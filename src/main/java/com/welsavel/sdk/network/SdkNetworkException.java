package com.welsavel.sdk.network;

/**
 * A request failed: no connection, a bad status or a response that could not be read.
 */
public class SdkNetworkException extends Exception {

    public SdkNetworkException(String message) {
        super(message);
    }

    public SdkNetworkException(Throwable cause) {
        super(cause);
    }
}
