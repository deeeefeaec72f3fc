/*
 * Builds one HTTP request to the SDK backend, sends it, and passes the parsed result to a
 * caller-supplied callback. A request collects a JSON body (an info packet plus a request packet
 * tagged with the request type), query parameters, headers, scheme, host and HTTP method. getUrl,
 * getPath and getOutgoingPayload turn that state into what the connection sends. The blocking
 * methods register the request with the connection, add a signature header, read the response,
 * sync the SDK clock from the Date header and close the connection in every case. make and
 * makeGeneric run that work on the SDK executor and deliver onComplete or onError on the UI thread
 * through a weakly held callback.
 */
package com.welsavel.sdk.network;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.welsavel.sdk.GpNetwork;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GpRequest<T> {

    final static String TAG = GpRequest.class.getSimpleName();

    public static final String SIGNATURE_HEADER = "X-GPS-Signature";
    /**
     * Top-level JSON array sent as the POST body; constructJsonPayload appends the info packet
     * first and the request packet second, so they sit at index 0 and 1.
     */
    protected final JsonArray payload = new JsonArray();
    /**
     * Holds the fields added through addElement, plus request_type, which is written when the
     * payload is built.
     */
    protected final JsonObject requestPacket = new JsonObject();
    protected final QueryString queryStringBuilder = new QueryString();
    public final static String PATH_API = "/mobile";

    public static final String CHARSET_NAME = "UTF-8";
    public static final Charset CHARSET_UTF_8 = Charset.forName(CHARSET_NAME);


    /**
     * Thirty seconds expressed in milliseconds, that is 30000.
     */
    public static final long DEFAULT_REQUEST_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);

    /**
     * A boolean telling the request builder if it should sign this request
     */
    protected boolean willSignRequest = true;
    /**
     * Makes sure device_id, dev_name and dev_key are added to the query only on the first GET path
     * build. Without it, every getPath or getPathNotUrlEncoded call would add them again.
     */
    protected boolean addedDefaultQueryParameters = false;
    public final static String REQUEST_TYPE_KEY = "request_type";
    /**
     * When non-empty, getUrl returns this as is instead of composing scheme, host and path.
     */
    protected String url = null;
    protected String strScheme = "https";
    protected String strHost;
    protected String requestType;
    /**
     * Held weakly, so the callback can be collected if the caller keeps no other reference.
     * getCallback then returns null, and results and errors are silently dropped.
     */
    protected WeakReference<GpCallbackApi<T>> callBackRef = new WeakReference<>(null);
    protected Object strongRef = null;
    /**
     * Maps each header name to all of its values; the LinkedHashMap keeps names in insertion
     * order.
     */
    protected final Map<String, List<String>> outHeaders = new LinkedHashMap<>();

    protected MethodType methodType = MethodType.POST;

    protected final GdkCoreService coreService;

    protected final WelsavelSdk gdk;

    protected final Context appContext;

    /**
     * Serialized body cache: null means the next getOutgoingPayload builds it from payload.
     */
    protected byte[] bytePayload = null;
    /**
     * Filled by coreService at construction; setGeoCoordinates adds latitude and longitude to it.
     */
    protected JsonObject infoPacket;
    /**
     * Built in the constructor from this request and replaceable through setConnection.
     */
    protected GpNetwork.ConnectionApi<T> connection;


    @SuppressWarnings("UnusedDeclaration")
    @Deprecated
    public GpRequest(Context context) {
        // The deprecated constructors ignore the context and use the default SDK instance.
        this(WelsavelSdk.getDefaultInstance(), null, (GpCallbackApi) null);
    }

    @SuppressWarnings("UnusedDeclaration")
    @Deprecated
    public GpRequest(Context context, String method) {
        this(WelsavelSdk.getDefaultInstance(), method, (GpCallbackApi) null);
    }

    @SuppressWarnings("UnusedDeclaration")
    @Deprecated
    public GpRequest(Context context, String method, GpCallbackApi<T> callback) {
        this(WelsavelSdk.getDefaultInstance(), method, callback);
    }


    public GpRequest(WelsavelSdk sdk) {
        this(sdk, null, (GpCallbackApi) null);
    }


    public GpRequest(WelsavelSdk sdk, String method) {
        this(sdk, method, (GpCallbackApi) null);
    }

    public GpRequest(WelsavelSdk sdk, GpCallbackApi<T> callback) {
        this(sdk, null, callback);
    }

    public GpRequest(WelsavelSdk sdk, String method, GpCallbackApi<T> callback) {
        this(sdk, method, callback, new GdkCoreService(sdk));
    }


    /**
     * Takes an HTTP verb string and a full URL. The request type stays null, so the host is looked
     * up with null, and this request's own signing flag is turned off.
     */
    public GpRequest(WelsavelSdk sdk, String method, String url) {
        this(sdk, null, (GpCallbackApi) null);
        setHttpMethodType(method);
        setUrl(url);
        setWillSignRequest(false);
    }

    public GpRequest(WelsavelSdk sdk, GdkCoreService coreService) {
        this(sdk, null, null, coreService);
    }


    /**
     * coreService must be assigned before getDefaultInfoPacket and getHost use it.
     * GpNetwork.buildConnection receives this request before requestType is stored, while the host
     * is already resolved from the argument. A null sdk throws IllegalArgumentException.
     */
    public GpRequest(WelsavelSdk sdk, String requestType, GpCallbackApi<T> callback, GdkCoreService coreService) {
        super();
        if (sdk == null) {
            throw new IllegalArgumentException("Must have a gdk instance");
        }
        this.gdk = sdk;
        this.appContext = sdk.getContext().getApplicationContext();
        this.coreService = coreService;
        infoPacket = getDefaultInfoPacket();
        strHost = this.coreService.getHost(requestType);
        connection = GpNetwork.buildConnection(this);
        this.requestType = requestType;
        setGpCallback(callback);
    }

    public WelsavelSdk getSdk() {
        return gdk;
    }

    /**
     * Make the request asynchronously
     * The callback will be executed using the UI thread
     *
     * @param callback - the callback to notify with the result
     */
    public void make(GpCallbackApi<T> callback) {
        // The callback is stored first so the background runnable started by make() reads it.
        setGpCallback(callback);
        make();
    }

    /**
     * Make the request asynchronously
     * The callback will be executed using the UI thread
     */
    public void make() {

        // The request is sent even when no callback is set; only result processing is skipped. The
        // callback is read once when the task starts, so a later setGpCallback does not affect
        // this run.
        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final GpCallbackApi<T> callback = getCallback();
                    GpNetworkResponse response = blockThreadGetResponse();
                    if (callback == null) {
                        return;
                    }
                    // The response is processed on the background thread; only onComplete runs on
                    // the UI thread.
                    final T result = callback.processAndSerializeResponse(response);

                    UiThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onComplete(result);
                            } catch (Throwable throwable) {
                                // A failure inside onComplete is reported to onError, through
                                // postError, which reads the callback again.
                                postError(new Exception(throwable));
                            }
                        }
                    });
                } catch (Exception e) {
                    postError(e);
                } catch (Throwable e) {
                    // Non-Exception throwables such as Errors are wrapped so onError always
                    // receives an Exception.
                    postError(new SdkNetworkException(e));
                }
            }
        });
    }

    /**
     * The signature is computed after addRequest and added as a header; because addOutGoingHeader
     * appends, calling this twice sends two signature values. The whole body must parse as a JSON
     * array whose first element is an object, or SdkNetworkException is thrown. Other throwables
     * are wrapped in SdkNetworkException, and the connection is closed in finally on success and
     * failure alike.
     */
    public GpNetworkResponse blockThreadGetResponse() throws SdkNetworkException {
        connection.addRequest(this);
        //add signature
        addOutGoingHeader(SIGNATURE_HEADER, getSignature());
        try {
            GpNetworkResponse networkResponse = connection.blockAndGetStream();
            InputStream inputStream = networkResponse.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, CHARSET_NAME));
            Gson gson = new Gson();
            JsonReader reader = gson.newJsonReader(bufferedReader);
            Map<String, List<String>> headers = networkResponse.getHeaders();
            // The server time is synced before the array check, so the clock is updated even when
            // the body shape is then rejected.
            JsonElement responseArray = gson.fromJson(reader, JsonElement.class);
            //update our date if needed
            String dateHeader = getDateHeader(headers);
            gdk.syncWithServerTime(dateHeader);

            if (!responseArray.isJsonArray()) {
                throw new SdkNetworkException("response was not a json array ");
            }
            // Only the first element is kept; for example, [{"a":1},{"b":2}] yields {"a":1}.
            JsonObject responseObject = getJsonObject(responseArray.getAsJsonArray());

            return new GpNetworkResponse(responseObject, headers);
        } catch (SdkNetworkException e) {
            throw e;
        } catch (Throwable throwable) {
            throw new SdkNetworkException(throwable);
        } finally {
            closeConnection();
        }
    }

    /**
     * Unlike blockThreadGetResponse, the body is not parsed here; the raw network response goes to
     * the callback. It returns null when there is no callback, and makeGeneric treats that as a
     * parse failure.
     */
    public T blockAndParseObject() throws SdkNetworkException {
        connection.addRequest(this);
        addOutGoingHeader(SIGNATURE_HEADER, getSignature());
        try {
            GpNetworkResponse gpNetworkResponse = connection.blockAndGetStream();
            Map<String, List<String>> headers = gpNetworkResponse.getHeaders();
            //update our date if needed
            String dateHeader = getDateHeader(headers);
            gdk.syncWithServerTime(dateHeader);
            T result = null;
            GpCallbackApi<T> callback = getCallback();
            if (callback != null) {
                result = callback.processAndSerializeResponse(gpNetworkResponse);
            }

            return result;
        } catch (SdkNetworkException e) {
            throw e;
        } catch (Throwable throwable) {
            throw new SdkNetworkException(throwable);
        } finally {
            closeConnection();
        }
    }

    /**
     * The checks run in this order: missing, empty, then first element not an object. Each failure
     * has its own message.
     */
    private static JsonObject getJsonObject(JsonArray responseArray) throws SdkNetworkException {

        if (responseArray == null) {
            throw new SdkNetworkException("Json array in response is missing");
        }
        if (responseArray.size() < 1) {
            throw new SdkNetworkException("Json array in response is empty");
        }
        JsonElement jsonElement = responseArray.get(0);
        if (!jsonElement.isJsonObject()) {
            throw new SdkNetworkException("Element in json array is not a json object");
        }
        return jsonElement.getAsJsonObject();
    }


    /**
     * Looks up lowercase "date" first and falls back to "Date", returning the first value or null.
     * For a map holding only "Date" mapped to one value, the lowercase lookup gives null and that
     * single value is returned.
     */
    private static String getDateHeader(Map<String, List<String>> headers) {

        if (!headers.containsKey("date") && !headers.containsKey("Date")) {
            return null;
        } else {
            List<String> myHeaders = headers.get("date");
            if (myHeaders == null || myHeaders.isEmpty()) {
                myHeaders = headers.get("Date");
            }
            if (myHeaders == null || myHeaders.isEmpty()) {
                return null;
            }
            return myHeaders.get(0);
        }
    }

    /**
     * Parses the response using the callback
     * calls onComplete from the UI thread
     */
    public void makeGeneric() {

        // Unlike make, the callback is read on the UI thread at delivery time. If it has been
        // collected by then, the result is dropped.
        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = blockAndParseObject();
                    if (result == null) {
                        // A null result, including the case where no callback was set, becomes an
                        // error, which postError also drops if the callback is gone.
                        throw new SdkNetworkException("Unable to parse response");
                    }

                    UiThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            final GpCallbackApi<T> api = getCallback();
                            if (api == null) {
                                return;
                            }
                            try {
                                api.onComplete(result);
                            } catch (Throwable throwable) {
                                postError(new Exception(throwable));
                            }
                        }
                    });
                } catch (Exception e) {
                    postError(e);
                } catch (Throwable e) {
                    postError(new SdkNetworkException(e));
                }
            }
        });
    }

    /**
     * The error code is always -1 here, and the message may be null if the exception has none.
     * Failures inside onError are printed and swallowed.
     */
    protected void postError(final Exception error) {
        final GpCallbackApi<T> callback = getCallback();
        if (callback == null) {
            return;
        }

        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onError(-1, error.getMessage(), error);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    /**
     * Close failures are logged and swallowed, so they never replace the request's own exception
     * when this runs in a finally block.
     */
    protected void closeConnection() {
        try {
            connection.close();
        } catch (Throwable e) {
            WelsavelSdk.getLogger().e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
    }

    public void cancel() {
        connection.cancel();
    }

    public enum MethodType {
        GET, POST
    }


    /**
     * A null connection is ignored, and the current one is kept.
     */
    public void setConnection(GpNetwork.ConnectionApi connection) {
        if (connection == null) {
            return;
        }
        this.connection = connection;
    }


    /**
     * @return - the {@link GpCallbackApi} or null if the reference has been lost
     */
    public GpCallbackApi<T> getCallback() {
        return callBackRef.get();
    }

    public MethodType getMethodType() {
        return methodType;
    }

    /**
     * @return - the backing {@link GdkCoreService}
     */
    public GdkCoreService getCoreService() {
        return coreService;
    }

    public Context getAppContext() {
        return appContext;
    }


    /**
     * Any value other than "get" in any letter case, including null, selects POST.
     */
    public void setHttpMethodType(String method) {
        if ("get".equalsIgnoreCase(method)) {
            this.methodType = MethodType.GET;
        } else {
            this.methodType = MethodType.POST;
        }
    }

    public void setMethodType(MethodType type) {
        this.methodType = type;
    }

    public void setScheme(String scheme) {
        // Null becomes an empty string so getUrl never prints "null" for the scheme.
        if (scheme == null) {
            scheme = "";
        }
        this.strScheme = scheme;
    }

    public void setHost(String strHost) {
        // Null becomes an empty string so getUrl never prints "null" for the host.
        if (strHost == null) {
            strHost = "";
        }
        this.strHost = strHost;
    }

    public void setQueryString(String queryString) {
        // Existing fields are cleared first, so null or empty input leaves no query parameters.
        // Defaults already added by a previous GET path build are not re-added, because
        // addedDefaultQueryParameters stays set.
        queryStringBuilder.clear();

        if (TextUtils.isEmpty(queryString)) {
            return;
        }
        queryStringBuilder.parse(queryString);
    }

    public void addQueryParameter(String name, String value) {
        queryStringBuilder.addField(name, value);
    }

    public void removeQueryField(String fieldName) {
        queryStringBuilder.removeField(fieldName);
    }

    /**
     * POST yields only "/mobile" and adds no default query fields. GET yields
     * /mobile/client/platform/release/type; for example, client 12, platform 3, release 7 and type
     * "login" give "/mobile/12/3/7/login". Locale.US keeps the numbers in ASCII digits.
     */
    synchronized protected void formatPathBuildQueryString(StringBuilder output, Formatter out) {

        if (methodType == MethodType.POST) {
            out.format("%s", PATH_API);
            return;
        }

        out.format("%s/%d/%d/%d/%s", PATH_API, coreService.getClientId(), coreService.getPlatformId(), coreService.getReleaseId(), requestType);

        // default query parameters are only added once
        if (addedDefaultQueryParameters) {
            return;
        }
        addedDefaultQueryParameters = true;

        // Whether device_id is sent depends on the core service's rule for this request type.
        if (coreService.willAddDeviceIdForRequest(requestType)) {
            queryStringBuilder.addField("device_id", coreService.getDeviceID());
        }
        queryStringBuilder.addField("dev_name", coreService.getClientName());
        queryStringBuilder.addField("dev_key", coreService.getClientKey());
    }

    /**
     * Synchronized because building the path can change queryStringBuilder and the defaults flag.
     */
    synchronized public String getPath() {
        StringBuilder stringBuilder = new StringBuilder();
        Formatter formatter = new Formatter(stringBuilder, Locale.US);
        formatPathBuildQueryString(stringBuilder, formatter);

        if (methodType != MethodType.GET) {
            return stringBuilder.toString();
        }

        return stringBuilder.append(queryStringBuilder.buildUrlEncoded()).toString();
    }

    /**
     * @return the uri path with the query string NOT URLENCODED
     * @see GpRequest#getPath()
     */
    synchronized public String getPathNotUrlEncoded() {
        // For GET requests this unencoded form, including the query, is the string that
        // getSignature signs.
        StringBuilder stringBuilder = new StringBuilder();
        Formatter formatter = new Formatter(stringBuilder, Locale.US);
        formatPathBuildQueryString(stringBuilder, formatter);

        if (methodType != MethodType.GET) {
            return stringBuilder.toString();
        }
        return stringBuilder.append(queryStringBuilder.build()).toString();
    }

    public void setWillSignRequest(boolean willSignRequest) {
        this.willSignRequest = willSignRequest;
    }

    public boolean willSignRequest() {
        // True if either this request's flag or the core service asks for signing.
        return willSignRequest || coreService.willSignRequest();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        if (!TextUtils.isEmpty(url)) {
            return url;
        }

        return String.format("%s://%s%s", strScheme, strHost, getPath());
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    /**
     * Each call appends two more elements to the shared payload array; getOutgoingPayload calls it
     * only while bytePayload is null.
     */
    protected JsonArray constructJsonPayload() {

        payload.add(infoPacket);
        //add request type
        requestPacket.addProperty(REQUEST_TYPE_KEY, requestType);
        payload.add(requestPacket);

        return payload;
    }

    public void setGpCallback(GpCallbackApi<T> callback) {
        callBackRef = new WeakReference<>(callback);
    }

    /**
     * The body is built on first use and cached, so addElement or setGeoCoordinates calls made
     * afterwards change neither the bytes sent nor a POST signature already computed.
     */
    public byte[] getOutgoingPayload() {
        if (bytePayload == null) {
            String stringPayload = constructJsonPayload().toString();
            bytePayload = stringPayload.getBytes(CHARSET_UTF_8);
        }

        return bytePayload;
    }

    /**
     * Replaces the JSON body entirely. Passing null makes the next getOutgoingPayload rebuild it,
     * appending to payload again.
     */
    public void setBytePayload(byte[] bytePayload) {
        this.bytePayload = bytePayload;
    }


    public JsonObject getDefaultInfoPacket() {
        JsonObject infoObject = new JsonObject();
        coreService.addInfoPacketFields(infoObject);
        return infoObject;
    }

    public JsonObject getInfoPacket() {
        return infoPacket;
    }

    /**
     * Replacing the info packet after the body has been cached has no effect on the bytes sent.
     */
    public void setInfoPacket(JsonObject infoPacket) {
        this.infoPacket = infoPacket;
    }

    public void setGeoCoordinates(double latitude, double longitude) {
        // Ignored when there is no info packet, for example after setInfoPacket(null).
        if (infoPacket == null) {
            return;
        }
        infoPacket.addProperty("latitude", latitude);
        infoPacket.addProperty("longitude", longitude);
    }

    /**
     * Returns "" when signing is off, and addOutGoingHeader ignores that value, so no signature
     * header is sent. POST signs the body bytes, and GET signs the unencoded path and query as
     * UTF-8.
     */
    public String getSignature() {
        if (!willSignRequest) {
            return "";
        }
        byte[] buffer;
        if (methodType != MethodType.GET) {
            buffer = getOutgoingPayload();
        } else {
            buffer = getPathNotUrlEncoded().getBytes(CHARSET_UTF_8);
        }

        return coreService.encodeSignature(buffer);
    }

    /**
     * Adds a key value pair to the a header
     * if the key exists the value will be added as additional headers
     * Empty keys or values are ignored
     */
    public void addOutGoingHeader(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        List<String> values;
        if (outHeaders.containsKey(key)) {
            // Repeated keys keep all their values in order of addition.
            values = outHeaders.get(key);
        } else {
            values = new ArrayList<>();
            outHeaders.put(key, values);
        }
        values.add(value);
    }

    /**
     * Each value list is copied, so changes to the returned map do not reach the stored headers.
     */
    public Map<String, List<String>> getOutGoingHeaders() {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        if (outHeaders.isEmpty()) {
            return headers;
        }

        for (Map.Entry<String, List<String>> entry : outHeaders.entrySet()) {
            headers.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        return headers;
    }


    public JsonElement getElement(String memberName) {
        // Returns only fields from the request packet, not from the info packet.
        return requestPacket.get(memberName);
    }

    public JsonElement removeElement(String memberName) {
        return requestPacket.remove(memberName);
    }


    /**
     * Gson's JsonObject.add replaces any existing member with the same name; the same holds for
     * every addElement overload.
     */
    public void addElement(String name, JsonElement value) {
        requestPacket.add(name, value);
    }

    public void addElement(String name, Boolean value) {
        requestPacket.addProperty(name, value);
    }

    public void addElement(String name, Character value) {
        requestPacket.addProperty(name, value);
    }

    public void addElement(String name, Number value) {
        requestPacket.addProperty(name, value);
    }

    public void addElement(String name, String value) {
        requestPacket.addProperty(name, value);
    }

    /**
     * The strings are stored as a JSON array of primitives under the key; for example, ("ids",
     * "a", "b") gives "ids":["a","b"].
     */
    public void addElement(String key, String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(new JsonPrimitive(value));
        }
        requestPacket.add(key, array);
    }

    /**
     * The TypeToken subclass keeps the generic List<Object> type, which Gson needs to serialize
     * the list's contents.
     */
    private static final Type LIST_TYPE_TOKEN = new TypeToken<List<Object>>() {
    }.getType();

    /**
     * The list is turned into a JSON tree with a new Gson instance, using Gson's default
     * serialization of each element.
     */
    public void addElement(String name, List<Object> value) {
        Gson gson = new Gson();
        JsonElement element = gson.toJsonTree(value, LIST_TYPE_TOKEN);
        requestPacket.add(name, element);
    }

    private static final Type MAP_TYPE_TOKEN = new TypeToken<Map<String, Object>>() {
    }.getType();

    /**
     * Map entries become JSON object members with Gson's default serialization, using the captured
     * Map<String, Object> type.
     */
    public void addElement(String name, Map<String, Object> value) {
        Gson gson = new Gson();
        JsonElement element = gson.toJsonTree(value, MAP_TYPE_TOKEN);
        requestPacket.add(name, element);
    }

    /**
     * Keeps a strong reference to the given object
     *
     * @param reference the object reference to keep
     */
    @Deprecated
    public void setStrongRef(Object reference) {
        // The object stays reachable for as long as this request is.
        this.strongRef = reference;
    }


    @Deprecated
    public static final String PREFIX_JSON_PROTOCOL = "j";
}
