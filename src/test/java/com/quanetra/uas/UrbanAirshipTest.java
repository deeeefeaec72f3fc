/*
 * Robolectric tests for the app's Urban Airship wiring. They check the push tags set by the Tap to
 * Pay station filter, location tracking switched by UrbanAirshipHelper, and the channel ID copied
 * into Gimbal's device attributes under "ua.channel.id".
 */
package com.quanetra.uas;

import com.gimbal.android.DeviceAttributesManager;
import com.quanetra.AppTestBase;
import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.utils.UrbanAirshipHelper;
import com.urbanairship.UAirship;
import com.urbanairship.location.UALocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UrbanAirshipTest extends AppTestBase {

    @Test
    public void tapToPayFilterTagsTheUserAndDropsTheActiveTagWhenDeselected() {
        setDeviceLocation(32.7767, -96.7970);
        Home home = startHome();
        // This click must come before filter_bar_tap_to_pay can be clicked; the idle runs the work
        // it posts.
        home.findViewById(R.id.station_finder_home_fragment_that_have_btn).performClick();
        shadowOf(getMainLooper()).idle();

        home.findViewById(R.id.filter_bar_tap_to_pay).performClick();
        // Selecting adds both tags. Deselecting removes only TapToPayActiveUser, so TapToPayUser
        // stays once set.
        assertEquals(new HashSet<>(Arrays.asList("TapToPayUser", "TapToPayActiveUser")), UAirship.shared().getPushManager().getTags());
        home.findViewById(R.id.filter_bar_tap_to_pay).performClick();
        assertEquals(new HashSet<>(Arrays.asList("TapToPayUser")), UAirship.shared().getPushManager().getTags());
    }

    @Test
    public void locationTrackingIsOnFromStartAndCanBeSwitchedOff() {
        UALocationManager location = UAirship.shared().getLocationManager();
        // Both flags are on from app start. enableLocationTracking(false) turns updates back on
        // but leaves background location off.
        assertTrue(location.isLocationUpdatesEnabled());
        assertTrue(location.isBackgroundLocationAllowed());
        UrbanAirshipHelper.disableLocationTracking();
        assertFalse(location.isLocationUpdatesEnabled());
        UrbanAirshipHelper.enableLocationTracking(false);
        assertTrue(location.isLocationUpdatesEnabled());
        assertFalse(location.isBackgroundLocationAllowed());
    }

    @Test
    public void aNewChannelIsHandedToGimbalAsADeviceAttribute() {
        // Idling lets channel creation and its listeners finish before the ID is read.
        shadowOf(getMainLooper()).idle();
        String channelId = UAirship.shared().getPushManager().getChannelId();
        assertNotNull(channelId);
        assertEquals(channelId, DeviceAttributesManager.getInstance().getDeviceAttributes().get("ua.channel.id"));
    }
}
