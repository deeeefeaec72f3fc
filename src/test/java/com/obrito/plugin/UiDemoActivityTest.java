/*
 * Checks that the plug-in's demo activity, built after startPlugIn, shows its title and login
 * settings texts. It also checks that the activity hands its support fragment manager to
 * PlugInController and handles its own menu item.
 */
package com.obrito.plugin;

import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plug-in's demo activity, started on its own once the plug-in has its config. */
@RunWith(RobolectricTestRunner.class)
public class UiDemoActivityTest extends CardScreensTestBase {

    /**
     * Clears the controller's static weak reference after each test, so one test's activity cannot
     * satisfy the next test's assertSame.
     */
    @After
    public void forgetTheDemosFragmentManager() {
        PlugInController.fragmentManagerRef = new WeakReference<>(null);
    }

    @Test
    public void theDemoShowsItsLoginSettingsScreenAndMenu() {
        startPlugIn();
        UiDemoActivity demo = Robolectric.buildActivity(UiDemoActivity.class).setup().get();
        String shown = texts(demo.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Ui Demo"));
        assertTrue(shown, shown.contains("Log In Settings"));
        assertTrue(shown, shown.contains("Keep Me Logged In"));
        assertSame(demo.getSupportFragmentManager(), PlugInController.fragmentManagerRef.get());

        // Robolectric's shadow records the options menu the activity created, and a true return
        // means the activity handled the item.
        MenuItem item = shadowOf(demo).getOptionsMenu().findItem(R.id.uiActMenuItem);
        assertTrue(demo.onOptionsItemSelected(item));
    }
}
