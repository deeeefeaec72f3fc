/*
 * Starts SynchronyActivity through Robolectric's full create-to-resume setup and waits until its
 * window shows the "Remember user ID" text. It then checks that PluginConfig reports itself
 * loaded, so reaching the login screen implies the config was fetched.
 */
package com.quanetra.obriTo;

import com.obrito.plugin.PluginConfig;
import com.quanetra.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SynchronyActivityTest extends AppTestBase {

    @Test
    public void startFetchesTheConfigAndShowsTheLoginScreen() {
        final SynchronyActivity activity = Robolectric.buildActivity(SynchronyActivity.class).setup().get();
        waitUntil(() -> texts(activity.getWindow().getDecorView()).contains("Remember user ID"));
        assertTrue(PluginConfig.isLoaded());
    }
}
