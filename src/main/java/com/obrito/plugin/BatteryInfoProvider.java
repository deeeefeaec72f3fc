package com.obrito.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * DataCollector implementation that reports the battery level.
 * <p>
 * Adds the following to the result sink:
 * BATL={battery level}
 */
public class BatteryInfoProvider implements DataCollector {

    /**
     * Get battery info.
     */
    @Override
    public void collect(Context context, ResultSink resultSink) {
        // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent batteryStatus = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Level over scale. For example, level 45 and scale 100 give "0.45".
        float f = (float) level / (float) scale;
        resultSink.add("BATL", Float.toString(f));
    }

    @Override
    public String getName() {
        return "Battery Info";
    }
}
