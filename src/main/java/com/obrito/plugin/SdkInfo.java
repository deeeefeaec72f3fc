package com.obrito.plugin;

/**
 * Both values are constants compiled into the class, not read at runtime.
 */
public class SdkInfo
{
    /**
     * @return The version.
     */
    public static String getVersion() {
        return "2.3.3";
    }

    /**
     * @return The buildid.
     */
    public static String getBuildId() {
        return "HEAD.1477954565161";
    }
}
