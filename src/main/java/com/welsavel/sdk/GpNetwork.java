/*
 * buildConnection sets the request's scheme from its core service and returns an OkHttpConnection
 * on the client cached for the request's SDK. The caller then adds the request and runs
 * blockAndGetStream on a thread that may block. After reading the returned stream, it calls close;
 * cancel can come from another thread. getClient builds each client once, from the SDK's
 * connection configs or from a default config when there are none. The weak map lets a client go
 * once its SDK is no longer referenced.
 */
package com.welsavel.sdk;

import com.welsavel.sdk.network.GpNetworkResponse;
import com.welsavel.sdk.network.GpRequest;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.network.okhttp.OkHttpConnectionConfig;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Builds the connections GpRequests run on: OkHttp, set up by the SDK's connection configs
 * (one client per SDK instance).
 */
public class GpNetwork {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Keys are held weakly, so an entry lasts only while its SDK object is otherwise reachable.
     * Access is guarded by getClient's synchronized.
     */
    private static final Map<WelsavelSdk, OkHttpClient> clients = new WeakHashMap<>();

    /**
     * Called while the request is being constructed: its URL, headers and payload are read only
     * when the connection runs. The scheme comes from the configured host name.
     */
    public static <T> ConnectionApi<T> buildConnection(GpRequest<T> request) {
        request.setScheme(request.getCoreService().getScheme());
        return new OkHttpConnection<>(getClient(request.getSdk()));
    }

    /**
     * synchronized so that two threads asking for the same SDK get one client. Configs are read
     * only when the client is first built, so later config changes do not reach an existing
     * client.
     */
    static synchronized OkHttpClient getClient(WelsavelSdk sdk) {
        OkHttpClient client = clients.get(sdk);
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            List<OkHttpConnectionConfig> configs = sdk.getConnectionConfigurations();
            // An empty config list still gets a default OkHttpConnectionConfig applied to the
            // builder.
            if (configs.isEmpty()) {
                new OkHttpConnectionConfig().buildHttpClient(builder);
            } else {
                // Each config works on the same builder, in list order.
                for (OkHttpConnectionConfig config : configs) {
                    config.buildHttpClient(builder);
                }
            }
            client = builder.build();
            clients.put(sdk, client);
        }
        return client;
    }

    public interface ConnectionApi<T> {
        void addRequest(GpRequest<?> request);

        GpNetworkResponse blockAndGetStream() throws Exception;

        void close();

        void cancel();
    }

    static class OkHttpConnection<T> implements ConnectionApi<T> {
        private final OkHttpClient client;
        private GpRequest<?> request;
        /**
         * volatile because cancel may read it from another thread while blockAndGetStream runs.
         */
        private volatile Call call;
        private Response response;

        OkHttpConnection(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public void addRequest(GpRequest<?> request) {
            this.request = request;
        }

        @Override
        public GpNetworkResponse blockAndGetStream() throws Exception {
            // addRequest must be called before this method.
            if (request == null) {
                throw new SdkNetworkException("No request added to the connection");
            }
            Request.Builder builder = new Request.Builder().url(request.getUrl());
            for (Map.Entry<String, List<String>> header : request.getOutGoingHeaders().entrySet()) {
                // A header with several values is added once per value, so every value is sent.
                for (String value : header.getValue()) {
                    builder.addHeader(header.getKey(), value);
                }
            }
            // Any method other than GET is sent as POST, with the outgoing payload as a JSON body.
            if (request.getMethodType() == GpRequest.MethodType.GET) {
                builder.get();
            } else {
                builder.post(RequestBody.create(JSON, request.getOutgoingPayload()));
            }
            call = client.newCall(builder.build());
            // execute() blocks until the response headers arrive, or until the call fails or is
            // cancelled; failures surface as the thrown exception.
            response = call.execute();
            if (!response.isSuccessful()) {
                // The code is read before close(), because close() drops the response.
                int code = response.code();
                close();
                throw new SdkNetworkException("HTTP " + code + " from " + request.getUrl());
            }
            // The body stream stays open; the caller must call close() after reading it, which
            // closes the response.
            return new GpNetworkResponse(response.body().byteStream(), response.headers().toMultimap());
        }

        @Override
        public void close() {
            if (response != null) {
                // Nulling the field makes a second close() do nothing.
                response.close();
                response = null;
            }
        }

        @Override
        public void cancel() {
            // Read once into a local, so the null check and the cancel use the same call.
            Call current = call;
            if (current != null) {
                current.cancel();
            }
        }
    }
}
