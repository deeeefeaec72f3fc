// The start: the host's part only. Starts the stand-in server on this machine, points the app's
// server settings at it and runs ChevronApplication + Home in Robolectric (the host), printing what
// the first screen shows.
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import standin.StandInServer;

public class Start {
    public static void main(String[] args) {
        StandInServer server = StandInServer.start(0);
        Settings.pointAt(server.baseUrl());
        Result result = new JUnitCore().run(HomeHost.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
