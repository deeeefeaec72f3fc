/*
 * A Robolectric test of two device-data collectors that write name/value pairs into a ResultSink.
 * AccountsCollector adds nothing until GET_ACCOUNTS is granted, and BatteryInfoProvider reports
 * the sticky battery broadcast's level as a fraction.
 */
package com.obrito.plugin;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device-data collectors report into a ResultSink: accounts only with the permission, the battery level. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataCollectorsTest {

    @Test
    public void accountsNeedThePermissionAndTheBatteryLevelIsReportedAsAFraction() {
        Application app = RuntimeEnvironment.getApplication();
        final Map<String, String> sink = new LinkedHashMap<>();
        // Keeps the latest value per name, so a later collect would overwrite an earlier entry.
        ResultSink results = new ResultSink() {
            @Override
            public void add(String name, String value) {
                sink.put(name, value);
            }
        };
        shadowOf(AccountManager.get(app)).addAccount(new Account("jo@mail.example", "com.example"));

        DataCollector accounts = new AccountsCollector();
        accounts.collect(app, results);
        // Without the permission the collector reports nothing, not even an empty value.
        assertTrue(sink.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        accounts.collect(app, results);
        // The expected value is the account type, a colon, then the account name in Base64 without
        // line wraps.
        assertEquals("com.example:" + Base64.encodeToString("jo@mail.example".getBytes(), Base64.NO_WRAP), sink.get("AACT"));

        // Sticky, so the collector can read it later without a receiver; level 45 of scale 100
        // gives 0.45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        new BatteryInfoProvider().collect(app, results);
        assertEquals("0.45", sink.get("BATL"));
    }
}
