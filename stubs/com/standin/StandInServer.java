// Stand-in for the web servers the app calls, all answered by one local HTTP server (the JDK's
// com.sun.net.httpserver) on 127.0.0.1, each doing its work in memory:
//   gateway.example            POST /get-state, /send-command   (each hub's shadow; commands applied)
//   homecontrol.example        POST /app/cgi-bin/s.php           (files the hubs read, e.g. CMDS.JSON)
//                              POST /app/schedule/create.php     (schedules)
//   smarthome-backend.example  POST /smarthome/create, /smarthome/delete?idp=  (Google Assistant devices)
//   verification.example       POST /UserPoolVerification        (confirms a user in com.standin.UserTable)
//   auth-api.example           GET  /google, /facebook           (the pool's sub for a social token)
//   login-portal.example       GET/POST /login, POST /oauth2/token (the hosted sign-in page of the
//                              user pool: a one-time code for the redirect, exchanged for tokens)
//   www.device-cloud.example   GET/PUT /home/database/<folder>/DState.ds (device state files)
//   appserver.example          POST /RegisterPost.php, /LoginConfirmPost.php (legacy accounts)
//   the weather service        GET  /data/2.5/weather?q=<place>[&units=metric|imperial] (a small table)
// The app reaches it when com.ServerURLs.base is set to the address start() returns; start() also
// opens the in-memory AWS IoT broker (com.standin.IotBroker) at that host:port.
package com.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Answers every HTTP request on one local JDK HttpServer, whose single context sends each request
 * through handle, which picks a handler by path alone (the method matters only inside handlers)
 * and turns any exception into a 500. All service data sits in static maps shared by the HTTP
 * threads and the public lookup methods, each guarded by the class lock. Handlers reply through
 * send, which LanThermostat also uses. start must run before any request; it also opens the
 * IotBroker keyed by the same host:port, which stop closes, and a stop then start reuses lastPort.
 */
public final class StandInServer {

    private static HttpServer server;
    private static String base;
    /** The port of the last start, taken again by a restart so that saved addresses stay good. */
    private static int lastPort;

    /** gateway: thing name -> shadow document {"state":{"desired":{},"reported":{}},"version":n}. */
    private static final Map<String, JSONObject> shadows = new HashMap<>();
    /** homecontrol s.php: device folder -> file name -> content. */
    private static final Map<String, Map<String, String>> hubFiles = new HashMap<>();
    /** homecontrol schedules, in the order created. */
    private static final List<Map<String, String>> schedules = new ArrayList<>();
    /** smarthome-backend: "idp:userId" -> device id -> device data. */
    private static final Map<String, Map<String, JSONObject>> assistantDevices = new HashMap<>();
    /** device-cloud: folder -> DState.ds content. */
    private static final Map<String, String> deviceStates = new HashMap<>();
    /** appserver: e-mail -> {userid, password}. */
    private static final Map<String, String[]> legacyUsers = new LinkedHashMap<>();
    /** hosted sign-in page: one-time code -> {user, client_id, redirect_uri} it was issued for. */
    private static final Map<String, Object[]> signInCodes = new HashMap<>();
    /** weather: lower-case place -> {lat, lon, °C, weather id, main, description, humidity, wind m/s, country}. */
    private static final Map<String, Object[]> weather = new HashMap<>();

    static {
        weather.put("toronto", new Object[]{43.65, -79.38, 4.5, 500, "Rain", "light rain", 81, 5.1, "CA"});
        weather.put("vancouver", new Object[]{49.25, -123.12, 8.0, 803, "Clouds", "broken clouds", 87, 3.6, "CA"});
        weather.put("calgary", new Object[]{51.05, -114.07, -6.2, 600, "Snow", "light snow", 72, 4.1, "CA"});
        weather.put("new york", new Object[]{40.71, -74.01, 11.3, 800, "Clear", "clear sky", 55, 2.6, "US"});
        weather.put("london", new Object[]{51.51, -0.13, 9.8, 701, "Mist", "mist", 93, 1.5, "GB"});
        weather.put("sydney", new Object[]{-33.87, 151.21, 24.1, 801, "Clouds", "few clouds", 60, 6.2, "AU"});
    }

    private StandInServer() {}

    /**
     * Starts the server (once) and returns its base address, "http://127.0.0.1:PORT"; after a
     * stop() it starts again on the same port.
     */
    public static synchronized String start() throws IOException {
        if (server != null) return base;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", lastPort), 0);
        s.createContext("/", StandInServer::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in web server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        lastPort = s.getAddress().getPort();
        String hostPort = "127.0.0.1:" + s.getAddress().getPort();
        base = "http://" + hostPort;
        IotBroker.open(hostPort);
        return base;
    }

    /** Stops the server and its broker; calls to its address then fail to connect. */
    public static synchronized void stop() {
        if (server == null) return;
        IotBroker b = IotBroker.at(base.substring("http://".length()));
        if (b != null) b.close();
        server.stop(0);
        server = null;
        base = null;
    }

    // ---- what the other side (hubs, devices) does, and what a person could look up ----

    /** The gateway's shadow document of a thing, or null if it has none. */
    public static synchronized JSONObject shadow(String thingName) {
        JSONObject s = shadows.get(thingName);
        try {
            return s == null ? null : new JSONObject(s.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A hub comes on line at the gateway: it has a shadow from then on (an empty one at first). */
    public static synchronized JSONObject shadowFor(String thingName) {
        JSONObject shadow = shadows.get(thingName);
        if (shadow == null) {
            try {
                shadow = new JSONObject().put("state", new JSONObject()
                        .put("desired", new JSONObject()).put("reported", new JSONObject())).put("version", 0);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            shadows.put(thingName, shadow);
        }
        return shadow;
    }

    /** A file that s.php stored for a device folder (what the hub would fetch), or null. */
    public static synchronized String hubFile(String folder, String name) {
        Map<String, String> files = hubFiles.get(folder);
        return files == null ? null : files.get(name);
    }

    /** The schedules create.php received, oldest first. */
    public static synchronized List<Map<String, String>> schedules() {
        return new ArrayList<>(schedules);
    }

    /** The Google Assistant devices registered for a user (idp in lower case). */
    public static synchronized Map<String, JSONObject> assistantDevices(String idp, String userId) {
        Map<String, JSONObject> m = assistantDevices.get(idp + ":" + userId);
        return m == null ? new HashMap<>() : new HashMap<>(m);
    }

    /** A device writes its state file on the device cloud. */
    public static synchronized void putDeviceState(String folder, String content) {
        deviceStates.put(folder, content);
    }

    // ---- the HTTP side ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (path.equals("/get-state") || path.equals("/send-command")) {
                gateway(ex, path, body);
            } else if (path.equals("/app/cgi-bin/s.php")) {
                hubFileStore(ex, method, method.equals("POST") ? form(utf8(body)) : query);
            } else if (path.equals("/app/schedule/create.php")) {
                createSchedule(ex, form(utf8(body)));
            } else if (path.equals("/smarthome/create") || path.equals("/smarthome/delete")) {
                smartHome(ex, path, query.get("idp"), body);
            } else if (path.equals("/UserPoolVerification")) {
                verify(ex, body);
            } else if (path.equals("/login")) {
                hostedSignIn(ex, method, query, form(utf8(body)));
            } else if (path.equals("/oauth2/token")) {
                token(ex, form(utf8(body)));
            } else if (path.equals("/google") || path.equals("/facebook")) {
                authApi(ex, path.substring(1));
            } else if (path.startsWith("/home/database/") && path.endsWith("/DState.ds")) {
                deviceCloud(ex, method, path, body);
            } else if (path.equals("/RegisterPost.php")) {
                legacyRegister(ex, form(utf8(body)));
            } else if (path.equals("/LoginConfirmPost.php")) {
                legacyLogin(ex, form(utf8(body)));
            } else if (path.equals("/data/2.5/weather")) {
                weather(ex, query);
            } else {
                send(ex, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", "Server error: " + e);
        }
    }

    private static void gateway(HttpExchange ex, String path, byte[] body) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.trim().isEmpty()) {
            send(ex, 401, "application/json", "{\"message\":\"Unauthorized\"}");
            return;
        }
        JSONObject req;
        try {
            req = new JSONObject(utf8(body));
        } catch (Exception e) {
            send(ex, 400, "application/json", "{\"message\":\"Body is not JSON\"}");
            return;
        }
        String thing = req.optString("DeviceID", "");
        if (thing.isEmpty()) {
            send(ex, 400, "application/json", "{\"message\":\"DeviceID is required\"}");
            return;
        }
        synchronized (StandInServer.class) {
            if (path.equals("/get-state")) {
                JSONObject shadow = shadows.get(thing);
                if (shadow == null) {
                    send(ex, 404, "application/json", "{\"message\":\"No shadow exists with name: '" + thing + "'\"}");
                } else {
                    send(ex, 200, "application/json", shadow.toString());
                }
                return;
            }
            JSONObject desired;
            try {
                desired = new JSONObject(req.getString("Command")).getJSONObject("state").getJSONObject("desired");
            } catch (Exception e) {
                send(ex, 400, "application/json", "{\"message\":\"Command must be a shadow document with state.desired\"}");
                return;
            }
            JSONObject shadow = shadowFor(thing);
            JSONObject state = shadow.getJSONObject("state");
            JSONObject d = state.getJSONObject("desired");
            for (java.util.Iterator<String> it = desired.keys(); it.hasNext(); ) {
                String k = it.next();
                // A desired value of JSON null is stored as a null entry here, whereas an AWS IoT
                // shadow update removes a field that is set to null.
                d.put(k, desired.get(k));
            }
            // The hub carries out the command and reports the state it is now in.
            JSONObject r = state.getJSONObject("reported");
            // Reported takes only state and CID, and it takes them at once. An AWS IoT shadow
            // changes reported only when the device publishes it, and its documents also carry
            // metadata, which these lack.
            if (desired.has("state")) r.put("state", desired.get("state"));
            if (desired.has("CID")) r.put("CID", desired.get("CID"));
            long now = System.currentTimeMillis() / 1000;
            shadow.put("version", shadow.getInt("version") + 1).put("timestamp", now);
            JSONObject accepted = new JSONObject().put("state", new JSONObject().put("desired", desired))
                    .put("version", shadow.getInt("version")).put("timestamp", now);
            send(ex, 200, "application/json", accepted.toString());
        }
    }

    private static void hubFileStore(HttpExchange ex, String method, Map<String, String> p) throws Exception {
        String n = p.get("n"), d = p.get("d");
        if (n == null || n.isEmpty() || d == null || d.isEmpty()) {
            send(ex, 400, "text/plain", "n and d are required");
            return;
        }
        synchronized (StandInServer.class) {
            if (method.equals("POST")) {
                String c = p.get("c");
                if (c == null) {
                    send(ex, 400, "text/plain", "c is required");
                    return;
                }
                hubFiles.computeIfAbsent(d, k -> new HashMap<>()).put(n, c);
                send(ex, 200, "text/plain", "OK " + d + "/" + n);
            } else {
                String c = hubFile(d, n);
                if (c == null) send(ex, 404, "text/plain", "No file " + d + "/" + n);
                else send(ex, 200, "application/json", c);
            }
        }
    }

    private static void createSchedule(HttpExchange ex, Map<String, String> p) throws Exception {
        for (String k : new String[]{"uuid", "name", "command", "days", "time"}) {
            if (p.get(k) == null || p.get(k).isEmpty()) {
                send(ex, 400, "application/json", "{\"status\":\"error\",\"message\":\"" + k + " is required\"}");
                return;
            }
        }
        if (!p.get("time").matches("([01]\\d|2[0-3]):[0-5]\\d")) {
            send(ex, 400, "application/json", "{\"status\":\"error\",\"message\":\"time must be HH:mm\"}");
            return;
        }
        int id;
        synchronized (StandInServer.class) {
            schedules.add(new LinkedHashMap<>(p));
            id = schedules.size();
        }
        send(ex, 200, "application/json", "{\"status\":\"ok\",\"id\":" + id + "}");
    }

    private static void smartHome(HttpExchange ex, String path, String idp, byte[] body) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.trim().isEmpty() || auth.trim().equals("Bearer")) {
            send(ex, 401, "application/json", "{\"result\":\"Unauthorized\"}");
            return;
        }
        if (idp == null || !(idp.equals("google") || idp.equals("facebook") || idp.equals("cognito"))) {
            send(ex, 400, "application/json", "{\"result\":\"Unknown identity provider\"}");
            return;
        }
        if (idp.equals("cognito") != auth.startsWith("Bearer ")) {
            send(ex, 401, "application/json", "{\"result\":\"Malformed Authorization header\"}");
            return;
        }
        JSONObject req = new JSONObject(utf8(body));
        String userId = req.optString("userId", "");
        if (userId.isEmpty()) {
            send(ex, 400, "application/json", "{\"result\":\"userId is required\"}");
            return;
        }
        synchronized (StandInServer.class) {
            Map<String, JSONObject> devices = assistantDevices.computeIfAbsent(idp + ":" + userId, k -> new LinkedHashMap<>());
            if (path.endsWith("/create")) {
                JSONObject data = req.getJSONObject("data");
                devices.put(data.getString("id"), data);
                send(ex, 200, "application/json", "{\"result\":\"Added\"}");
            } else {
                String deviceId = req.optString("deviceId", "");
                if (devices.remove(deviceId) == null) {
                    send(ex, 404, "application/json", "{\"result\":\"No such device\"}");
                } else {
                    send(ex, 200, "application/json", "{\"result\":\"Deleted\"}");
                }
            }
        }
    }

    private static void verify(HttpExchange ex, byte[] body) throws Exception {
        JSONObject req;
        try {
            req = new JSONObject(new String(Base64.getMimeDecoder().decode(utf8(body).trim()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 400, "text/plain", "The request body must be Base64-encoded JSON.");
            return;
        }
        String username = req.optString("username", ""), email = req.optString("email", ""), code = req.optString("code", "");
        UserTable.User u = UserTable.find(username);
        if (u == null) {
            send(ex, 400, "text/plain", "User does not exist.");
        } else if (u.confirmed) {
            send(ex, 400, "text/plain", "User cannot be confirmed. Current status is CONFIRMED");
        } else if (UserTable.confirm(username, email, code)) {
            send(ex, 200, "application/json", "{\"message\":\"" + u.username + " confirmed\"}");
        } else {
            send(ex, 400, "text/plain", "Invalid verification code provided, please try again.");
        }
    }

    private static void authApi(HttpExchange ex, String provider) throws Exception {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        String sub = token == null ? null : UserTable.federatedSub(provider, token);
        if (sub == null) {
            send(ex, 401, "application/json", "{\"message\":\"Invalid " + provider + " token\"}");
        } else {
            send(ex, 200, "application/json", new JSONObject().put("Sub", sub).toString());
        }
    }

    /** The page signs a user of the pool in and sends the browser to the redirect with a one-time code. */
    private static void hostedSignIn(HttpExchange ex, String method, Map<String, String> query, Map<String, String> form) throws Exception {
        UserTable.User u = UserTable.find(form.get("username"));
        boolean signedIn = u != null && u.confirmed && u.password != null && u.password.equals(form.get("password"));
        if (method.equals("POST") && signedIn) {
            String code = UUID.randomUUID().toString();
            synchronized (StandInServer.class) {
                // client_id and redirect_uri are stored without any check, whereas Cognito's
                // hosted page refuses a client or redirect URI that is not registered for the
                // pool.
                signInCodes.put(code, new Object[]{u, query.get("client_id"), query.get("redirect_uri")});
            }
            ex.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code);
            send(ex, 302, "text/plain", "");
        } else {
            send(ex, method.equals("POST") ? 401 : 200, "text/html", (method.equals("POST") ? "<p>Incorrect username or password.</p>" : "")
                    + "<form method=\"post\"><input name=\"username\" type=\"email\"><input name=\"password\" type=\"password\">"
                    + "<button>Sign in</button></form>");
        }
    }

    /** The authorization-code grant: a code the page issued, once, for the same client and redirect. */
    private static void token(HttpExchange ex, Map<String, String> form) throws Exception {
        Object[] issued;
        synchronized (StandInServer.class) {
            issued = "authorization_code".equals(form.get("grant_type")) ? signInCodes.remove(form.get("code")) : null;
        }
        if (issued == null || !Objects.equals(issued[1], form.get("client_id")) || !Objects.equals(issued[2], form.get("redirect_uri"))) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        // The same token serves as id_token and access_token, no refresh_token is issued, and the
        // region is fixed. Cognito's token endpoint returns a separate access token and a refresh
        // token for this grant.
        String idToken = UserTable.idToken((UserTable.User) issued[0], "us-east-1");
        send(ex, 200, "application/json", new JSONObject().put("id_token", idToken).put("access_token", idToken)
                .put("token_type", "Bearer").put("expires_in", 3600).toString());
    }

    private static void deviceCloud(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        String folder = path.substring("/home/database/".length(), path.length() - "/DState.ds".length());
        synchronized (StandInServer.class) {
            if (method.equals("PUT") || method.equals("POST")) {
                deviceStates.put(folder, utf8(body));
                send(ex, 200, "text/plain", "OK");
            } else {
                String state = deviceStates.get(folder);
                if (state == null) send(ex, 404, "text/plain", "No state for " + folder);
                else send(ex, 200, "text/plain", state);
            }
        }
    }

    private static void legacyRegister(HttpExchange ex, Map<String, String> p) throws Exception {
        String email = p.get("useremail"), password = p.get("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            send(ex, 200, "application/json", "{\"error\":\"Unable to INSERT User Record\"}");
            return;
        }
        synchronized (StandInServer.class) {
            if (legacyUsers.containsKey(email.toLowerCase(Locale.ROOT))) {
                send(ex, 200, "application/json", "{\"error\":\"Duplicate Emailaddress\"}");
                return;
            }
            legacyUsers.put(email.toLowerCase(Locale.ROOT), new String[]{String.valueOf(legacyUsers.size() + 1), password});
        }
        send(ex, 200, "application/json", "{\"error\":\"Registered\"}");
    }

    private static void legacyLogin(HttpExchange ex, Map<String, String> p) throws Exception {
        String email = p.get("useremail"), password = p.get("password");
        String[] u;
        synchronized (StandInServer.class) {
            u = email == null ? null : legacyUsers.get(email.toLowerCase(Locale.ROOT));
        }
        if (u == null || !u[1].equals(password)) {
            send(ex, 200, "application/json", "{}");
        } else {
            send(ex, 200, "application/json", new JSONObject().put("userid", Integer.parseInt(u[0]))
                    .put("useremail", email).toString());
        }
    }

    private static void weather(HttpExchange ex, Map<String, String> q) throws Exception {
        String place = q.get("q");
        // Only the six table entries are known, matched on the lower-cased part before the first
        // comma, so a country code is ignored. No appid is required, whereas the real weather API
        // answers 401 without a valid key.
        Object[] w = place == null ? null : weather.get(place.split(",")[0].trim().toLowerCase(Locale.ROOT));
        if (w == null) {
            send(ex, 404, "application/json", "{\"cod\":\"404\",\"message\":\"city not found\"}");
            return;
        }
        String units = q.getOrDefault("units", "standard");
        double c = (Double) w[2];
        double temp = units.equals("metric") ? c : units.equals("imperial") ? c * 9 / 5 + 32 : c + 273.15;
        double wind = units.equals("imperial") ? (Double) w[7] * 2.237 : (Double) w[7];
        long now = System.currentTimeMillis() / 1000;
        String name = place.split(",")[0].trim();
        JSONObject o = new JSONObject()
                .put("coord", new JSONObject().put("lon", w[1]).put("lat", w[0]))
                .put("weather", new JSONArray().put(new JSONObject().put("id", w[3]).put("main", w[4])
                        .put("description", w[5]).put("icon", icon((Integer) w[3]))))
                .put("base", "stations")
                .put("main", new JSONObject().put("temp", round(temp)).put("temp_min", round(temp - 1))
                        .put("temp_max", round(temp + 1)).put("pressure", 1013).put("humidity", w[6]))
                .put("wind", new JSONObject().put("speed", round(wind)).put("deg", 250))
                .put("clouds", new JSONObject().put("all", ((Integer) w[3]) >= 801 ? 75 : 0))
                .put("dt", now)
                .put("sys", new JSONObject().put("country", w[8]).put("sunrise", now - 6 * 3600).put("sunset", now + 4 * 3600))
                .put("id", Math.abs(name.toLowerCase(Locale.ROOT).hashCode()) % 10000000)
                .put("name", Character.toUpperCase(name.charAt(0)) + name.substring(1))
                .put("cod", 200);
        send(ex, 200, "application/json", o.toString());
    }

    // ---- helpers ----

    /** The service's day icon code for a weather condition id. */
    private static String icon(int id) {
        if (id >= 200 && id < 300) return "11d";
        if (id >= 300 && id < 400) return "09d";
        if (id >= 500 && id < 600) return "10d";
        if (id >= 600 && id < 700) return "13d";
        if (id >= 700 && id < 800) return "50d";
        if (id == 800) return "01d";
        if (id == 801) return "02d";
        if (id == 802) return "03d";
        return "04d";
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
