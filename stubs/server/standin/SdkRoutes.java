// Stand-in for the SDK's own server requests (POST /mobile): fetch_beacons, update_device_health,
// gcm_registration, fetch_geofences (one fence per station of stations.json near the info packet's
// location), tracking_events and legacy_tracking_event. Beacon data comes from sdk.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SdkRoutes {
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList(
            "fetch_beacons", "update_device_health", "gcm_registration", "fetch_geofences", "tracking_events", "legacy_tracking_event"));

    private final JsonObject data;
    private final Data all;
    private final StandInServer server;
    private final long beaconsUpdated = System.currentTimeMillis() / 1000;
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> health = new ConcurrentHashMap<>();
    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<JsonObject> legacyEvents = Collections.synchronizedList(new ArrayList<JsonObject>());

    SdkRoutes(Data data, StandInServer server) {
        this.data = data.sdk;
        this.all = data;
        this.server = server;
    }

    // ------------------------------------------------------------------ API for tests

    /** GCM registration ids by device id (unregistered devices are removed). */
    public Map<String, String> registrations() {
        return Collections.unmodifiableMap(registrations);
    }

    /** Last health report per beacon device id. */
    public Map<String, JsonObject> deviceHealth() {
        return Collections.unmodifiableMap(health);
    }

    /** Events received with tracking_events (SDK metrics and the plug-in's analytics). */
    public List<JsonObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public List<JsonObject> legacyEvents() {
        synchronized (legacyEvents) {
            return new ArrayList<>(legacyEvents);
        }
    }

    // ------------------------------------------------------------------ requests

    boolean handles(String type) {
        return TYPES.contains(type);
    }

    synchronized JsonObject handle(String type, JsonObject info, JsonObject p) {
        switch (type) {
            case "fetch_beacons":
                return beacons(p);
            case "update_device_health":
                return health(p);
            case "gcm_registration":
                return gcm(info, p);
            case "fetch_geofences":
                return geofences(info, p);
            case "tracking_events":
                return tracking(p);
            default:
                return legacy(p);
        }
    }

    /** First present element among the names. */
    private static String first(JsonObject p, String... names) {
        for (String n : names) {
            if (p.has(n) && !p.get(n).isJsonNull()) {
                return Json.str(p, n);
            }
        }
        return null;
    }

    private JsonObject beacons(JsonObject p) {
        JsonObject b = JsonParser.parseString(Json.obj(data, "beacons").toString().replace("{base}", server.baseUrl())).getAsJsonObject();
        String since = first(p, "lastUpdated", "last_updated");
        Double parsed = Geo.parse(since);
        long clientUpdated = parsed == null ? -1 : parsed.longValue();
        JsonObject o = new JsonObject();
        o.addProperty("uuid", Json.str(b, "uuid"));
        o.addProperty("uuid2", Json.str(b, "uuid2"));
        o.addProperty("Enabled", b.get("Enabled").getAsInt());
        o.addProperty("lastUpdated", beaconsUpdated);
        o.addProperty("update", clientUpdated < beaconsUpdated ? 1 : 0);
        o.addProperty("refreshInterval", b.get("refreshInterval").getAsInt());
        JsonObject d = new JsonObject();
        d.add("campaigns", b.get("campaigns"));
        d.add("devices", b.get("devices"));
        d.add("optInData", b.get("optInData"));
        o.add("data", d);
        return o;
    }

    private JsonObject health(JsonObject p) {
        String device = first(p, "device_id");
        JsonObject o = new JsonObject();
        boolean known = false;
        for (JsonElement e : Json.obj(data, "beacons").getAsJsonArray("devices")) {
            if (Json.str(e.getAsJsonObject(), "DeviceID").equals(device)) {
                known = true;
            }
        }
        if (!known) {
            o.addProperty("success", 0);
            o.addProperty("error", "unknown device " + device);
            return o;
        }
        JsonObject h = new JsonObject();
        h.addProperty("health_status", first(p, "health_status"));
        h.addProperty("last_updated", first(p, "last_updated"));
        health.put(device, h);
        for (JsonElement e : Json.obj(data, "beacons").getAsJsonArray("devices")) {
            if (Json.str(e.getAsJsonObject(), "DeviceID").equals(device)) {
                Double reported = Geo.parse(Json.str(h, "last_updated"));
                e.getAsJsonObject().addProperty("LastReported", reported == null ? System.currentTimeMillis() / 1000 : reported.longValue());
            }
        }
        o.addProperty("success", 1);
        return o;
    }

    private JsonObject gcm(JsonObject info, JsonObject p) {
        String device = Json.has(info, "device_id") ? Json.str(info, "device_id") : "anonymous";
        String regId = first(p, "registration_id");
        JsonObject o = new JsonObject();
        if (regId == null) {
            o.addProperty("success", false);
            o.addProperty("error", "missing registration id");
            return o;
        }
        if (regId.isEmpty()) {
            registrations.remove(device);
        } else {
            registrations.put(device, regId);
        }
        o.addProperty("success", true);
        o.addProperty("registered", !regId.isEmpty());
        return o;
    }

    private JsonObject geofences(JsonObject info, JsonObject p) {
        String lat = first(info, "latitude");
        String lng = first(info, "longitude");
        Double la = Geo.parse(lat);
        Double ln = Geo.parse(lng);
        JsonObject o = new JsonObject();
        JsonArray fences = new JsonArray();
        if (la == null || ln == null) {
            o.addProperty("success", false);
            o.addProperty("error", "location required");
            o.add("geofences", fences);
            return o;
        }
        double maxMiles = data.get("geofence_radius_miles").getAsDouble();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : StationRoutes.all(all)) {
            double d = Geo.miles(la, ln, Double.parseDouble(Json.str(s, "lat")), Double.parseDouble(Json.str(s, "lng")));
            if (d <= maxMiles) {
                JsonObject f = new JsonObject();
                f.addProperty("DestinationID", Long.parseLong(Json.str(s, "id")));
                f.addProperty("MessageID", 0);
                f.addProperty("Distance", Double.parseDouble(Geo.oneDecimal(d)));
                f.addProperty("FenceID", Long.parseLong(Json.str(s, "id")));
                f.addProperty("FenceRadius", data.get("geofence_radius_meters").getAsInt());
                f.addProperty("Latitude", Json.str(s, "lat"));
                f.addProperty("Longitude", Json.str(s, "lng"));
                f.addProperty("Name", Json.str(s, "name"));
                f.addProperty("Type", "station");
                found.add(f);
            }
        }
        Collections.sort(found, (a, b) -> Double.compare(a.get("Distance").getAsDouble(), b.get("Distance").getAsDouble()));
        for (int i = 0; i < found.size() && i < data.get("max_geofences").getAsInt(); i++) {
            fences.add(found.get(i));
        }
        o.addProperty("success", true);
        o.add("geofences", fences);
        return o;
    }

    private JsonObject tracking(JsonObject p) {
        JsonArray list = Json.arr(p, "events");
        int n = 0;
        for (JsonElement e : list) {
            if (e.isJsonObject()) {
                events.add(e.getAsJsonObject());
                n++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", n > 0);
        o.addProperty("received", n);
        if (n == 0) {
            o.addProperty("error", "no events");
        }
        return o;
    }

    private JsonObject legacy(JsonObject p) {
        JsonObject o = new JsonObject();
        String eventType = first(p, "eventType");
        if (eventType == null || eventType.isEmpty()) {
            o.addProperty("error", "eventType is required");
            return o;
        }
        JsonObject e = new JsonObject();
        for (String k : new String[]{"eventType", "objectType", "objectId", "actorId"}) {
            if (first(p, k) != null) {
                e.addProperty(k, first(p, k));
            }
        }
        legacyEvents.add(e);
        o.addProperty("success", true);
        return o;
    }
}
