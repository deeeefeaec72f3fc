/*
 * Starts Home and checks the three landing choices in its content frame. It then opens the
 * navigation drawer from the header menu text and checks its list of six entries, first and last
 * by name.
 */
package com.quanetra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    @Test
    public void startShowsTheLandingChoicesAndTheDrawer() {
        Home home = startHome();

        String landing = texts(home.findViewById(R.id.home_content_frame));
        assertTrue(landing, landing.contains("Stations near me"));
        assertTrue(landing, landing.contains("Near an address"));
        assertTrue(landing, landing.contains("Stations that have"));

        home.findViewById(R.id.header_menu_text).performClick();
        // Gives the main looper one second so the drawer's opening animation can run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = home.getWindow().getDecorView();
        // Draws the decor view into a bitmap the window's size, so layout and drawing have run
        // before the drawer's visibility is asked.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        DrawerLayout drawerLayout = (DrawerLayout) home.findViewById(R.id.home_drawer_layout);
        assertTrue(drawerLayout.isDrawerVisible(GravityCompat.START));
        ListView drawer = (ListView) home.findViewById(R.id.home_drawer_list);
        // Positions 0 to 5; the drawer helper in ScreensTest clicks rows by these positions.
        assertEquals(6, drawer.getAdapter().getCount());
        assertEquals("Station Finder", drawer.getAdapter().getItem(0));
        assertEquals("Settings", drawer.getAdapter().getItem(5));
    }
}
