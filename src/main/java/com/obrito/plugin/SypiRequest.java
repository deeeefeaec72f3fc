package com.obrito.plugin;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.GpRequest;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SypiRequest extends GpRequest<JsonObject> implements Runnable {

    /**
     * After a successful response, these types pause the sync manager and every other type resumes
     * it. The set cannot be modified.
     */
    static final Set<String> knownRequestTypes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList( "device_session", "fetch_config", "search", "fetch_perk_code", "tracking_events", "device_profile_save" )));

    private ResponseCallback callback;
    private boolean autoAuth = true;
    @SuppressWarnings("unused")
    private boolean retryable = true;

    public SypiRequest(String requestType) {
        super(AppSession.getInstance().getSdk(), requestType);
    }

    /**
     * When useServicesV2 is set the HTTP method becomes POST. Otherwise the base request's default
     * method stays.
     */
    public SypiRequest(String requestType, boolean useServicesV2, boolean useWalletHost) {
        this(requestType);
        if (useServicesV2) {
            setHttpMethodType("post");
        }
    }

    public void setAutoAuth(boolean autoAuth) {
        this.autoAuth = autoAuth;
    }

    /**
     * Account requests carry the signed-in profile id in the request packet.
     */
    public void useAccountSession() {
        addProfileId();
    }

    /**
     * A request that works without a login (a signed-out snapshot) is sent without the signed-in
     * profile id in its packet.
     */
    public void setRequiresLogin(boolean requiresLogin) {
        if (requiresLogin) {
            addProfileId();
        } else {
            removeElement("gps_syf_profileid");
        }
    }

    @Override
    public JsonObject getDefaultInfoPacket() {
        JsonObject info = super.getDefaultInfoPacket();
        info.addProperty("sypi_version", "3.1.2");
        String profileId = AppSession.getInstance().getProfileId();
        if (!TextUtils.isEmpty(profileId)) {
            info.addProperty("gps_syf_profileid", profileId);
        }
        return info;
    }

    public void executeAsync(ResponseCallback callback) {
        setCallback(callback);
        send();
    }

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public void send() {
        //the actual http request needs to run off of the UI thread
        WelsavelSdk.execute(this);
    }

    /**
     * Any exception from the request, including network and JSON failures, goes to the error path
     * instead of escaping the executor thread.
     */
    @Override
    public void run() {
        try {
            performRequest();
        } catch (Exception ex) {
            notifyError(ex);
        }
    }

    private void performRequest() throws Exception {
        notifySuccess(fetchResponse());
    }

    private void notifyError(Exception ex) {
        // Clearing the callback afterwards makes later notify calls on this request return early.
        if (callback == null) {
            return;
        }
        UiThreadUtil.post(new ErrorNotifier(callback, ex));
    	callback.handleError(ex);
    	callback = null;
    }

    public JsonObject fetchResponse() throws SdkNetworkException {
        AppSession appSession = AppSession.getInstance();
        JsonObject fsAuth = appSession.getFsAuthJson();
        // fs_auth is attached only when auto-auth is on and the session holds auth JSON.
        final boolean doAuth = autoAuth && fsAuth != null;
        if ( doAuth ) {
        	addElement( "fs_auth" , fsAuth );
        }
        // This blocks the calling thread, so it must run off the UI thread, as send() arranges.
        JsonObject obj = blockThreadGetResponse().getResponseObject();
        if (obj == null) {
            throw new SdkNetworkException("Invalid JSON");
        }

        // On a session timeout the user is logged out and the response is returned without
        // applying auth or changing the sync manager. Callers receive it as a success.
        if ("session_timeout".equalsIgnoreCase(JsonTool.getStringOrEmpty(obj, "error_status"))) {
            appSession.logout();
            return obj;
        }
        appSession.applyFsAuth( obj );
        if ( !knownRequestTypes.contains( requestType ) ) {
        	appSession.resumeSyncManager();
        } else {
        	appSession.pauseSyncManager();
        }

        return obj;
    }

    private void notifySuccess(JsonObject response) {
        if (callback == null) {
            return;
        }
        // onSuccess is posted to the UI thread, and handleSuccess also runs synchronously on this
        // worker thread. An IOException from handleSuccess is only printed.
        UiThreadUtil.post(new SuccessNotifier(callback, response));

        try {
            callback.handleSuccess(response);
        } catch (IOException e) {
            e.printStackTrace();
        }
        callback = null;
    }

    public void removeProfileId() {
        // Has no effect when the profile id was never added.
        if(infoPacket.has("gps_syf_profileid")) {
            infoPacket.remove("gps_syf_profileid");
        }
    }

    public void addProfileId() {
        String profileId = AppSession.getInstance().getProfileId();
        if (!TextUtils.isEmpty(profileId)) {
            addElement("gps_syf_profileid", profileId);
        }
    }

    /**
     * Carries the callback and result to the UI thread through UiThreadUtil.post.
     */
    static class SuccessNotifier implements Runnable {
        final ResponseCallback callback;
        final JsonObject response;
        SuccessNotifier( ResponseCallback cb, JsonObject resp ) {
            callback = cb;
            response = resp;
        }

        @Override public void run() {
            try {
                callback.onSuccess( response );
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static class ErrorNotifier implements Runnable {
        final ResponseCallback callback;
        final Exception error;
        ErrorNotifier( ResponseCallback cb, Exception err ) {
            callback = cb;
            error = err;
        }

        @Override public void run() {
            callback.onError( error );
        }
    }
}
