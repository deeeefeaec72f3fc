package com.obrito.plugin;

import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Receives the result of a SypiRequest. handleSuccess/handleError run on the worker thread,
 * onSuccess/onError on the UI thread. The defaults chain to the other names subclasses override:
 * onSuccess -> onResponse, onError -> onFailure, handleSuccess -> handleResponse.
 */
public abstract class ResponseCallback {

    public void handleSuccess(JsonObject response) throws IOException {
        handleResponse(response);
    }

    public void handleResponse(JsonObject response) {
    }

    public void handleError(Exception e) {
    }

    public void onSuccess(JsonObject response) throws IOException {
        onResponse(response);
    }

    public void onResponse(JsonObject response) throws IOException {
    }

    public void onError(Exception e) {
        onFailure(e);
    }

    public void onFailure(Exception e) {
    }
}
