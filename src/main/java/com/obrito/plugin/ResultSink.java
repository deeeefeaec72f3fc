package com.obrito.plugin;

/**
 * Receives the name/value pairs that DataCollectors gather.
 */
public interface ResultSink {

    void add(String name, String value);
}
