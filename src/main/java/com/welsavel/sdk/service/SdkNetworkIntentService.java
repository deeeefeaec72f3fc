/*
 * Runs one blocking SDK request for each intent on the IntentService worker thread, with hooks
 * around each step. onHandleIntent calls readyToSend, then getOutgoingRequest, then
 * onRequestStart, then request.getResponse(this), and then either onRequestCompleted or
 * onRequestError. Any exception outside the request call goes to onHandleIntentException.
 * onHandleIntentComplete runs in a finally block, so it also runs after the early returns. The
 * default hooks only log through the SDK logger under the service name.
 */
package com.welsavel.sdk.service;

import android.app.IntentService;
import android.content.Intent;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.model.SdkRequest;
import com.welsavel.sdk.network.model.SdkResponse;

/**
 * An IntentService that sends one SDK request per intent: readyToSend, getOutgoingRequest (null
 * skips), onRequestStart, the blocking request, then onRequestCompleted or onRequestError;
 * onHandleIntentComplete always runs last.
 */
public abstract class SdkNetworkIntentService<T extends SdkResponse, R extends SdkRequest<T>> extends IntentService {

    /**
     * The same name passed to IntentService, kept here as the log tag for the default hooks.
     */
    private final String name;

    public SdkNetworkIntentService(String name) {
        super(name);
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    protected abstract R getOutgoingRequest(Intent intent);

    protected boolean readyToSend(Intent intent) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // When this returns false, the intent is dropped without a request, but the finally
            // block still calls onHandleIntentComplete.
            if (!readyToSend(intent)) {
                return;
            }
            R request = getOutgoingRequest(intent);
            if (request == null) {
                return;
            }
            onRequestStart(request);
            T response;
            try {
                // The service itself is passed as the Context, and the call blocks the worker
                // thread until the response is parsed or fails.
                response = request.getResponse(this);
            } catch (Exception e) {
                // Only failures of getResponse reach onRequestError; onRequestCompleted is then
                // skipped.
                onRequestError(request, e);
                return;
            }
            onRequestCompleted(request, response);
        } catch (Exception e) {
            // Catches exceptions from readyToSend, getOutgoingRequest and every hook, including
            // one thrown inside onRequestError or onRequestCompleted.
            onHandleIntentException(intent, e);
        } finally {
            onHandleIntentComplete(intent);
        }
    }

    protected void onHandleIntentComplete(Intent intent) {
    }

    protected void onHandleIntentException(Intent intent, Exception e) {
        WelsavelSdk.getLogger().e(name, "Failed to handle intent: " + e.getMessage(), e);
    }

    protected <X extends SdkResponse> void onRequestCompleted(R request, X response) {
        WelsavelSdk.getLogger().d(name, "Request completed.");
    }

    protected <Q extends SdkRequest<? extends SdkResponse>> void onRequestError(Q request, Exception e) {
        WelsavelSdk.getLogger().w(name, "Request failed: " + e.getMessage(), e);
    }

    protected <Q extends SdkRequest<? extends SdkResponse>> void onRequestStart(Q request) {
        WelsavelSdk.getLogger().d(name, "Sending request.");
    }
}
