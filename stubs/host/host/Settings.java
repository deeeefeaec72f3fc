// The settings that point the app's server bases at the stand-in server on this machine, and make
// the JVM trust the stand-in's https certificate (its keystore in stubs/server-data/standin), and
// installs the stand-in for the device's AndroidKeyStore, as the platform does on a phone.
package host;

import standin.StandInServer;

public class Settings {
    public static void pointAt(String base) {
        java.security.Security.addProvider(new AndroidKeyStoreProvider());
        try {
            System.setProperty("javax.net.ssl.trustStore",
                    new java.io.File(Settings.class.getResource(StandInServer.TLS_KEYSTORE).toURI()).getPath());
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.TLS_PASSWORD);
        System.setProperty("quanetra.baseUrl", base + "/api/app/mobile/");
        System.setProperty("quanetra.googleApisBase", base);
        System.setProperty("quanetra.googleMapsBase", base);
        System.setProperty("quanetra.promotionsBaseUrl", base);
        System.setProperty("quanetra.widgetStationsBase", base);
        System.setProperty("obrito.host", base);
        System.setProperty("obrito.assetsBase", base);
    }
}
