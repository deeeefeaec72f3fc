// The settings that point the app's server bases at the stand-in server on this machine.
package host;

public class Settings {
    public static void pointAt(String base) {
        System.setProperty("quanetra.baseUrl", base + "/api/app/mobile/");
        System.setProperty("quanetra.googleApisBase", base);
        System.setProperty("quanetra.googleMapsBase", base);
        System.setProperty("quanetra.promotionsBaseUrl", base);
        System.setProperty("quanetra.widgetStationsBase", base);
        System.setProperty("obrito.host", base);
        System.setProperty("obrito.assetsBase", base);
    }
}
