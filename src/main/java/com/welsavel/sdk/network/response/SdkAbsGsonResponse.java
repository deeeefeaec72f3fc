package com.welsavel.sdk.network.response;

import com.welsavel.sdk.network.model.SdkResponse;

/**
 * Base of the responses Gson builds from the response object.
 */
public abstract class SdkAbsGsonResponse implements SdkResponse {

    public SdkAbsGsonResponse() {
    }
}
