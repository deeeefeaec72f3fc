package com.obrito.plugin;

import android.content.Context;

/**
 * Collects one kind of device data into a result sink.
 */
public interface DataCollector {

    void collect(Context context, ResultSink resultSink);

    String getName();
}
