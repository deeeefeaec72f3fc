/*
 * Gives SDK tests one way to build a WelsavelSdk against the server of AppTestBase, with a fixed
 * client name and id, the shared HTTP connection config and any features given, and removes the
 * built instance by its environment after each test.
 */
package com.welsavel.sdk;

import com.obrito.plugin.HttpConfigProvider;
import com.quanetra.AppTestBase;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/**
 * Builds the SDK as the plug-in's AppSession does (host "https://" + host setting, which here is
 * the stand-in's http base), and removes it after each test.
 */
public abstract class SdkTestBase extends AppTestBase {
    protected static final int CLIENT_ID = 371;

    /**
     * Holds only the last instance built; if a test builds twice, only the second is removed
     * afterwards.
     */
    protected WelsavelSdk sdk;

    protected WelsavelSdk buildSdk(String clientKey, SdkFeature<?>... features) {
        WelsavelSdk.Builder builder = new WelsavelSdk.Builder(RuntimeEnvironment.getApplication());
        builder.hostName("https://" + server.baseUrl()).clientKey(clientKey).clientName("quanetra").clientId(CLIENT_ID);
        builder.doNotFetchAppConfig();
        builder.addConnectionConfiguration(HttpConfigProvider.getInstance().createConnectionConfig());
        builder.handlePermissionsFlowManually();
        for (SdkFeature<?> feature : features) {
            builder.addFeature(feature);
        }
        sdk = builder.build();
        return sdk;
    }

    protected WelsavelSdk buildSdk(SdkFeature<?>... features) {
        // Takes the client key from the server's card.
        return buildSdk(server.card().clientKey(), features);
    }

    @After
    public void removeSdk() {
        if (sdk != null) {
            WelsavelSdk.removeInstance(sdk.getEnvironment());
        }
    }
}
