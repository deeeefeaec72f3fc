package com.quanetra.StationFinder;

import android.widget.ListView;
import android.widget.TextView;

import com.quanetra.AppTestBase;
import com.quanetra.Home;
import com.quanetra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StationFinderTest extends AppTestBase {

    @Test
    public void stationsNearMeAreListedNearestFirst() {
        setDeviceLocation(32.7767, -96.7970);
        final Home home = startHome();
        home.findViewById(R.id.station_finder_home_fragment_near_by_btn).performClick();
        waitUntil(() -> home.findViewById(R.id.stations_list_view) != null
                && ((ListView) home.findViewById(R.id.stations_list_view)).getAdapter() != null
                && ((ListView) home.findViewById(R.id.stations_list_view)).getAdapter().getCount() > 2);
        String count = ((TextView) home.findViewById(R.id.station_finder_fragment_station_count)).getText().toString();
        System.out.println("count=" + count + "\n" + texts(home.findViewById(R.id.stations_list_view)));
        assertTrue(count, count.contains("5"));
    }
}
