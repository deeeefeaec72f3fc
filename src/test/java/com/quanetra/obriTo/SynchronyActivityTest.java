package com.quanetra.obriTo;

import com.quanetra.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SynchronyActivityTest extends AppTestBase {

    @Test
    public void startFetchesTheConfigAndShowsTheLoginScreen() {
        final SynchronyActivity activity = Robolectric.buildActivity(SynchronyActivity.class).setup().get();
        waitUntil(() -> texts(activity.getWindow().getDecorView()).contains("Remember user ID"));
        assertEquals(1, server.mobileRequests("fetch_config").size());
    }
}
