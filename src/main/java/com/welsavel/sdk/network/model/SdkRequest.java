package com.welsavel.sdk.network.model;

import android.content.Context;

/**
 * A blocking SDK request giving a parsed response.
 */
public interface SdkRequest<T extends SdkResponse> {
    T getResponse() throws Exception;

    T getResponse(Context context) throws Exception;
}
