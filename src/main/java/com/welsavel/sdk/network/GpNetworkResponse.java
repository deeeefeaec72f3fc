package com.welsavel.sdk.network;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A response: either the raw body stream with the headers (from the connection) or the first
 * object of the response array (after GpRequest read it).
 */
public class GpNetworkResponse {

    private final JsonObject responseObject;
    private final InputStream inputStream;
    private final Map<String, List<String>> headers;

    public GpNetworkResponse(JsonObject responseObject, Map<String, List<String>> headers) {
        this(responseObject, null, headers);
    }

    public GpNetworkResponse(InputStream inputStream, Map<String, List<String>> headers) {
        this(null, inputStream, headers);
    }

    private GpNetworkResponse(JsonObject responseObject, InputStream inputStream, Map<String, List<String>> headers) {
        this.responseObject = responseObject;
        this.inputStream = inputStream;
        this.headers = headers != null ? headers : Collections.<String, List<String>>emptyMap();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public JsonObject getResponseObject() {
        return responseObject;
    }
}
