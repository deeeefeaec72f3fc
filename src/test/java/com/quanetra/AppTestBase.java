package com.quanetra;

import host.Settings;
import standin.StandInServer;

/**
 * Starts the stand-in server once per sandbox and points the app's server settings at it.
 */
public abstract class AppTestBase {
    protected static final StandInServer server = StandInServer.start(0);

    static {
        Settings.pointAt(server.baseUrl());
    }
}
