/*
 * Checks the signed-in rewards tab: the list with its points-to-next-reward line, one
 * certificate's code, and the program details page. It also checks recovery from a failed
 * get_rewards fetch through the reload tap.
 */
package com.obrito.plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest extends PlugInTestBase {

    @Test
    public void rewardsListTheCertificatesAndShowACertificateCode() {
        startSignedIn();
        tap("Rewards");
        waitUntil(() -> shownView(root, RewardItemList.class) != null);
        String list = texts(shownView(root, RewardsView.class));
        // The text reads in screen order, with the $15 entry and its points-away line before the
        // two dated certificates. Only those two are children of RewardItemList.
        assertTrue(list, list.contains("$15 Fuel Rewards\n250 points away from your next reward\n"
                + "$10 Fuel Rewards\nExpires 02-28-2030\n$5 Fuel Rewards\nExpires 01-05-2030\n"));
        assertEquals(2, shownView(root, RewardItemList.class).getChildCount());

        tap("$10 Fuel Rewards");
        waitUntil(() -> texts(root).contains("RWD-10-4411"));
        // The code and expiry are read from the shown RewardRedeemView alone, so text from the
        // list behind it cannot match.
        assertTrue(texts(shownView(root, RewardRedeemView.class)).contains("RWD-10-4411\nExpires 02-28-2030\n"));

        activity.onBackPressed();
        tap("Program details");
        waitUntil(() -> shownView(root, RewardsProgramDetailsView.class) != null);
        assertTrue(texts(root).contains("points turn into reward certificates"));
    }

    @Test
    public void aFailedFetchShowsRewardsUnavailableUntilTapToReload() {
        // The next get_rewards answer fails. The fetch sent by the reload tap then succeeds and
        // brings back the same two certificates.
        server.card().failNext("get_rewards");
        startSignedIn();
        tap("Rewards");
        waitUntil(() -> shownView(root, RewardsUnavailableView.class) != null);
        assertTrue(texts(root).contains("Rewards are unavailable right now."));

        tap("Tap to reload");
        waitUntil(() -> shownView(root, RewardItemList.class) != null);
        assertEquals(2, shownView(root, RewardItemList.class).getChildCount());
    }
}
