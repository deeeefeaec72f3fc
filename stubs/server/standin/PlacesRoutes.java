// Stand-in for Google Places autocomplete/details and the Google geocoder: places are the cities,
// zip codes and station addresses of stations.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PlacesRoutes {

    static final class Place {
        final String reference;
        final String description;
        final double lat;
        final double lng;

        Place(String reference, String description, double lat, double lng) {
            this.reference = reference;
            this.description = description;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private final List<Place> places = new ArrayList<>();

    PlacesRoutes(Data data) {
        for (JsonElement e : data.stations.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            places.add(new Place("standin-city-" + places.size(), Json.str(c, "name") + ", " + Json.str(c, "state") + ", USA",
                    c.get("lat").getAsDouble(), c.get("lng").getAsDouble()));
        }
        Map<String, double[]> zips = new LinkedHashMap<>();
        Map<String, String> zipCity = new LinkedHashMap<>();
        for (JsonObject s : StationRoutes.all(data)) {
            String zip = Json.str(s, "zip");
            double[] acc = zips.get(zip);
            if (acc == null) {
                zips.put(zip, acc = new double[3]);
                zipCity.put(zip, Json.str(s, "city") + ", " + Json.str(s, "state") + " " + zip + ", USA");
            }
            acc[0] += Double.parseDouble(Json.str(s, "lat"));
            acc[1] += Double.parseDouble(Json.str(s, "lng"));
            acc[2]++;
        }
        for (Map.Entry<String, double[]> z : zips.entrySet()) {
            double[] acc = z.getValue();
            places.add(new Place("standin-zip-" + places.size(), zipCity.get(z.getKey()), acc[0] / acc[2], acc[1] / acc[2]));
        }
        for (JsonObject s : StationRoutes.all(data)) {
            places.add(new Place("standin-station-" + places.size(),
                    Json.str(s, "address") + ", " + Json.str(s, "city") + ", " + Json.str(s, "state") + " " + Json.str(s, "zip") + ", USA",
                    Double.parseDouble(Json.str(s, "lat")), Double.parseDouble(Json.str(s, "lng"))));
        }
    }

    private static String norm(String s) {
        String t = s == null ? "" : s.toLowerCase(Locale.US).trim().replaceAll("\\s+", " ");
        for (String suffix : new String[]{", united states", ", usa", ", us"}) {
            if (t.endsWith(suffix)) {
                t = t.substring(0, t.length() - suffix.length());
            }
        }
        return t;
    }

    /**
     * Only the input parameter is read here, so a request without a key is still answered, whereas
     * Google Places answers REQUEST_DENIED without a valid key. A missing input gives ZERO_RESULTS
     * here, where Google reports INVALID_REQUEST.
     */
    void autocomplete(HttpExchange ex, Map<String, String> p) throws IOException {
        String input = norm(p.get("input"));
        List<Place> prefix = new ArrayList<>();
        List<Place> inside = new ArrayList<>();
        if (!input.isEmpty()) {
            for (Place pl : places) {
                String d = pl.description.toLowerCase(Locale.US);
                if (d.startsWith(input)) {
                    prefix.add(pl);
                } else if (d.contains(input)) {
                    inside.add(pl);
                }
            }
        }
        prefix.addAll(inside);
        JsonObject answer = new JsonObject();
        JsonArray preds = new JsonArray();
        for (int i = 0; i < prefix.size() && i < 5; i++) {
            Place pl = prefix.get(i);
            // Each prediction here carries only id, description, reference and one matched
            // substring; Google also sends place_id, terms, types and structured_formatting.
            JsonObject o = new JsonObject();
            o.addProperty("id", Integer.toHexString(pl.reference.hashCode()));
            o.addProperty("description", pl.description);
            o.addProperty("reference", pl.reference);
            JsonArray subs = new JsonArray();
            JsonObject sub = new JsonObject();
            sub.addProperty("length", input.length());
            sub.addProperty("offset", pl.description.toLowerCase(Locale.US).indexOf(input));
            subs.add(sub);
            o.add("matched_substrings", subs);
            preds.add(o);
        }
        answer.addProperty("status", preds.size() > 0 ? "OK" : "ZERO_RESULTS");
        answer.add("predictions", preds);
        Http.sendJson(ex, 200, answer);
    }

    void details(HttpExchange ex, Map<String, String> p) throws IOException {
        String ref = p.get("reference") != null ? p.get("reference") : p.get("placeid");
        JsonObject answer = new JsonObject();
        for (Place pl : places) {
            if (pl.reference.equals(ref)) {
                answer.addProperty("status", "OK");
                answer.add("result", result(pl));
                Http.sendJson(ex, 200, answer);
                return;
            }
        }
        answer.addProperty("status", "NOT_FOUND");
        Http.sendJson(ex, 200, answer);
    }

    void geocode(HttpExchange ex, Map<String, String> p) throws IOException {
        Place found = null;
        if (p.get("latlng") != null) {
            String[] ll = p.get("latlng").split(",");
            Double lat = ll.length == 2 ? Geo.parse(ll[0]) : null;
            Double lng = ll.length == 2 ? Geo.parse(ll[1]) : null;
            if (lat != null && lng != null) {
                found = nearest(lat, lng);
            }
        } else {
            found = byAddress(norm(p.get("address")));
        }
        JsonObject answer = new JsonObject();
        JsonArray results = new JsonArray();
        if (found != null) {
            results.add(result(found));
        }
        answer.addProperty("status", found != null ? "OK" : "ZERO_RESULTS");
        answer.add("results", results);
        Http.sendJson(ex, 200, answer);
    }

    /** Shortest place whose description contains the text; else a place whose street/city the text contains. */
    private Place byAddress(String text) {
        if (text.isEmpty()) {
            return null;
        }
        Place best = null;
        for (Place pl : places) {
            if (norm(pl.description).contains(text) && (best == null || pl.description.length() < best.description.length())) {
                best = pl;
            }
        }
        if (best != null) {
            return best;
        }
        for (Place pl : places) {
            String first = norm(pl.description).split(",")[0];
            if (text.contains(first) && (best == null || first.length() > norm(best.description).split(",")[0].length())) {
                best = pl;
            }
        }
        return best;
    }

    /** A station address within half a mile, else a city within 30 miles, else nothing. */
    private Place nearest(double lat, double lng) {
        Place station = null;
        Place city = null;
        double ds = 0.5;
        double dc = 30;
        for (Place pl : places) {
            double d = Geo.miles(lat, lng, pl.lat, pl.lng);
            if (pl.reference.startsWith("standin-station-") && d <= ds) {
                station = pl;
                ds = d;
            } else if (pl.reference.startsWith("standin-city-") && d <= dc) {
                city = pl;
                dc = d;
            }
        }
        return station != null ? station : city;
    }

    /**
     * Results hold only formatted_address and geometry.location, while Google geocoder and
     * place-details results also include fields such as address_components, place_id and types.
     */
    private static JsonObject result(Place pl) {
        JsonObject loc = new JsonObject();
        loc.addProperty("lat", pl.lat);
        loc.addProperty("lng", pl.lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", loc);
        JsonObject r = new JsonObject();
        r.addProperty("formatted_address", pl.description);
        r.add("geometry", geometry);
        return r;
    }
}
