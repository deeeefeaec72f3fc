// Stand-in for the promotions API (ws_getChevronTexacoPromotions_r2.aspx) and the Ascent campaign
// form: promotions.json filtered by the request's location (regional promotions by region, campaign
// promotions by station distance) or, for promoType=nf, by the push key k.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PromotionRoutes {
    private final JsonObject data;
    private final Data all;
    private final StandInServer server;

    PromotionRoutes(Data data, StandInServer server) {
        this.data = data.promotions;
        this.all = data;
        this.server = server;
    }

    void promotions(HttpExchange ex, Map<String, String> p) throws IOException {
        String type = p.containsKey("promoType") ? p.get("promoType") : "std";
        Double lat = Geo.parse(p.get("lat"));
        Double lng = Geo.parse(p.get("lng"));
        JsonArray regional = new JsonArray();
        JsonArray standard = new JsonArray();
        JsonArray campaigns = new JsonArray();
        Set<String> regionalIds = new HashSet<>();
        if ("nf".equals(type)) {
            String k = p.get("k");
            for (JsonElement e : data.getAsJsonArray("regional_promotions")) {
                if (Json.str(e.getAsJsonObject(), "_key").equals(k)) {
                    regional.add(out(e.getAsJsonObject()));
                    regionalIds.add(Json.str(e.getAsJsonObject(), "id"));
                }
            }
            for (JsonElement e : data.getAsJsonArray("standard_promotions")) {
                if (Json.str(e.getAsJsonObject(), "_key").equals(k)) {
                    standard.add(out(e.getAsJsonObject()));
                }
            }
        } else if ("std".equals(type)) {
            for (JsonElement e : data.getAsJsonArray("regional_promotions")) {
                JsonObject r = e.getAsJsonObject();
                JsonObject region = Json.obj(r, "_region");
                if (lat != null && lng != null && region != null
                        && Geo.miles(lat, lng, region.get("lat").getAsDouble(), region.get("lng").getAsDouble()) <= region.get("radius_miles").getAsDouble()) {
                    regional.add(out(r));
                    regionalIds.add(Json.str(r, "id"));
                }
            }
            for (JsonElement e : data.getAsJsonArray("standard_promotions")) {
                standard.add(out(e.getAsJsonObject()));
            }
        } else {
            JsonObject err = new JsonObject();
            err.addProperty("error", "unknown promoType " + type);
            Http.sendJson(ex, 400, err);
            return;
        }
        double maxMiles = data.get("campaign_radius_miles").getAsDouble();
        for (JsonElement e : data.getAsJsonArray("campaign_promotions")) {
            JsonObject c = e.getAsJsonObject();
            if (!regionalIds.contains(Json.str(c, "promo_id"))) {
                continue;
            }
            JsonObject station = station(Json.str(c, "station_id"));
            if (lat != null && lng != null && station != null
                    && Geo.miles(lat, lng, Double.parseDouble(Json.str(station, "lat")), Double.parseDouble(Json.str(station, "lng"))) > maxMiles) {
                continue;
            }
            campaigns.add(c.deepCopy());
        }
        JsonObject answer = new JsonObject();
        answer.add("campaign_promotions", campaigns);
        answer.add("regional_promotions", regional);
        answer.add("standard_promotions", standard);
        Http.sendJson(ex, 200, answer);
    }

    /** The promotion without data-file bookkeeping, its links pointed at this server (campaign forms over https). */
    private JsonObject out(JsonObject promo) {
        String text = Json.publicCopy(promo).toString().replace("{https_base}", server.httpsBaseUrl()).replace("{base}", server.baseUrl());
        return com.google.gson.JsonParser.parseString(text).getAsJsonObject();
    }

    private JsonObject station(String id) {
        for (JsonObject s : StationRoutes.all(all)) {
            if (Json.str(s, "id").equals(id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * POST of the campaign form, as the Ascent request sends it (data[User][...] fields) or as the
     * in-app browser posts it (identifier, stationId, ...): 302 to the campaign page of the station,
     * or 200 with the reason.
     */
    void ascentForm(HttpExchange ex, String method, String body) throws IOException {
        Map<String, String> f = Http.parseQuery(body);
        String stationId = field(f, "chevron_station", "stationId");
        String identifier = field(f, "identifier", "identifier");
        JsonObject station = stationId == null ? null : station(stationId);
        if (!"POST".equals(method) || station == null || identifier == null || identifier.isEmpty()) {
            Http.sendHtml(ex, 200, "<html><body><h1>Campaign not available</h1><p>"
                    + Http.escape(station == null ? "Unknown station " + stationId : "Missing user identifier") + "</p></body></html>");
            return;
        }
        String state = field(f, "state", "state");
        String optedIn = field(f, "opted_in", "opted_in");
        String location = server.baseUrl() + "/ascent/page?station=" + java.net.URLEncoder.encode(stationId, "UTF-8")
                + "&state=" + java.net.URLEncoder.encode(state == null ? "" : state, "UTF-8")
                + "&opted_in=" + java.net.URLEncoder.encode(optedIn == null ? "0" : optedIn, "UTF-8")
                + "&user=" + java.net.URLEncoder.encode(identifier, "UTF-8");
        ex.getResponseHeaders().set("Location", location);
        Http.sendHtml(ex, 302, "<html><body><a href=\"" + Http.escape(location) + "\">continue</a></body></html>");
    }

    private static String field(Map<String, String> f, String userField, String plainField) {
        String v = f.get("data[User][" + userField + "]");
        return v != null ? v : f.get(plainField);
    }

    void ascentPage(HttpExchange ex, Map<String, String> p) throws IOException {
        JsonObject station = station(p.get("station"));
        if (station == null) {
            Http.sendHtml(ex, 404, "<html><body><h1>Unknown station</h1></body></html>");
            return;
        }
        String title = "";
        for (JsonElement e : data.getAsJsonArray("campaign_promotions")) {
            JsonObject c = e.getAsJsonObject();
            if (Json.str(c, "station_id").equals(p.get("station"))) {
                for (JsonElement r : data.getAsJsonArray("regional_promotions")) {
                    if (Json.str(r.getAsJsonObject(), "id").equals(Json.str(c, "promo_id"))) {
                        title = Json.str(r.getAsJsonObject(), "title");
                    }
                }
            }
        }
        boolean opted = "1".equals(p.get("opted_in"));
        Http.sendHtml(ex, 200, "<html><head><title>" + Http.escape(title) + "</title></head><body><h1>" + Http.escape(title) + "</h1>"
                + "<p id=\"station\">" + Http.escape(Json.str(station, "name")) + ", " + Http.escape(Json.str(station, "address")) + ", "
                + Http.escape(Json.str(station, "city")) + "</p><p id=\"optin\">" + (opted ? "You are opted in." : "You are not opted in yet.")
                + "</p></body></html>");
    }
}
