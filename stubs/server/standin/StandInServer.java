// Stand-in for every outside server the app talks to (station finder web API, widget stations URL,
// promotions API and Ascent form, Google Places/geocoder, web pages and assets, the card plug-in's
// server and the SDK's own requests). One JDK HttpServer on 127.0.0.1 serves them all by path;
// answers are computed from the data files under /standin/ on the class path and from the request.
// The same routes are also served over https on a port of their own, with the certificate for
// 127.0.0.1 in /standin/standin-tls.p12 (see the README).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** One request as the server received it. */
    public static final class Recorded {
        public final String method;
        public final String path;
        /** Raw (still URL-encoded) query string, "" when none. */
        public final String query;
        public final String body;
        public final Map<String, List<String>> headers;
        /** request_type of a POST /mobile body, null for other routes. */
        public final String requestType;

        Recorded(String method, String path, String query, String body, Map<String, List<String>> headers, String requestType) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
            this.requestType = requestType;
        }

        /** Decoded query parameter, or null. */
        public String param(String name) {
            return Http.parseQuery(query).get(name);
        }

        /** Decoded form field of a urlencoded POST body, or null. */
        public String formField(String name) {
            return Http.parseQuery(body).get(name);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** The keystore holding the stand-in's certificate and key, and its password. */
    public static final String TLS_KEYSTORE = "/standin/standin-tls.p12";
    public static final String TLS_PASSWORD = "standin";

    private final HttpServer server;
    private final HttpsServer httpsServer;
    private final List<Recorded> log = Collections.synchronizedList(new ArrayList<Recorded>());
    private final StationRoutes stations;
    private final PlacesRoutes places;
    private final PromotionRoutes promotions;
    private final PageRoutes pages;
    private final CardRoutes card;
    private final SdkRoutes sdk;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Data data = new Data();
        stations = new StationRoutes(data, this);
        places = new PlacesRoutes(data);
        promotions = new PromotionRoutes(data, this);
        pages = new PageRoutes();
        card = new CardRoutes(data, this);
        sdk = new SdkRoutes(data, this);
        HttpHandler handler = ex -> {
            try {
                handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    Http.send(ex, 500, "text/plain; charset=utf-8", ("server error: " + t).getBytes(Http.UTF8));
                } catch (IOException ignored) {
                }
            } finally {
                ex.close();
            }
        };
        Executor executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        server.createContext("/", handler);
        server.setExecutor(executor);
        httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        httpsServer.createContext("/", handler);
        httpsServer.setExecutor(executor);
    }

    private static SSLContext tlsContext() throws IOException {
        try (java.io.InputStream in = StandInServer.class.getResourceAsStream(TLS_KEYSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, TLS_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, TLS_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("stand-in TLS keystore " + TLS_KEYSTORE, e);
        }
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.server.start();
            s.httpsServer.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The same routes over https (the certificate names 127.0.0.1). */
    public String httpsBaseUrl() {
        return "https://127.0.0.1:" + httpsServer.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        httpsServer.stop(0);
    }

    /** Every request received so far, oldest first. */
    public List<Recorded> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Requests whose path contains the given text (e.g. "NearMe", "/mobile"). */
    public List<Recorded> requests(String pathPart) {
        List<Recorded> out = new ArrayList<>();
        for (Recorded r : requests()) {
            if (r.path.contains(pathPart)) {
                out.add(r);
            }
        }
        return out;
    }

    /** POST /mobile requests of one request_type. */
    public List<Recorded> mobileRequests(String requestType) {
        List<Recorded> out = new ArrayList<>();
        for (Recorded r : requests()) {
            if (requestType.equals(r.requestType)) {
                out.add(r);
            }
        }
        return out;
    }

    public void clearRequests() {
        log.clear();
    }

    /** The card plug-in's server state (OTP codes sent, users), for tests. */
    public CardRoutes card() {
        return card;
    }

    /** The SDK routes' state (registrations, events received), for tests. */
    public SdkRoutes sdk() {
        return sdk;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        String query = rawQuery == null ? "" : rawQuery;
        byte[] body = Http.readAll(ex.getRequestBody());
        String bodyText = new String(body, Http.UTF8);
        String requestType = null;
        if ("POST".equals(method) && "/mobile".equals(path)) {
            requestType = CardRoutes.requestTypeOf(bodyText);
        }
        log.add(new Recorded(method, path, query, bodyText, new java.util.LinkedHashMap<>(ex.getRequestHeaders()), requestType));
        Map<String, String> params = Http.parseQuery(query);

        if (path.endsWith("/ws_getChevronTexacoNearMe_r2.aspx") || path.endsWith("/ws_getStationsNearMe.aspx")) {
            stations.nearMe(ex, params);
        } else if (path.startsWith("/maps/api/place/autocomplete/json")) {
            places.autocomplete(ex, params);
        } else if (path.startsWith("/maps/api/place/details/json")) {
            places.details(ex, params);
        } else if (path.startsWith("/maps/api/geocode/json")) {
            places.geocode(ex, params);
        } else if (path.endsWith("/ws_getChevronTexacoPromotions_r2.aspx")) {
            promotions.promotions(ex, params);
        } else if (path.equals("/ascent/form")) {
            promotions.ascentForm(ex, method, bodyText);
        } else if (path.equals("/ascent/page")) {
            promotions.ascentPage(ex, params);
        } else if (path.equals("/mobile") && "POST".equals(method)) {
            mobile(ex, body, bodyText);
        } else if (path.startsWith("/mobile/") && "GET".equals(method)) {
            mobileGet(ex, path, query, params);
        } else if (path.startsWith("/assets/") && path.endsWith("/contact_us")) {
            Http.sendJsonArray(ex, 200, card.handle("", new com.google.gson.JsonObject(), new com.google.gson.JsonObject()));
        } else {
            pages.page(ex, method, path, params, bodyText);
        }
    }

    private void mobile(HttpExchange ex, byte[] body, String bodyText) throws IOException {
        String signature = ex.getRequestHeaders().getFirst("X-GPS-Signature");
        if (signature != null && !signature.isEmpty() && !signature.equals(card.sign(body))) {
            Http.sendJsonArray(ex, 401, CardRoutes.error("signature_mismatch", "The request signature does not match."));
            return;
        }
        com.google.gson.JsonArray arr;
        try {
            arr = com.google.gson.JsonParser.parseString(bodyText).getAsJsonArray();
        } catch (RuntimeException e) {
            Http.sendJsonArray(ex, 400, CardRoutes.error("bad_request", "The body must be a JSON array [info, request]."));
            return;
        }
        com.google.gson.JsonObject info = arr.size() > 0 && arr.get(0).isJsonObject() ? arr.get(0).getAsJsonObject() : new com.google.gson.JsonObject();
        com.google.gson.JsonObject packet = arr.size() > 1 && arr.get(1).isJsonObject() ? arr.get(1).getAsJsonObject() : new com.google.gson.JsonObject();
        String type = Json.str(packet, "request_type");
        com.google.gson.JsonObject answer = sdk.handles(type) ? sdk.handle(type, info, packet) : card.handle(type, info, packet);
        Http.sendJsonArray(ex, 200, answer);
    }

    /** GET /mobile/{clientId}/{platformId}/{releaseId}/{requestType}?device_id&dev_name&dev_key */
    private void mobileGet(HttpExchange ex, String path, String rawQuery, Map<String, String> params) throws IOException {
        String signature = ex.getRequestHeaders().getFirst("X-GPS-Signature");
        String unencoded = path + (rawQuery.isEmpty() ? "" : "?" + Http.decode(rawQuery));
        if (signature != null && !signature.isEmpty() && !signature.equals(card.sign(unencoded.getBytes(Http.UTF8)))) {
            Http.sendJsonArray(ex, 401, CardRoutes.error("signature_mismatch", "The request signature does not match."));
            return;
        }
        String[] parts = path.split("/");
        String type = parts[parts.length - 1];
        com.google.gson.JsonObject info = new com.google.gson.JsonObject();
        com.google.gson.JsonObject packet = new com.google.gson.JsonObject();
        for (Map.Entry<String, String> e : params.entrySet()) {
            info.addProperty(e.getKey(), e.getValue());
        }
        packet.addProperty("request_type", type);
        com.google.gson.JsonObject answer = sdk.handles(type) ? sdk.handle(type, info, packet) : card.handle(type, info, packet);
        Http.sendJsonArray(ex, 200, answer);
    }

    public static void main(String[] a) throws InterruptedException {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8765;
        StandInServer s = start(port);
        System.out.println("stand-in server on " + s.baseUrl());
        Thread.currentThread().join();
    }
}
