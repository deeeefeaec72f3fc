/*
 * Exercises the SDK core against the local test server: building an instance, registering it and
 * its features in the static registry and removing it, and sending GpRequest calls in blocking and
 * callback form. Each test builds an SDK with buildSdk. Some then lite-initialize it so the
 * encrypter's cipher is ready. Some clear the server's record so that it holds only the test's own
 * traffic, then check both the parsed answer and the raw recorded request. A refused signature and
 * an unusable body both end in SdkNetworkException, while a rejected login comes back as an
 * ordinary answer carrying error_status.
 */
package com.welsavel.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsavel.sdk.gcm.GcmRegistrar;
import com.welsavel.sdk.geofences.GeofenceManager;
import com.welsavel.sdk.network.GpCallbackApi;
import com.welsavel.sdk.network.GpNetworkResponse;
import com.welsavel.sdk.network.GpRequest;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.UiThreadUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest extends SdkTestBase {

    @Test
    public void bootstrapAddsTheGroupsFeaturesAndRemovesTheInstance() {
        // The manager handed to buildSdk is registered as one of the SDK's features, which is why
        // the same object is found by class below.
        GeofenceManager geofences = new GeofenceManager("YOUR_OBRITO_BEACON_KEY");
        buildSdk(geofences);
        // Building alone leaves the cipher unset; the lite initialization on the next line is what
        // sets it up, and login encoding depends on it.
        assertFalse(sdk.getEncrypter().isCipherInitialized());
        sdk.blockAndDoLiteInitialization();
        assertTrue(sdk.getEncrypter().isCipherInitialized());

        assertSame(sdk, WelsavelSdk.getDefaultInstance());
        assertSame(geofences, WelsavelSdk.getSdkFeature(GeofenceManager.class));
        // No GcmRegistrar was passed in, yet one is found and bound to this SDK, so it comes in
        // with the feature group.
        GcmRegistrar gcm = WelsavelSdk.getSdkFeature(GcmRegistrar.class);
        assertNotNull("the group's GcmRegistrar is added", gcm);
        assertEquals(gcm.getSdk(), sdk);

        // Removal is keyed by environment and clears both the default instance and the feature
        // lookups that went through it.
        WelsavelSdk.removeInstance(sdk.getEnvironment());
        assertNull(WelsavelSdk.getDefaultInstance());
        assertNull(WelsavelSdk.getSdkFeature(GeofenceManager.class));
    }

    @Test
    public void loginRoundTripCarriesEncryptedFieldsTheServerReads() throws Exception {
        buildSdk();
        sdk.blockAndDoLiteInitialization();
        // Clearing here makes get(0) below the login request itself rather than traffic from
        // initialization.
        server.clearRequests();
        GpRequest<JsonObject> login = new GpRequest<>(sdk, "login");
        login.addElement("step", 0);
        // Credentials go through the encrypter before they are added; the check on the raw body
        // confirms that the plain password never appears in it.
        login.addElement("user", sdk.getEncrypter().getEncodedString("retailuser"));
        login.addElement("password", sdk.getEncrypter().getEncodedString("Retail#123"));

        JsonObject answer = login.blockThreadGetResponse().getResponseObject();

        assertTrue(answer.toString(), answer.get("success").getAsBoolean());
        assertTrue(answer.toString(), answer.has("fs_auth"));
        StandInServer.Recorded sent = server.mobileRequests("login").get(0);
        // The request body is a JSON array whose first element carries the client identity, here
        // client_id equal to CLIENT_ID.
        JsonArray envelope = JsonParser.parseString(sent.body).getAsJsonArray();
        assertEquals(String.valueOf(CLIENT_ID), envelope.get(0).getAsJsonObject().get("client_id").getAsString());
        assertFalse(sent.body.contains("Retail#123"));
        // The server recomputes the signature over the exact UTF-8 bytes it received, so any
        // change to the body after signing would make the header differ.
        assertEquals(server.card().sign(sent.body.getBytes("UTF-8")), sent.header("X-GPS-Signature"));
    }

    @Test
    public void wrongPasswordIsTheServersAnswerNotAnException() throws Exception {
        buildSdk();
        sdk.blockAndDoLiteInitialization();
        GpRequest<JsonObject> login = new GpRequest<>(sdk, "login");
        login.addElement("step", 0);
        login.addElement("user", sdk.getEncrypter().getEncodedString("retailuser"));
        login.addElement("password", sdk.getEncrypter().getEncodedString("wrong"));

        // A wrong password still gives a normal response object, so callers must look at
        // error_status rather than expect an exception.
        JsonObject answer = login.blockThreadGetResponse().getResponseObject();

        assertEquals("invalid_credentials", answer.get("error_status").getAsString());
    }

    @Test
    public void aSignatureTheServerRefusesEndsInSdkNetworkException() {
        // Another client key makes the server refuse the signature, and the HTTP status 401 ends
        // up in the exception message.
        buildSdk("YOUR_OTHER_CLIENT_KEY");
        sdk.blockAndDoLiteInitialization();
        GpRequest<JsonObject> request = new GpRequest<>(sdk, "fetch_config");
        try {
            request.blockThreadGetResponse();
            fail("no exception");
        } catch (SdkNetworkException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("401"));
        }
    }

    @Test
    public void aBodyThatIsNoArrayEndsInSdkNetworkException() {
        buildSdk();
        // The method-and-URL form reaches a path whose body is not a JSON array, and parsing fails
        // with SdkNetworkException instead of returning an object.
        GpRequest<JsonObject> request = new GpRequest<>(sdk, "GET", server.baseUrl() + "/maps/api/geocode/json?address=Dallas");
        try {
            request.blockThreadGetResponse();
            fail("no exception");
        } catch (SdkNetworkException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not a json array"));
        }
    }

    @Test
    public void madeAsynchronouslyTheAnswerAndTheErrorComeOnTheUiThread() {
        final List<String> results = new ArrayList<>();
        // The callback turns the answer into its backend_type string, and it prefixes each outcome
        // with the thread it ran on, so one list records both order and thread.
        GpCallbackApi<String> callback = new GpCallbackApi<String>() {
            @Override
            public String processAndSerializeResponse(GpNetworkResponse response) {
                return response.getResponseObject().get("backend_type").getAsString();
            }

            @Override
            public void onComplete(String result) {
                results.add((UiThreadUtil.isOnUiThread() ? "ui " : "bg ") + result);
            }

            @Override
            public void onError(int code, String message, Exception e) {
                results.add((UiThreadUtil.isOnUiThread() ? "ui " : "bg ") + e.getClass().getSimpleName());
            }
        };
        buildSdk();
        // make returns without waiting, so the test polls the results list instead of reading an
        // answer.
        new GpRequest<>(sdk, "fetch_config", callback).make();
        waitUntil(() -> results.size() == 1);
        // The first SDK is removed before the second one is built with the refused key, so the
        // second request goes through the failing instance.
        WelsavelSdk.removeInstance(sdk.getEnvironment());

        buildSdk("YOUR_OTHER_CLIENT_KEY");
        new GpRequest<>(sdk, "fetch_config", callback).make();
        waitUntil(() -> results.size() == 2);

        // Both entries start with "ui", so the success path and the error path are each delivered
        // on the UI thread.
        assertEquals("ui " + server.card().backendType(), results.get(0));
        assertEquals("ui SdkNetworkException", results.get(1));
    }

    @Test
    public void getFormIsSignedOverItsPathAndQuery() throws Exception {
        buildSdk();
        server.clearRequests();
        GpRequest<JsonObject> request = new GpRequest<>(sdk, "fetch_config");
        // Switching to GET moves the fields into the query. The server records the call under
        // /mobile/CLIENT_ID/2/, with dev_name among its parameters.
        request.setMethodType(GpRequest.MethodType.GET);

        JsonObject answer = request.blockThreadGetResponse().getResponseObject();

        assertFalse(answer.toString(), answer.has("error_status"));
        assertEquals(server.card().backendType(), answer.get("backend_type").getAsString());
        // Exactly one request on that path shows that the GET form was sent once and not retried
        // or also sent as a POST.
        List<StandInServer.Recorded> sent = server.requests("/mobile/" + CLIENT_ID + "/2/");
        assertEquals(1, sent.size());
        assertEquals("quanetra", sent.get(0).param("dev_name"));
    }

    @Test
    public void theDeviceIdIsMadeOnceAndSentWithEveryRequest() throws Exception {
        buildSdk();
        // The device id is read from the first instance before it is removed, so the second build
        // can be compared with it.
        String deviceId = sdk.getConfigManager().getCredentialData().getDeviceId();
        WelsavelSdk.removeInstance(sdk.getEnvironment());
        server.clearRequests();

        buildSdk();
        // The second instance is never lite-initialized, yet it reports the first instance's
        // device id and sends it as device_id in the body's first element.
        new GpRequest<JsonObject>(sdk, "fetch_config").blockThreadGetResponse();

        assertEquals(deviceId, sdk.getConfigManager().getCredentialData().getDeviceId());
        JsonObject info = JsonParser.parseString(server.mobileRequests("fetch_config").get(0).body).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(deviceId, info.get("device_id").getAsString());
    }
}
