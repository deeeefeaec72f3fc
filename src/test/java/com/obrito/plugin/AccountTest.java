/*
 * Robolectric tests of the account home after signing in as retailuser. They cover the summary's
 * amounts and banner slot, reloading rewards after they are cleared, and AppSession.getAccount.
 * Several tests count the server's recorded mobile requests of one type before an action and check
 * afterwards that the count grew by exactly one.
 */
package com.obrito.plugin;

import android.view.View;

import com.obrito.plugin.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The signed-in account home: amounts, card art, rewards progress, and the account refresh. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends CardAccountTestBase {

    @Test
    public void accountSummaryShowsAmountsCardArtAndRewards() {
        loginRetail();
        // Waits for the rewards line before reading the screen, so the amounts and the rewards are
        // all on it for the single snapshot below.
        waitForText("250 points away from your next reward");
        String s = screen();
        for (String text : new String[]{"Account ending in 4321", "432.10", "1567.90", "35.00", "01/15/2027", "MAKE A PAYMENT", "$15 Fuel Rewards"}) {
            assertTrue(text, s.contains(text));
        }
        // the digital card is enabled in the config: the top banner slot shows instead of the card art
        assertEquals(View.GONE, root().findViewById(R.id.sypi_account_card_art).getVisibility());
        assertEquals(View.VISIBLE, root().findViewById(R.id.sypi_account_banner_top).getVisibility());
        assertEquals("default", root().findViewById(R.id.sypi_account_banner_top).getContentDescription());
        // The fetch must name the account whose number ends in 4321, the same one the summary
        // shows.
        assertTrue(server.mobileRequests("account_fetch").get(0).body.contains("\"accountID\":\"AC-4321\""));
    }

    @Test
    public void rewardsThatDidNotLoadOfferAReload() {
        loginRetail();
        // Clearing the rewards and then firing the REWARDS event is what makes the home switch to
        // its unavailable group.
        RewardsManager.reset();
        AppSession.getInstance().notifyListeners(StateListener.StateEvent.REWARDS);
        waitFor(R.id.rewardsUnavailableGroup);
        assertTrue(screen().contains("Tap to reload"));
        // This is the baseline for the reload: a tap must add exactly one get_rewards request.
        int fetched = server.mobileRequests("get_rewards").size();
        click(R.id.rewardsUnavailableGroup);
        waitFor(R.id.rewardsProgressView);
        assertEquals(fetched + 1, server.mobileRequests("get_rewards").size());
        assertTrue(screen().contains("$15 Fuel Rewards"));
    }

    @Test
    public void accountRefreshFetchesTheAccount() {
        loginRetail();
        int fetched = server.mobileRequests("account_fetch").size();
        AtomicReference<Account> result = new AtomicReference<>();
        AppSession.getInstance().getAccount(new SynchronyPlugIn.AccountCallback() {
            @Override
            public void onSuccess(Account account) {
                result.set(account);
            }

            @Override
            public void onFailure(Exception e) {
                // Turns a failure into a test error; the wait below would otherwise only time out.
                throw new AssertionError(e);
            }
        }, false);
        // The callback arrives asynchronously, so the test polls until the result is set.
        waitUntil(() -> result.get() != null);
        assertEquals(fetched + 1, server.mobileRequests("account_fetch").size());
        assertEquals("432.10", result.get().getCurrentBalance());
        assertEquals("4321", result.get().getEnding());
    }
}
