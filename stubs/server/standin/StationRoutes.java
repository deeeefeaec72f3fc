// Stand-in for the station finder web API (ws_getChevronTexacoNearMe_r2.aspx) and the widget's
// stations URL (ws_getStationsNearMe.aspx): stations from stations.json filtered by brand, amenity
// flags and radius, with distances (miles) from the search point, nearest first.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StationRoutes {
    /** Request parameter set to "1" → station flag that must be "1". */
    private static final String[][] AMENITIES = {
            {"search5", "extramile"}, {"search11", "diesel"}, {"search6", "cstore"},
            {"search7", "carwash"}, {"loyalty", "loyalty"}, {"search15", "nfc"}};

    /** Test hook: the status the next near-me request fails with (0: answer normally). */
    private static volatile int failNext;

    private final JsonObject data;
    private final StandInServer server;

    StationRoutes(Data data, StandInServer server) {
        this.data = data.stations;
        this.server = server;
    }

    /** Test hook: the next near-me request is answered with this error status, as a failing server would. */
    public static void failNext(int status) {
        failNext = status;
    }

    void nearMe(HttpExchange ex, Map<String, String> p) throws IOException {
        int fail = failNext;
        if (fail != 0) {
            failNext = 0;
            Http.send(ex, fail, "text/plain; charset=utf-8", "service unavailable".getBytes(Http.UTF8));
            return;
        }
        Double lat = Geo.parse(p.get("lat"));
        Double lng = Geo.parse(p.get("lng"));
        if (lat == null || lng == null) {
            JsonObject err = new JsonObject();
            err.addProperty("count", 0);
            err.add("stations", new JsonArray());
            err.addProperty("error", "lat and lng are required");
            Http.sendJson(ex, 400, err);
            return;
        }
        Http.sendJson(ex, 200, search(lat, lng, p));
    }

    JsonObject search(double lat, double lng, Map<String, String> p) {
        String brand = p.containsKey("brand") ? p.get("brand") : "ChevronTexaco";
        Double radius = Geo.parse(p.get("radius"));
        double maxMiles = radius != null && radius > 0 ? radius : data.get("default_radius_miles").getAsDouble();
        List<JsonObject> found = new ArrayList<>();
        List<Double> dist = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("stations")) {
            JsonObject s = e.getAsJsonObject();
            String b = Json.str(s, "brand");
            if (!brand.equalsIgnoreCase("ChevronTexaco") && !brand.isEmpty() && !brand.equalsIgnoreCase(b)) {
                continue;
            }
            boolean ok = true;
            for (String[] a : AMENITIES) {
                if ("1".equals(p.get(a[0])) && !"1".equals(Json.str(s, a[1]))) {
                    ok = false;
                }
            }
            if (!ok) {
                continue;
            }
            double d = Geo.miles(lat, lng, Double.parseDouble(Json.str(s, "lat")), Double.parseDouble(Json.str(s, "lng")));
            if (d > maxMiles) {
                continue;
            }
            int i = 0;
            while (i < dist.size() && dist.get(i) <= d) {
                i++;
            }
            JsonObject out = s.deepCopy();
            out.addProperty("distance", Geo.oneDecimal(d));
            out.addProperty("loyalty_icon", Json.str(s, "loyalty_icon").replace("{base}", server.baseUrl()));
            found.add(i, out);
            dist.add(i, d);
        }
        JsonArray arr = new JsonArray();
        for (JsonObject s : found) {
            arr.add(s);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", arr.size());
        answer.add("stations", arr);
        return answer;
    }

    /** All stations of the data file (for the other routes). */
    static List<JsonObject> all(Data data) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.stations.getAsJsonArray("stations")) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }
}
