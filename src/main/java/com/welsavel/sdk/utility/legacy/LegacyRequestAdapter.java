package com.welsavel.sdk.utility.legacy;

import android.content.Context;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.GpRequest;
import com.welsavel.sdk.network.model.SdkRequest;
import com.welsavel.sdk.network.model.SdkResponse;

/**
 * Runs an SDK request (SdkRequest API) as a GpRequest: POST [info, {request_type, ...}] to
 * /mobile, blocking; the first response object is turned into the response type.
 */
public abstract class LegacyRequestAdapter<T extends SdkResponse> extends GpRequest<JsonObject> implements SdkRequest<T> {

    public LegacyRequestAdapter(WelsavelSdk sdk, String requestType) {
        super(sdk, requestType);
    }

    /**
     * Builds the response from the first object of the response array.
     */
    protected abstract T parseResponse(JsonObject responseObject) throws Exception;

    @Override
    public T getResponse() throws Exception {
        return getResponse(getAppContext());
    }

    @Override
    public T getResponse(Context context) throws Exception {
        return parseResponse(blockThreadGetResponse().getResponseObject());
    }
}
