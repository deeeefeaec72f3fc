// Stand-in for the card plug-in's server (POST /mobile, body [info, {"request_type": ..., ...}]):
// a sign-in service over the users of card.json (accounts, transactions, payments, bank accounts,
// rewards, offers and perk codes, digital card, alerts) whose state changes with the requests.
// Sessions are tokens handed out in "fs_auth"; encrypted fields are decrypted with the client key.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class CardRoutes {

    static final class Session {
        final String token;
        JsonObject user;
        /** anonymous, challenge, password, otp, authenticated (credentials ok), logged_in (account chosen) */
        String stage = "anonymous";
        JsonObject account;
        JsonObject pendingCvvAccount;
        String otp;
        int otpRequests;
        int otpFailures;
        boolean cardOtpVerified;
        long lastSeen = System.currentTimeMillis();

        Session(String token) {
            this.token = token;
        }
    }

    private final JsonObject data;
    private final StandInServer server;
    private final CardCrypto crypto = new CardCrypto(CardCrypto.configuredClientKey());
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String[]> snapshots = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> applications = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final AtomicLong numbers = new AtomicLong(770000);
    private final SecureRandom random = new SecureRandom();
    private volatile String backendType;
    private volatile String lastOtp;
    private volatile boolean snapshotPrompt;
    private final java.util.Set<String> failing = ConcurrentHashMap.newKeySet();

    CardRoutes(Data data, StandInServer server) {
        this.data = data.card;
        this.server = server;
        this.backendType = System.getProperty("standin.backendType", Json.str(this.data, "default_backend"));
    }

    // ------------------------------------------------------------------ API for tests

    /** backend_type answered by fetch_config: "retail_card" (default), "retail_card_gen5" or "payment_solutions". */
    public void setBackendType(String type) {
        backendType = type;
    }

    public String backendType() {
        return backendType;
    }

    /** The last one-time code the server "sent" (login, digital card or apply OTP). */
    public String lastOtp() {
        return lastOtp;
    }

    /** The client key the server signs and decrypts with. */
    public String clientKey() {
        return crypto.clientKey;
    }

    /** Encrypts as the app's SdkEncrypter does (for tests that build requests themselves). */
    public String encrypt(String plain) {
        return crypto.encrypt(plain);
    }

    /** Base64 HMAC-SHA256 of the bytes with the client key (the X-GPS-Signature value). */
    public String sign(byte[] body) {
        return crypto.sign(body);
    }

    /** A copy of a user's current state (accounts, payments, bank accounts, alerts, card state...). */
    public JsonObject user(String userId) {
        JsonObject u = findUser(userId);
        return u == null ? null : u.deepCopy();
    }

    /** push registration ids received with device_profile_save, by profile id (or "anonymous"). */
    public Map<String, String> pushTokens() {
        return Collections.unmodifiableMap(pushTokens);
    }

    /** Puts a user's digital card back to not activated (no PIN, no locator, no failures). */
    public synchronized void resetCard(String userId) {
        JsonObject cs = Json.obj(findUser(userId), "card_state");
        cs.addProperty("activated", false);
        cs.addProperty("pin", "");
        cs.addProperty("locator", "");
        cs.addProperty("pin_failures", 0);
    }

    /** The next request of this type answers as if its service were down (success false, errors). */
    public void failNext(String requestType) {
        failing.add(requestType);
    }

    /** Forgets a user's snapshot opt-in and snapshot tokens, as before add_snapshot. */
    public synchronized void clearSnapshot(String userId) {
        JsonObject u = findUser(userId);
        u.remove("snapshot_optin");
        for (JsonElement e : Json.arr(u, "accounts")) {
            e.getAsJsonObject().remove("snapshot_token");
        }
        snapshots.values().removeIf(owner -> owner[0].equals(Json.str(u, "user_id")));
    }

    /** Forgets every session, as if they had timed out (the next signed-in request gets session_timeout). */
    public void expireSessions() {
        sessions.clear();
    }

    /** When on, a login that chooses the account asks users who may keep a snapshot to opt in (error_status "snapshot_opt_in"). */
    public void setSnapshotPrompt(boolean on) {
        snapshotPrompt = on;
    }

    /** Puts the users back as card.json has them (device registrations, CVV checks, opt-ins...), and its config. */
    public synchronized void resetUsers() {
        data.add("users", Data.load("card.json").getAsJsonArray("users"));
        data.add("config", Data.load("card.json").getAsJsonObject("config"));
    }

    /** Changes a flag of the config fetch_config answers (e.g. "pl_enabled"), until resetUsers. */
    public synchronized void setConfig(String key, boolean value) {
        Json.obj(data, "config").addProperty(key, value);
    }

    /** Number of sessions that are signed in with an account chosen. */
    public int loggedInSessions() {
        int n = 0;
        for (Session s : sessions.values()) {
            if ("logged_in".equals(s.stage)) {
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ dispatch

    static String requestTypeOf(String body) {
        try {
            JsonArray arr = JsonParser.parseString(body).getAsJsonArray();
            return arr.size() > 1 && arr.get(1).isJsonObject() ? Json.str(arr.get(1).getAsJsonObject(), "request_type") : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JsonObject error(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        if (status != null) {
            o.addProperty("error_status", status);
        }
        o.addProperty("errors", message);
        o.addProperty("user_message", message);
        return o;
    }

    /** The CVV detour: its message is read as the first entry of an "errors" array. */
    private static JsonObject cvvDetour(String message) {
        JsonObject o = error("detour_multiacct_cvv_check", message);
        JsonArray errors = new JsonArray();
        errors.add(message);
        o.add("errors", errors);
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    JsonArray contactUs() {
        return data.getAsJsonArray("contact_us").deepCopy();
    }

    synchronized JsonObject handle(String type, JsonObject info, JsonObject p) {
        if (failing.remove(type)) {
            return error("service_unavailable", "This service is unavailable right now. Please try again later.");
        }
        switch (type) {
            case "":
                JsonObject c = ok();
                c.add("contact_us", contactUs());
                return c;
            case "fetch_config":
                return withBase(Json.obj(data, "config").toString().replace("{backend}", backendType));
            case "banners":
                return banners();
            case "search":
                return search(info, p);
            case "fetch_perk_code":
                return perkCode(p);
            case "device_session":
                return deviceSession(p);
            case "stayin_alive":
                return stayinAlive(p);
            case "logout":
                return logout(p);
            case "login":
                return login(info, p);
            case "login_persistent":
                return loginPersistent(p);
            case "login_otp_request":
                return otpRequest(session(p), p, "otp");
            case "login_otp_submit":
                return loginOtpSubmit(p);
            case "login_detour":
                return loginDetour(p);
            case "multiacct_select":
                return multiacctSelect(p, false);
            case "multiacct_cvv_check":
                return multiacctSelect(p, true);
            case "add_snapshot":
                return addSnapshot(p);
            case "fetch_snapshot":
                return fetchSnapshot(p);
            case "account_fetch":
            case "transaction_history":
            case "payment_history":
            case "user_payment":
            case "edit_payment":
            case "get_bank_accounts":
            case "delete_payment":
            case "add_bank_account":
            case "get_rewards":
            case "get_alerts":
            case "set_alerts":
            case "mopay_activation_initiate":
            case "mopay_reset_initiate":
            case "mopay_otp_request":
            case "mopay_otp_submit":
            case "mopay_pin_create":
                return signedIn(type, p);
            case "mopay_card_view":
                return cardView(p);
            case "apply":
                return apply(info, p);
            case "apply_otp_request":
                return applyOtpRequest(info, p);
            case "apply_otp_submit":
                return applyOtpSubmit(info, p);
            case "device_profile_save":
                return deviceProfileSave(info, p);
            default:
                return error("unknown_request", "Unknown request_type \"" + type + "\".");
        }
    }

    private JsonObject withBase(String json) {
        return JsonParser.parseString(json.replace("{base}", server.baseUrl())).getAsJsonObject();
    }

    // ------------------------------------------------------------------ sessions

    private Session session(JsonObject p) {
        JsonObject fsAuth = Json.obj(p, "fs_auth");
        String token = Json.str(fsAuth, "token");
        Session s = token.isEmpty() ? null : sessions.get(token);
        if (s == null) {
            return null;
        }
        long idleLimit = (long) (Json.dbl(Json.obj(data, "config"), "session_timeout", 15) * 60000);
        if (System.currentTimeMillis() - s.lastSeen > idleLimit) {
            sessions.remove(token);
            return null;
        }
        s.lastSeen = System.currentTimeMillis();
        return s;
    }

    private Session newSession() {
        Session s = new Session(UUID.randomUUID().toString());
        sessions.put(s.token, s);
        return s;
    }

    private static JsonObject fsAuth(Session s) {
        JsonObject a = new JsonObject();
        a.addProperty("token", s.token);
        a.addProperty("issued", System.currentTimeMillis() / 1000);
        return a;
    }

    private JsonObject deviceSession(JsonObject p) {
        Session s = session(p);
        if (s == null) {
            s = newSession();
        }
        JsonObject o = ok();
        o.add("fs_auth", fsAuth(s));
        o.addProperty("logged_in", "logged_in".equals(s.stage));
        return o;
    }

    private JsonObject stayinAlive(JsonObject p) {
        Session s = session(p);
        if (s == null || !"logged_in".equals(s.stage)) {
            return error("session_timeout", "Your session has expired. Please log in again.");
        }
        return ok();
    }

    private JsonObject logout(JsonObject p) {
        Session s = session(p);
        if (s != null) {
            sessions.remove(s.token);
        }
        JsonObject o = ok();
        o.addProperty("logged_out", s != null && s.user != null);
        return o;
    }

    private JsonObject findUser(String id) {
        if (id == null) {
            return null;
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (Json.str(e.getAsJsonObject(), "user_id").equalsIgnoreCase(id.trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findUserByProfile(String profileId) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (Json.str(e.getAsJsonObject(), "profile_id").equals(profileId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ config, banners, offers

    private JsonObject banners() {
        JsonObject o = ok();
        JsonObject b = withBase("{\"banners\":" + data.get("banners") + ",\"image_recs\":" + data.get("image_recs") + "}");
        o.add("banners", b.get("banners"));
        o.add("image_recs", b.get("image_recs"));
        return o;
    }

    private JsonObject search(JsonObject info, JsonObject p) {
        if (!Json.str(p, "query").endsWith("_perk")) {
            return error(null, "Unknown query.");
        }
        double lat = Json.dbl(info, "latitude", 0);
        double lng = Json.dbl(info, "longitude", 0);
        boolean located = lat != 0 || lng != 0;
        double maxDist = Json.dbl(p, "max_dist", 99999);
        int maxResults = (int) Json.dbl(p, "max_results", 100);
        int perPage = (int) Json.dbl(p, "items_per_page", 100);
        int offset = (int) Json.dbl(p, "offset", 0);
        JsonArray stores = data.getAsJsonArray("stores");
        JsonArray products = new JsonArray();
        java.util.Set<Long> usedStores = new java.util.LinkedHashSet<>();
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject prod = withBase(e.toString());
            JsonArray pis = new JsonArray();
            for (JsonElement pe : prod.getAsJsonArray("pis")) {
                JsonObject pi = pe.getAsJsonObject();
                JsonObject store = store(stores, pi.get("store_id").getAsLong());
                boolean online = store != null && "online".equals(Json.str(store, "store_zipcode"));
                double dist = 0;
                if (located && store != null && !online) {
                    dist = Geo.miles(lat, lng, store.get("store_latitude").getAsDouble(), store.get("store_longitude").getAsDouble());
                }
                if (dist <= maxDist) {
                    pi.addProperty("dist", Math.round(dist * 100)); // hundredths of a mile, as the app reads it
                    pis.add(pi);
                }
            }
            if (pis.size() > 0) {
                prod.add("pis", pis);
                all.add(prod);
            }
        }
        for (int i = offset; i < all.size() && products.size() < Math.min(maxResults, perPage); i++) {
            products.add(all.get(i));
            for (JsonElement pe : all.get(i).getAsJsonArray("pis")) {
                usedStores.add(pe.getAsJsonObject().get("store_id").getAsLong());
            }
        }
        JsonArray outStores = new JsonArray();
        for (Long id : usedStores) {
            outStores.add(store(stores, id).deepCopy());
        }
        JsonObject o = ok();
        o.addProperty("total_results", all.size());
        o.add("products", products);
        o.add("stores", outStores);
        return o;
    }

    private static JsonObject store(JsonArray stores, long id) {
        for (JsonElement e : stores) {
            if (e.getAsJsonObject().get("store_id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject perkCode(JsonObject p) {
        String key = Json.str(p, "grpid") + ":" + Json.str(p, "piid");
        JsonObject codes = Json.obj(data, "perk_codes");
        if (!Json.has(codes, key)) {
            return error(null, "This offer is no longer available.");
        }
        JsonObject o = ok();
        o.addProperty("code", Json.str(codes, key));
        return o;
    }

    // ------------------------------------------------------------------ login

    private JsonObject login(JsonObject info, JsonObject p) {
        int step = (int) Json.dbl(p, "step", 0);
        Session s = session(p);
        if (step == 0) {
            String userId = crypto.decrypt(Json.str(p, "user"));
            JsonObject user = findUser(userId);
            if (user == null) {
                return error("invalid_user", "The User ID you entered is not recognized.");
            }
            if (s == null || (s.user != null && s.user != user)) {
                s = newSession();
            }
            s.user = user;
            s.account = null;
            if (p.has("password") && !p.get("password").isJsonNull()) {
                if (!Json.str(user, "password").equals(crypto.decrypt(Json.str(p, "password")))) {
                    s.stage = "anonymous";
                    s.user = null;
                    return error("invalid_credentials", "The User ID or password you entered is incorrect.");
                }
                return credentialsOk(s);
            }
            JsonObject o = ok();
            o.add("fs_auth", fsAuth(s));
            profile(o, user);
            JsonObject first = firstAccount(user);
            o.addProperty("accountID", Json.str(first, "accountID"));
            JsonObject q = Json.obj(user, "question");
            if (q != null) {
                s.stage = "challenge";
                o.addProperty("questionID", Json.str(q, "id"));
                o.addProperty("security_question", Json.str(q, "text"));
            } else {
                s.stage = "password";
                o.addProperty("image_data", Json.str(user, "image_data"));
            }
            return o;
        }
        if (s == null || s.user == null) {
            return error("session_timeout", "Your session has expired. Please start again.");
        }
        if (step == 1) {
            JsonObject q = Json.obj(s.user, "question");
            if (!"challenge".equals(s.stage) || q == null) {
                return error(null, "No security question is pending.");
            }
            if (!Json.str(q, "id").equals(Json.str(p, "questionID"))
                    || !Json.str(q, "answer").equalsIgnoreCase(Json.str(p, "answer").trim())) {
                JsonObject o = error("invalid_answer", "That answer does not match our records.");
                o.addProperty("questionID", Json.str(q, "id"));
                o.addProperty("security_question", Json.str(q, "text"));
                return o;
            }
            s.stage = "password";
            JsonObject o = ok();
            profile(o, s.user);
            o.addProperty("image_data", Json.str(s.user, "image_data"));
            o.addProperty("image_label", Json.str(s.user, "image_label"));
            return o;
        }
        if (step == 2) {
            if (!"password".equals(s.stage)) {
                return error(null, "Answer the security question first.");
            }
            if (!Json.str(s.user, "password").equals(crypto.decrypt(Json.str(p, "password")))) {
                return error("invalid_credentials", "The password you entered is incorrect.");
            }
            return credentialsOk(s);
        }
        return error(null, "Unknown login step " + step + ".");
    }

    /** Credentials checked: OTP first for an unregistered device of a user that needs it, else the accounts. */
    private JsonObject credentialsOk(Session s) {
        if (Json.bool(s.user, "otp_required") && !Json.bool(s.user, "registered")) {
            s.stage = "otp";
            s.otp = null;
            s.otpRequests = 0;
            s.otpFailures = 0;
            JsonObject o = ok();
            o.add("fs_auth", fsAuth(s));
            o.addProperty("next_step", "otp_request");
            o.add("phone_options", options(Json.arr(s.user, "phones")));
            o.add("delivery_methods", options(Json.arr(s.user, "delivery_methods")));
            return o;
        }
        if (!Json.bool(s.user, "otp_required")) {
            s.user.addProperty("registered", true);
        }
        return accountsResult(s);
    }

    /** Signed in: the profile and the accounts to choose from. */
    private JsonObject accountsResult(Session s) {
        s.stage = "authenticated";
        JsonObject o = ok();
        o.add("fs_auth", fsAuth(s));
        profile(o, s.user);
        o.addProperty("image_data", Json.str(s.user, "image_data"));
        o.addProperty("snapshot_available", Json.bool(s.user, "snapshot_available") && !Json.has(s.user, "snapshot_optin"));
        JsonObject pm = new JsonObject();
        pm.addProperty("profile", Json.str(s.user, "profile_id"));
        pm.addProperty("device", "registered");
        o.add("pmdata", pm);
        JsonArray cards = new JsonArray();
        for (JsonElement e : Json.arr(s.user, "accounts")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            c.addProperty("selected_clientId", Json.str(a, "selected_clientId"));
            c.addProperty("selected_accountType", Json.str(a, "selected_accountType"));
            c.addProperty("accountID", Json.str(a, "accountID"));
            c.addProperty("balance", money(Json.str(Json.obj(a, "account_amounts"), "current_balance")));
            c.addProperty("selected_account", Json.str(a, "selected_account"));
            c.addProperty("card_name", Json.str(a, "card_name"));
            c.addProperty("card_thumbnail", Json.str(a, "card_thumbnail"));
            c.addProperty("account_ending", Json.str(a, "account_ending"));
            c.addProperty("card_art_label", Json.str(a, "card_art_label"));
            c.add("account_amounts", Json.obj(a, "account_amounts").deepCopy());
            cards.add(c);
        }
        o.add("available_cards", cards);
        return o;
    }

    private static void profile(JsonObject o, JsonObject user) {
        o.addProperty("gps_syf_profileid", Json.str(user, "profile_id"));
        JsonArray type = new JsonArray();
        type.add(Json.str(user, "accountType"));
        o.add("accountType", type);
        o.addProperty("card_type", Json.str(user, "card_type"));
        o.addProperty("card_art_label", Json.str(firstAccount(user), "card_art_label"));
    }

    private static JsonObject firstAccount(JsonObject user) {
        JsonArray a = Json.arr(user, "accounts");
        return a.size() > 0 ? a.get(0).getAsJsonObject() : new JsonObject();
    }

    private static JsonArray options(JsonArray list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", Json.str(e.getAsJsonObject(), "id"));
            o.addProperty("label", Json.str(e.getAsJsonObject(), "label"));
            out.add(o);
        }
        return out;
    }

    private static boolean hasOption(JsonArray list, String id) {
        for (JsonElement e : list) {
            if (Json.str(e.getAsJsonObject(), "id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    private String newOtp() {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        lastOtp = code;
        return code;
    }

    private JsonObject otpRequest(Session s, JsonObject p, String stage) {
        if (s == null || s.user == null || (stage != null && !stage.equals(s.stage))) {
            return error("session_timeout", "Your session has expired. Please log in again.");
        }
        if (!hasOption(Json.arr(s.user, "delivery_methods"), Json.str(p, "delivery_method_id"))
                || !hasOption(Json.arr(s.user, "phones"), Json.str(p, "phone_id"))) {
            return error(null, "Choose a phone number and a delivery method.");
        }
        if (++s.otpRequests > 3) {
            return error("otp_max_request_attempts_reached", "You have requested too many codes.");
        }
        s.otp = newOtp();
        s.otpFailures = 0;
        JsonObject o = ok();
        o.addProperty("delivery_method_id", Json.str(p, "delivery_method_id"));
        o.addProperty("phone_id", Json.str(p, "phone_id"));
        return o;
    }

    /** Checks the code of session s; null when it matches, else the error to answer. */
    private JsonObject checkOtp(Session s, String otp, String maxStatus) {
        if (s.otp == null) {
            return error(null, "Request a code first.");
        }
        if (!s.otp.equals(otp == null ? "" : otp.trim())) {
            if (++s.otpFailures >= 3) {
                s.otp = null;
                return error(maxStatus, "Too many incorrect codes. Request a new code.");
            }
            return error("invalid_otp", "The code you entered is incorrect.");
        }
        s.otp = null;
        return null;
    }

    private JsonObject loginOtpSubmit(JsonObject p) {
        Session s = session(p);
        if (s == null || s.user == null || !"otp".equals(s.stage)) {
            return error("session_timeout", "Your session has expired. Please log in again.");
        }
        JsonObject err = checkOtp(s, Json.str(p, "otp"), "otp_max_submit_attempts_reached");
        if (err != null) {
            return err;
        }
        if (Json.bool(p, "register_device")) {
            s.user.addProperty("registered", true);
        }
        return accountsResult(s);
    }

    private JsonObject loginPersistent(JsonObject p) {
        JsonObject user = findUser(crypto.decrypt(Json.str(p, "user")));
        if (user == null || !Json.bool(user, "registered")) {
            return error("persistent_login_unavailable", "Please log in with your User ID and password.");
        }
        Session s = newSession();
        s.user = user;
        return credentialsOk(s);
    }

    private JsonObject loginDetour(JsonObject p) {
        Session s = session(p);
        if (s == null || s.user == null || !("authenticated".equals(s.stage) || "logged_in".equals(s.stage))) {
            return error("session_timeout", "Your session has expired. Please log in again.");
        }
        if (!"snapshot_optin".equals(Json.str(p, "action"))) {
            return error(null, "Unknown action.");
        }
        String status = Json.str(p, "optin_status");
        if (!"yes".equals(status) && !"later".equals(status) && !"no".equals(status)) {
            return error(null, "Unknown opt-in status.");
        }
        if (!"later".equals(status)) {
            s.user.addProperty("snapshot_optin", status);
        }
        if ("no".equals(status)) {
            snapshots.values().removeIf(owner -> owner[0].equals(Json.str(s.user, "user_id")));
        }
        JsonObject o = ok();
        o.addProperty("snapshot_optin", status);
        profile(o, s.user);
        if (s.account != null) {
            accountFields(o, s.account, s.user);
        }
        return o;
    }

    private JsonObject multiacctSelect(JsonObject p, boolean cvvCheck) {
        Session s = session(p);
        if (s == null || s.user == null || !("authenticated".equals(s.stage) || "logged_in".equals(s.stage))) {
            return error("session_timeout", "Your session has expired. Please log in again.");
        }
        JsonArray accounts = Json.arr(s.user, "accounts");
        String sel = Json.str(p, "selected_account");
        JsonObject account = null;
        for (JsonElement e : accounts) {
            if (Json.str(e.getAsJsonObject(), "selected_account").equals(sel)) {
                account = e.getAsJsonObject();
            }
        }
        if (account == null && cvvCheck) {
            account = s.pendingCvvAccount;
        }
        if (account == null) {
            return error(null, "That account is not available.");
        }
        if (cvvCheck) {
            if (account != s.pendingCvvAccount) {
                return error(null, "No security code check is pending for that account.");
            }
            if (!Json.str(account, "cvv").equals(Json.str(p, "cvv").trim())) {
                return cvvDetour("The security code you entered is incorrect.");
            }
            s.pendingCvvAccount = null;
            account.addProperty("cvv_check", false);
        } else if (Json.bool(account, "cvv_check")) {
            s.pendingCvvAccount = account;
            return cvvDetour("Enter the 3-digit security code on the back of the card ending in "
                    + Json.str(account, "account_ending") + ".");
        }
        s.account = account;
        s.stage = "logged_in";
        JsonObject o = ok();
        o.add("fs_auth", fsAuth(s));
        profile(o, s.user);
        accountFields(o, account, s.user);
        o.addProperty("snapshot_available", Json.bool(s.user, "snapshot_available") && !Json.has(s.user, "snapshot_optin"));
        if (snapshotPrompt && Json.bool(o, "snapshot_available")) {
            o.addProperty("error_status", "snapshot_opt_in");
        }
        return o;
    }

    // ------------------------------------------------------------------ accounts

    private void accountFields(JsonObject o, JsonObject account, JsonObject user) {
        o.addProperty("accountID", Json.str(account, "accountID"));
        o.addProperty("account_ending", Json.str(account, "account_ending"));
        o.addProperty("card_art_label", Json.str(account, "card_art_label"));
        o.addProperty("card_thumbnail", Json.str(account, "card_thumbnail"));
        o.addProperty("card_type", Json.str(user, "card_type"));
        JsonObject amounts = new JsonObject();
        for (Map.Entry<String, JsonElement> e : Json.obj(account, "account_amounts").entrySet()) {
            String v = e.getValue().getAsString();
            amounts.addProperty(e.getKey(), e.getKey().endsWith("date") ? v : money(v));
        }
        o.add("account_amounts", amounts);
        if (Json.has(account, "snapshot_token")) {
            o.addProperty("snapshot_token", Json.str(account, "snapshot_token"));
        }
        JsonObject hist = new JsonObject();
        hist.addProperty("header", "Recent transactions");
        JsonArray tx = new JsonArray();
        for (JsonObject t : sortedByDate(Json.arr(account, "transactions"), "date")) {
            if (tx.size() == 3) {
                break;
            }
            JsonObject r = new JsonObject();
            r.addProperty("date", Json.str(t, "date"));
            r.addProperty("label", Json.str(t, "description"));
            r.addProperty("value", money(Json.str(t, "amount")));
            tx.add(r);
        }
        hist.add("transactions", tx);
        o.add("transaction_hist", hist);
    }

    private JsonObject signedIn(String type, JsonObject p) {
        Session s = session(p);
        if (s == null || s.user == null || !"logged_in".equals(s.stage)) {
            if (Json.obj(p, "fs_auth") == null) {
                return error("not_logged_in", "You must log in first.");
            }
            return error("session_timeout", "Your session has expired. Please log in again.");
        }
        JsonObject account = s.account;
        if (Json.has(p, "accountID")) {
            account = null;
            for (JsonElement e : Json.arr(s.user, "accounts")) {
                if (Json.str(e.getAsJsonObject(), "accountID").equals(Json.str(p, "accountID"))) {
                    account = e.getAsJsonObject();
                }
            }
            if (account == null) {
                return error(null, "Unknown account " + Json.str(p, "accountID") + ".");
            }
        }
        switch (type) {
            case "account_fetch": {
                JsonObject o = ok();
                accountFields(o, account, s.user);
                return o;
            }
            case "transaction_history":
                return transactions(account, Json.str(p, "transactions_period"));
            case "payment_history":
                return payments(account);
            case "user_payment":
            case "edit_payment":
                return payment(s, account, p, "edit_payment".equals(type));
            case "get_bank_accounts":
                return bankAccounts(s.user);
            case "delete_payment":
                return deletePayment(account, Json.str(p, "payment_id"));
            case "add_bank_account":
                return addBank(s.user, p);
            case "get_rewards":
                return rewards(s.user);
            case "get_alerts": {
                JsonObject o = ok();
                for (Map.Entry<String, JsonElement> e : Json.obj(s.user, "alerts").entrySet()) {
                    o.add(e.getKey(), e.getValue().deepCopy());
                }
                return o;
            }
            case "set_alerts": {
                JsonObject alerts = Json.obj(s.user, "alerts");
                for (String k : new String[]{"PaymentReceivedFlag", "PaymentDueFlag", "AccountPastDueFlag", "PromoExpirationFlag", "offer_enrollment"}) {
                    if (p.has(k)) {
                        alerts.addProperty(k, Json.bool(p, k) ? "1" : "0");
                    }
                }
                JsonObject o = ok();
                for (Map.Entry<String, JsonElement> e : alerts.entrySet()) {
                    o.add(e.getKey(), e.getValue().deepCopy());
                }
                return o;
            }
            case "mopay_activation_initiate":
            case "mopay_reset_initiate": {
                JsonObject card = Json.obj(s.user, "card_state");
                JsonObject o = ok();
                if ("mopay_activation_initiate".equals(type) && Json.bool(card, "activated")) {
                    o.addProperty("next_step", "card_view");
                    return o;
                }
                s.cardOtpVerified = false;
                s.otpRequests = 0;
                o.add("delivery_methods", options(Json.arr(s.user, "delivery_methods")));
                o.add("phone_numbers", options(Json.arr(s.user, "phones")));
                return o;
            }
            case "mopay_otp_request":
                return otpRequest(s, p, null);
            case "mopay_otp_submit": {
                JsonObject err = checkOtp(s, Json.str(p, "otp"), "otp_max_submit_attempts_reached");
                if (err != null) {
                    return err;
                }
                s.cardOtpVerified = true;
                return ok();
            }
            case "mopay_pin_create":
                return pinCreate(s, p);
            default:
                return error("unknown_request", "Unknown request_type \"" + type + "\".");
        }
    }

    private JsonObject transactions(JsonObject account, String period) {
        List<JsonObject> all = sortedByDate(Json.arr(account, "transactions"), "date");
        JsonArray filters = new JsonArray();
        JsonObject recent = new JsonObject();
        recent.addProperty("label", "Recent activity");
        recent.addProperty("value", "-1");
        filters.add(recent);
        // the six statement months up to the newest transaction, with or without activity
        if (!all.isEmpty()) {
            String newest = Json.str(all.get(0), "date");
            int m = Integer.parseInt(newest.substring(0, 2));
            int y = Integer.parseInt(newest.substring(6));
            for (int i = 0; i < 6; i++, m = m == 1 ? 12 : m - 1, y = m == 12 ? y - 1 : y) {
                String d = String.format(Locale.US, "%02d/01/%04d", m, y);
                JsonObject f = new JsonObject();
                f.addProperty("label", monthLabel(d));
                f.addProperty("value", d.substring(0, 2) + "/" + d.substring(6));
                filters.add(f);
            }
        }
        JsonArray rows = new JsonArray();
        for (JsonObject t : all) {
            String d = Json.str(t, "date");
            boolean in = period.isEmpty() || "-1".equals(period) ? rows.size() < 5 : period.equals(d.substring(0, 2) + "/" + d.substring(6));
            if (in) {
                JsonObject r = new JsonObject();
                r.addProperty("description", Json.str(t, "description"));
                r.addProperty("date", d);
                r.addProperty("amount", money(Json.str(t, "amount")));
                rows.add(r);
            }
        }
        JsonObject o = ok();
        o.add("requested_history", rows);
        o.add("filters", filters);
        if (rows.size() == 0) {
            o.addProperty("user_message", "There are no transactions for this period.");
        }
        return o;
    }

    private JsonObject payments(JsonObject account) {
        JsonArray rows = new JsonArray();
        for (JsonObject pay : sortedByDate(Json.arr(account, "payments"), "payment_date")) {
            JsonObject r = pay.deepCopy();
            r.addProperty("amount", money(Json.str(pay, "amount")));
            rows.add(r);
        }
        JsonObject o = ok();
        o.add("payment_hist", rows);
        if (rows.size() == 0) {
            o.addProperty("user_message", "You have no payments.");
        }
        return o;
    }

    private JsonObject findPayment(JsonObject account, String idOrIndex) {
        List<JsonObject> shown = sortedByDate(Json.arr(account, "payments"), "payment_date");
        for (JsonObject pay : shown) {
            if (Json.str(pay, "payment_id").equals(idOrIndex)) {
                return pay;
            }
        }
        try {
            int i = Integer.parseInt(idOrIndex);
            return i >= 0 && i < shown.size() ? shown.get(i) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JsonObject payment(Session s, JsonObject account, JsonObject p, boolean edit) {
        int step = (int) Json.dbl(p, "step", 0);
        JsonObject amounts = Json.obj(account, "account_amounts");
        BigDecimal balance = decimal(Json.str(amounts, "current_balance"));
        JsonObject editing = null;
        if (edit) {
            editing = findPayment(account, Json.has(p, "payment_id") ? Json.str(p, "payment_id") : Json.str(p, "payment_edit_index"));
            if (editing == null || !"PENDING".equals(Json.str(editing, "status"))) {
                return error(null, "Only a scheduled payment can be edited.");
            }
        }
        if (step == 0) {
            if (balance.signum() < 0) {
                return error("credit_balance", "Your account has a credit balance. No payment is due.");
            }
            if (balance.signum() == 0) {
                return error("zero_balance", "Your account has no balance to pay.");
            }
            if (!edit) {
                for (JsonElement e : Json.arr(account, "payments")) {
                    if ("PENDING".equals(Json.str(e.getAsJsonObject(), "status"))) {
                        return error("payment_already_scheduled", "A payment is already scheduled for this account.");
                    }
                }
            }
            JsonArray opts = new JsonArray();
            String[][] choices = {{"total_min_due", "Minimum payment due"}, {"statement_balance", "Statement balance"}, {"current_balance", "Current balance"}};
            for (int i = 0; i < choices.length; i++) {
                BigDecimal v = decimal(Json.str(amounts, choices[i][0]));
                if (v.signum() > 0) {
                    JsonObject o = new JsonObject();
                    o.addProperty("option_index", String.valueOf(i));
                    o.addProperty("value", "$" + money(v.toPlainString()));
                    o.addProperty("label", choices[i][1]);
                    opts.add(o);
                }
            }
            JsonObject other = new JsonObject();
            other.addProperty("option_index", String.valueOf(choices.length));
            other.addProperty("value", "");
            other.addProperty("label", "Other amount");
            opts.add(other);
            JsonObject o = ok();
            o.add("payment_options", opts);
            if (editing != null) {
                o.addProperty("payment_id", Json.str(editing, "payment_id"));
            }
            return o;
        }
        // steps 1 and 2 check the payment
        JsonObject bank = bank(s.user, Json.str(p, "bank_accountID"));
        if (bank == null) {
            return error(null, "Choose a bank account.");
        }
        BigDecimal amount = decimal(Json.str(p, "amount"));
        if (amount.signum() <= 0) {
            return error(null, "Enter a payment amount greater than $0.00.");
        }
        if (amount.compareTo(balance) > 0) {
            return error(null, "The payment amount cannot exceed your current balance of $" + money(balance.toPlainString()) + ".");
        }
        Date date = paymentDate(p);
        if (date == null) {
            return error(null, "Enter a valid payment date.");
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        if (date.before(today.getTime())) {
            return error(null, "The payment date cannot be in the past.");
        }
        String dateText = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
        String source = Json.str(bank, "account_nickname") + " ..." + Json.str(bank, "account_number");
        // retail_card reviews the payment on step 1 and schedules it on step 2; the other backends schedule on step 1
        if (step == 1 && !edit && "retail_card".equals(backendType)) {
            JsonObject o = ok();
            o.addProperty("amount", money(amount.toPlainString()));
            o.addProperty("payment_date", dateText);
            o.addProperty("pay_source", source);
            return o;
        }
        JsonObject pay = editing != null ? editing : new JsonObject();
        if (editing == null) {
            pay.addProperty("payment_id", String.valueOf(numbers.incrementAndGet()));
            Json.arr(account, "payments").add(pay);
        }
        pay.addProperty("payment_date", dateText);
        pay.addProperty("amount", money(amount.toPlainString()));
        pay.addProperty("pay_source", source);
        pay.addProperty("bank_id", Json.str(bank, "bank_id"));
        pay.addProperty("status", "PENDING");
        String confirmation = "CNF" + numbers.incrementAndGet();
        pay.addProperty("confirmation_number", confirmation);
        JsonObject o = ok();
        o.addProperty("confirmation_number", confirmation);
        o.addProperty("confirmation_email", Json.str(s.user, "user_id") + "@mail.example");
        o.addProperty("payment_id", Json.str(pay, "payment_id"));
        o.addProperty("user_message", "Your payment of $" + money(amount.toPlainString()) + " from " + source + " is scheduled for " + dateText + ".");
        return o;
    }

    private static Date paymentDate(JsonObject p) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setLenient(false);
            int y = Integer.parseInt(Json.str(p, "payment_year").trim());
            int m = Integer.parseInt(Json.str(p, "payment_month").trim());
            int d = Integer.parseInt(Json.str(p, "payment_date").trim());
            return f.parse(String.format(Locale.US, "%04d-%02d-%02d", y, m, d));
        } catch (NumberFormatException | ParseException e) {
            return null;
        }
    }

    private JsonObject bank(JsonObject user, String idOrIndex) {
        JsonArray banks = Json.arr(user, "bank_accounts");
        for (JsonElement e : banks) {
            if (Json.str(e.getAsJsonObject(), "bank_id").equals(idOrIndex)) {
                return e.getAsJsonObject();
            }
        }
        try {
            int i = Integer.parseInt(idOrIndex);
            return i >= 0 && i < banks.size() ? banks.get(i).getAsJsonObject() : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JsonObject bankAccounts(JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Json.arr(user, "bank_accounts")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject r = new JsonObject();
            r.addProperty("bank_id", Json.str(b, "bank_id"));
            r.addProperty("bank_name", Json.str(b, "bank_name"));
            r.addProperty("account_number", Json.str(b, "account_number"));
            r.addProperty("account_nickname", Json.str(b, "account_nickname"));
            out.add(r);
        }
        JsonObject o = ok();
        o.add("current_bank_accounts", out);
        return o;
    }

    private JsonObject deletePayment(JsonObject account, String id) {
        JsonObject pay = findPayment(account, id);
        if (pay == null) {
            return error(null, "Unknown payment " + id + ".");
        }
        if (!"PENDING".equals(Json.str(pay, "status"))) {
            return error(null, "Only a scheduled payment can be deleted.");
        }
        Json.arr(account, "payments").remove(pay);
        JsonObject o = ok();
        o.addProperty("payment_id", Json.str(pay, "payment_id"));
        return o;
    }

    private JsonObject addBank(JsonObject user, JsonObject p) {
        String type = Json.str(p, "account_type_id");
        String routing = Json.str(p, "bank_routing_number").trim();
        String number = Json.str(p, "bank_account_number").trim();
        String nickname = Json.has(p, "account_nickname") ? Json.str(p, "account_nickname") : Json.str(p, "account_nickame");
        if (!"C".equals(type) && !"S".equals(type)) {
            return error(null, "Choose checking or savings.");
        }
        if (!routing.matches("\\d{9}") || !abaChecksum(routing)) {
            return error(null, "The routing number is not valid.");
        }
        JsonObject cfg = Json.obj(data, "config");
        String kind = "C".equals(type) ? "checking" : "savings";
        int min = (int) Json.dbl(cfg, "min_" + kind + "_account_length", 4);
        int max = (int) Json.dbl(cfg, "max_" + kind + "_account_length", 16);
        if (!number.matches("\\d{" + min + "," + max + "}")) {
            return error(null, "The account number must have " + min + " to " + max + " digits.");
        }
        String last4 = number.substring(number.length() - 4);
        for (JsonElement e : Json.arr(user, "bank_accounts")) {
            JsonObject b = e.getAsJsonObject();
            if (Json.str(b, "routing").equals(routing) && Json.str(b, "account_number").equals(last4)) {
                return error(null, "This bank account is already on file.");
            }
        }
        JsonObject b = new JsonObject();
        b.addProperty("bank_id", "BA-" + numbers.incrementAndGet());
        b.addProperty("bank_name", "Bank " + routing.substring(0, 4));
        b.addProperty("routing", routing);
        b.addProperty("account_number", last4);
        b.addProperty("account_nickname", nickname.isEmpty() ? ("C".equals(type) ? "Checking" : "Savings") + " ..." + last4 : nickname);
        b.addProperty("type", type);
        Json.arr(user, "bank_accounts").add(b);
        JsonObject o = ok();
        o.addProperty("bank_id", Json.str(b, "bank_id"));
        o.addProperty("account_nickname", Json.str(b, "account_nickname"));
        return o;
    }

    private static boolean abaChecksum(String r) {
        int[] w = {3, 7, 1};
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += (r.charAt(i) - '0') * w[i % 3];
        }
        return sum % 10 == 0;
    }

    private JsonObject rewards(JsonObject user) {
        JsonObject r = Json.obj(user, "rewards");
        int points = (int) Json.dbl(r, "points", 0);
        int per = (int) Json.dbl(r, "points_per_certificate", 1);
        JsonArray certs = new JsonArray();
        SimpleDateFormat f = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        for (JsonElement e : Json.arr(r, "certificates")) {
            try {
                Date exp = f.parse(Json.str(e.getAsJsonObject(), "expiration_date"));
                if (exp.getTime() + 86400000L > System.currentTimeMillis()) {
                    certs.add(e.deepCopy());
                }
            } catch (ParseException ignored) {
            }
        }
        JsonObject o = ok();
        o.addProperty("current_points", String.valueOf(points));
        o.addProperty("maximum_points", String.valueOf(per));
        o.addProperty("points_to_next_certificate", String.valueOf(per - points % per));
        o.add("redeemable_certificates", certs);
        return o;
    }

    // ------------------------------------------------------------------ snapshot

    private JsonObject addSnapshot(JsonObject p) {
        Session s = session(p);
        if (s == null || s.user == null || !"logged_in".equals(s.stage)) {
            return error("session_timeout", "Your session has expired. Please log in again.");
        }
        String token = UUID.randomUUID().toString();
        snapshots.put(token, new String[]{Json.str(s.user, "user_id"), Json.str(s.account, "accountID")});
        s.account.addProperty("snapshot_token", token);
        s.user.addProperty("snapshot_optin", "yes");
        JsonArray cookies = new JsonArray();
        JsonObject c = new JsonObject();
        c.addProperty("name", "snapshot");
        c.addProperty("value", token);
        cookies.add(c);
        JsonObject o = ok();
        o.add("cookie_data", cookies);
        return o;
    }

    private JsonObject fetchSnapshot(JsonObject p) {
        // without a cookie (gen5): the accounts of the profile the request names, once its device is registered
        JsonObject profileUser = Json.has(p, "cookie_data") ? null : findUserByProfile(Json.str(p, "gps_syf_profileid"));
        String[] owner = null;
        for (JsonElement e : Json.arr(p, "cookie_data")) {
            String v = e.isJsonObject() ? Json.str(e.getAsJsonObject(), "value") : e.getAsString();
            if (snapshots.containsKey(v)) {
                owner = snapshots.get(v);
            }
        }
        if (owner == null && profileUser != null && Json.bool(profileUser, "registered")) {
            owner = new String[]{Json.str(profileUser, "user_id"), Json.str(firstAccount(profileUser), "accountID")};
        }
        if (owner == null) {
            return error("snapshot_unavailable", "Your snapshot is not available. Please log in.");
        }
        JsonObject user = findUser(owner[0]);
        if (profileUser == null && !"yes".equals(Json.str(user, "snapshot_optin"))) {
            return error("snapshot_unavailable", "Your snapshot is turned off. Please log in.");
        }
        JsonObject o = ok();
        for (JsonElement e : Json.arr(user, "accounts")) {
            if (Json.str(e.getAsJsonObject(), "accountID").equals(owner[1])) {
                accountFields(o, e.getAsJsonObject(), user);
            }
        }
        if (profileUser != null || Json.arr(user, "accounts").size() > 1) {
            JsonArray cards = new JsonArray();
            for (JsonElement e : Json.arr(user, "accounts")) {
                JsonObject c = new JsonObject();
                accountFields(c, e.getAsJsonObject(), user);
                cards.add(c);
            }
            o.add("available_cards", cards);
        }
        return o;
    }

    // ------------------------------------------------------------------ digital card

    private JsonObject cardView(JsonObject p) {
        JsonObject locator = Json.obj(p, "card_locator");
        if (locator != null) {
            JsonObject owner = null;
            for (JsonElement e : data.getAsJsonArray("users")) {
                JsonObject cs = Json.obj(e.getAsJsonObject(), "card_state");
                if (!Json.str(locator, "id").isEmpty() && Json.str(cs, "locator").equals(Json.str(locator, "id"))) {
                    owner = e.getAsJsonObject();
                }
            }
            if (owner == null) {
                return error("card_not_found", "This card is not set up on this device.");
            }
            JsonObject cs = Json.obj(owner, "card_state");
            int failures = (int) Json.dbl(cs, "pin_failures", 0);
            if (failures >= 3) {
                return error("mopay_pin_lockout", "Too many incorrect PINs. Reset your PIN.");
            }
            String pin = crypto.decrypt(Json.str(p, "pin"));
            if (pin == null || !pin.equals(Json.str(cs, "pin"))) {
                cs.addProperty("pin_failures", ++failures);
                return failures >= 3 ? error("mopay_pin_lockout", "Too many incorrect PINs. Reset your PIN.")
                        : error("invalid_pin", "The PIN you entered is incorrect.");
            }
            cs.addProperty("pin_failures", 0);
            return card(owner);
        }
        Session s = session(p);
        if (s == null || s.user == null || !"logged_in".equals(s.stage)) {
            return error(Json.obj(p, "fs_auth") == null ? "not_logged_in" : "session_timeout", "You must log in first.");
        }
        if (!Json.bool(Json.obj(s.user, "card_state"), "activated")) {
            JsonObject o = ok();
            o.addProperty("next_step", "activation_initiate");
            return o;
        }
        return card(s.user);
    }

    private static JsonObject card(JsonObject user) {
        JsonObject dc = Json.obj(user, "digital_card");
        JsonObject o = ok();
        o.addProperty("card_id", Json.str(Json.obj(user, "card_state"), "locator"));
        JsonObject loc = new JsonObject();
        loc.addProperty("id", Json.str(Json.obj(user, "card_state"), "locator"));
        o.add("card_locator", loc);
        JsonObject card = new JsonObject();
        for (String k : new String[]{"card_number", "validity_date", "cvv", "display_name", "card_message"}) {
            card.addProperty(k, Json.str(dc, k));
        }
        o.add("digital_card", card);
        o.addProperty("partner_id", Json.str(dc, "partner_id"));
        o.addProperty("need_otp", false);
        return o;
    }

    private JsonObject pinCreate(Session s, JsonObject p) {
        if (!s.cardOtpVerified) {
            return error(null, "Verify the code we sent you first.");
        }
        String pin = crypto.decrypt(Json.str(p, "pin"));
        if (pin == null || !pin.matches("\\d{4,6}")) {
            return error(null, "The PIN must be 4 to 6 digits.");
        }
        JsonObject cs = Json.obj(s.user, "card_state");
        cs.addProperty("pin", pin);
        cs.addProperty("activated", true);
        cs.addProperty("pin_failures", 0);
        cs.addProperty("locator", "CL-" + UUID.randomUUID().toString().substring(0, 8));
        s.cardOtpVerified = false;
        JsonObject o = ok();
        JsonObject loc = new JsonObject();
        loc.addProperty("id", Json.str(cs, "locator"));
        o.add("card_locator", loc);
        o.addProperty("card_id", Json.str(cs, "locator"));
        return o;
    }

    // ------------------------------------------------------------------ apply

    private static String deviceKey(JsonObject info) {
        for (String k : new String[]{"device_id", "deviceId", "udid"}) {
            if (Json.has(info, k)) {
                return Json.str(info, k);
            }
        }
        return "anonymous";
    }

    private JsonObject apply(JsonObject info, JsonObject p) {
        String step = Json.str(p, "step");
        String key = deviceKey(info);
        if ("0".equals(step)) {
            JsonObject fieldErrors = new JsonObject();
            // email is optional: the app sends it only when it is the one the form was pre-filled with
            for (String f : new String[]{"first_name", "last_name", "address1", "city", "state", "zip", "phone", "annual_net_income", "ssn_itin", "dob"}) {
                if (Json.str(p, f).trim().isEmpty()) {
                    fieldErrors.addProperty(f, "This field is required.");
                }
            }
            if (!fieldErrors.has("zip") && !Json.str(p, "zip").trim().matches("\\d{5}")) {
                fieldErrors.addProperty("zip", "Enter a 5-digit ZIP code.");
            }
            if (!Json.str(p, "email").isEmpty() && !Json.str(p, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                fieldErrors.addProperty("email", "Enter a valid email address.");
            }
            if (!fieldErrors.has("phone") && Json.str(p, "phone").replaceAll("\\D", "").length() != 10) {
                fieldErrors.addProperty("phone", "Enter a 10-digit phone number.");
            }
            if (!fieldErrors.has("ssn_itin") && !Json.str(p, "ssn_itin").replaceAll("\\D", "").matches("\\d{4}|\\d{9}")) {
                fieldErrors.addProperty("ssn_itin", "Enter the last 4 or all 9 digits.");
            }
            if (!fieldErrors.has("annual_net_income") && Json.dbl(p, "annual_net_income", -1) < 0) {
                fieldErrors.addProperty("annual_net_income", "Enter your annual income.");
            }
            if (fieldErrors.size() > 0) {
                JsonObject o = error(null, "Please correct the highlighted fields.");
                o.add("field_errors", fieldErrors);
                return o;
            }
            JsonObject app = p.deepCopy();
            app.addProperty("_stage", "form");
            applications.put(key, app);
            return ok();
        }
        JsonObject app = applications.get(key);
        if (app == null) {
            return error(null, "Start the application first.");
        }
        if ("1".equals(step)) {
            app.addProperty("member_type", Json.str(p, "member_type"));
            app.addProperty("enroll_paperless", Json.bool(p, "enroll_paperless"));
            app.addProperty("_stage", "otp");
            JsonObject o = ok();
            o.addProperty("next_step", "otp_request");
            o.add("delivery_methods", applyMethods());
            o.add("phone_options", applyPhones(app));
            return o;
        }
        return error(null, "Unknown apply step " + step + ".");
    }

    private static JsonArray applyMethods() {
        JsonArray a = new JsonArray();
        for (String[] m : new String[][]{{"sms", "Text message"}, {"voice", "Voice call"}}) {
            JsonObject o = new JsonObject();
            o.addProperty("id", m[0]);
            o.addProperty("label", m[1]);
            a.add(o);
        }
        return a;
    }

    private static JsonArray applyPhones(JsonObject app) {
        String digits = Json.str(app, "phone").replaceAll("\\D", "");
        JsonArray a = new JsonArray();
        JsonObject o = new JsonObject();
        o.addProperty("id", "ph1");
        o.addProperty("label", "(" + digits.substring(0, 3) + ") ***-" + digits.substring(6));
        a.add(o);
        return a;
    }

    private JsonObject applyOtpRequest(JsonObject info, JsonObject p) {
        JsonObject app = applications.get(deviceKey(info));
        if (app == null || !"otp".equals(Json.str(app, "_stage"))) {
            return error(null, "Start the application first.");
        }
        if (!hasOption(applyMethods(), Json.str(p, "delivery_method_id")) || !hasOption(applyPhones(app), Json.str(p, "phone_id"))) {
            return error(null, "Choose a phone number and a delivery method.");
        }
        app.addProperty("_otp", newOtp());
        app.addProperty("_otp_failures", 0);
        return ok();
    }

    private JsonObject applyOtpSubmit(JsonObject info, JsonObject p) {
        JsonObject app = applications.get(deviceKey(info));
        if (app == null || !Json.has(app, "_otp")) {
            return error(null, "Request a code first.");
        }
        if (!Json.str(app, "_otp").equals(Json.str(p, "otp").trim())) {
            int failures = (int) Json.dbl(app, "_otp_failures", 0) + 1;
            app.addProperty("_otp_failures", failures);
            if (failures >= 3) {
                app.remove("_otp");
            }
            return error("invalid_otp", "The code you entered is incorrect.");
        }
        applications.remove(deviceKey(info));
        double income = Json.dbl(app, "annual_net_income", 0);
        if (income < 20000) {
            JsonObject o = error("apply_status_pending", "We need more time to review your application.");
            o.addProperty("reference_number", "REF" + numbers.incrementAndGet());
            return o;
        }
        long line = Math.min(5000, (long) (income / 10 / 100) * 100);
        JsonObject o = ok();
        String id = "APP" + numbers.incrementAndGet();
        o.addProperty("id", id);
        o.addProperty("approval_id", id);
        o.addProperty("credit_line", String.valueOf(line));
        o.addProperty("product_name", "Fuel Rewards Card");
        o.addProperty("product_type", "plcc");
        o.addProperty("cs_phone_number", "1-800-555-0123");
        o.addProperty("dc_mmc_code", "apply_approval_plcc");
        o.addProperty("first_name", Json.str(app, "first_name"));
        return o;
    }

    // ------------------------------------------------------------------ misc

    private JsonObject deviceProfileSave(JsonObject info, JsonObject p) {
        String regId = Json.str(Json.obj(p, "supplemental"), "gcm_android_reg_id");
        if (regId.isEmpty()) {
            return error(null, "Missing gcm_android_reg_id.");
        }
        String profile = Json.str(info, "gps_syf_profileid");
        pushTokens.put(profile.isEmpty() || findUserByProfile(profile) == null ? "anonymous" : profile, regId);
        return ok();
    }

    // ------------------------------------------------------------------ helpers

    private static BigDecimal decimal(String s) {
        try {
            return new BigDecimal(s.replace("$", "").replace(",", "").trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** "1234.5" → "1234.50"; "-75" → "-75.00". */
    static String money(String s) {
        BigDecimal v = decimal(s).setScale(2, RoundingMode.HALF_UP);
        return String.format(Locale.US, "%.2f", v);
    }

    private static String monthLabel(String mmddyyyy) {
        try {
            return new SimpleDateFormat("MMMM yyyy", Locale.US).format(new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(mmddyyyy));
        } catch (ParseException e) {
            return mmddyyyy;
        }
    }

    /** Entries sorted by a MM/dd/yyyy field, newest first. */
    private static List<JsonObject> sortedByDate(JsonArray arr, final String field) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr) {
            out.add(e.getAsJsonObject());
        }
        final SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Collections.sort(out, (a, b) -> {
            try {
                return f.parse(Json.str(b, field)).compareTo(f.parse(Json.str(a, field)));
            } catch (ParseException e) {
                return 0;
            }
        });
        return out;
    }
}
