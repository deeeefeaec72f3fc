package com.welsavel.sdk.network.model;

/**
 * Marker for the parsed response of an SdkRequest.
 */
public interface SdkResponse {
}
