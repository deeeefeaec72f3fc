package com.obrito.plugin;

import com.quanetra.obriTo.SynchronyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starting the plug-in: the init requests and the login screen each backend gets. */
@RunWith(RobolectricTestRunner.class)
public class PlugInStartTest extends LoginTestBase {

    @Test
    public void startWhileTheConfigLoadsShowsTheRetailLogin() {
        server.card().setBackendType("retail_card");
        server.clearRequests();
        // the session is a singleton an earlier test may have started: start it over, and open
        // the activity while fetch_config runs (no config yet), as on a first start
        AppSession.getInstance().restartInitialization();
        activity = Robolectric.buildActivity(SynchronyActivity.class).setup().get();
        waitUntil(() -> AppSession.getInstance().isReady() && activity.findViewById(R.id.usernameField) != null);
        assertTrue(activity.findViewById(R.id.usernameField).getParent().getParent() instanceof LoginView3);
        assertTrue(screen().contains("Remember user ID"));
        assertEquals(1, server.mobileRequests("fetch_config").size());
        assertEquals(1, server.mobileRequests("banners").size());
        assertTrue(server.mobileRequests("search").get(0).body.contains("\"query\":\"371_perk\""));
    }

    @Test
    public void aFailedConfigFetchKeepsTheLoadedConfigAndTheLoginShows() {
        // as on a first start offline: nothing stored to fall back on
        PreferencesStore.edit().remove("SynchronyPlugIn.ConfigPrefKey").commit();
        server.card().failNext("fetch_config");
        AppSession.getInstance().restartInitialization();
        waitUntil(() -> AppSession.getInstance().isReady());
        start("retail_card");
        assertTrue(screen().contains("Remember user ID"));
    }

    @Test
    public void eachBackendHasItsLoginScreen() {
        start("payment_solutions");
        assertTrue(activity.findViewById(R.id.usernameField).getParent().getParent() instanceof LoginView);
        activity.finish();
        start("retail_card_gen5");
        assertTrue(activity.findViewById(R.id.usernameField).getParent().getParent() instanceof LoginView3);
    }
}
