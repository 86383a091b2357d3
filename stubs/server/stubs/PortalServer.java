package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the operator's portal server: answers the calls of shared/portal-api.md on
 * http://127.0.0.1:18080/portal/..., computing each answer from stubs/portal-data.json (system
 * property portal.data), the request and its clock. Errors are {"error": "..."} with status 200,
 * as the app's SimpleResponseHandler reads them; a call it does not know gets 404.
 */
public class PortalServer {
    public static final int PORT = 18080;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
    public static final String API_KEY = "rtpi-dev-key";
    private static final double EARTH_RADIUS = 6371009;
    private static final DateTimeFormatter LAST_UPDATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern TIME = Pattern.compile("([01]\\d|2[0-3]):[0-5]\\d");
    private static final Pattern DAYS = Pattern.compile("(MONDAY|TUESDAY|WEDNESDAY|THURSDAY|FRIDAY|SATURDAY|SUNDAY)"
            + "(\\|(MONDAY|TUESDAY|WEDNESDAY|THURSDAY|FRIDAY|SATURDAY|SUNDAY))*");

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static PortalServer sInstance;

    /** The loaded data file (read only; the lists below are the mutable parts). */
    public final JsonObject data;
    /** General announcements, as portal/native/announcements lists them; tests may change it. */
    public final List<JsonObject> announcements = Collections.synchronizedList(new ArrayList<>());
    /** "METHOD path?query" of every request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Milliseconds each answer waits before it is computed, for tests of late answers. */
    public volatile long delayMillis;

    private final Map<Integer, JsonObject> mStops = new LinkedHashMap<>();
    private final Map<Integer, Route> mRoutes = new LinkedHashMap<>();
    private final Map<String, JsonObject> mUsers = new HashMap<>();
    private final Map<String, List<JsonObject>> mAlerts = new HashMap<>();
    private int mLastAlertId;
    private long mOffset;

    /** A route of the data with its path measured: points, distance of each point and stop. */
    private static class Route {
        JsonObject json;
        int serviceId;
        List<double[]> points = new ArrayList<>();
        List<Integer> stops = new ArrayList<>();
        List<Double> stopDistances = new ArrayList<>();
        double[] distances;
        List<JsonObject> announcements = Collections.synchronizedList(new ArrayList<>());
    }

    /** Thrown to answer {"error": message}. */
    private static class Failure extends RuntimeException {
        Failure(String message) {
            super(message);
        }
    }

    public static synchronized PortalServer start() {
        if (sInstance == null) {
            try {
                PortalServer portal = new PortalServer(new File(System.getProperty("portal.data", "stubs/portal-data.json")));
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                server.createContext("/", portal::handle);
                serve(server);
                sInstance = portal;
            } catch (IOException e) {
                throw new IllegalStateException("portal stand-in could not start", e);
            }
        }
        return sInstance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Portal stand-in at " + BASE_URL);
        Thread.currentThread().join();
    }

    /** Starts the server on daemon threads (the dispatcher inherits its starter's daemon flag). */
    static void serve(HttpServer server) {
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static JsonObject load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    static void send(HttpExchange exchange, int status, JsonElement answer) throws IOException {
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    PortalServer(File dataFile) throws IOException {
        data = load(dataFile);
        for (JsonElement e : data.getAsJsonArray("stops")) {
            mStops.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement s : data.getAsJsonArray("services")) {
            for (JsonElement r : s.getAsJsonObject().getAsJsonArray("routes")) {
                Route route = new Route();
                route.json = r.getAsJsonObject();
                route.serviceId = s.getAsJsonObject().get("id").getAsInt();
                JsonArray path = route.json.getAsJsonArray("path");
                for (JsonElement p : path) {
                    route.points.add(p.isJsonArray() ? new double[]{p.getAsJsonArray().get(0).getAsDouble(),
                            p.getAsJsonArray().get(1).getAsDouble()} : position(stop(p.getAsInt())));
                }
                route.distances = new double[path.size()];
                for (int i = 0; i < path.size(); i++) {
                    route.distances[i] = i == 0 ? 0 : route.distances[i - 1] + distance(route.points.get(i - 1), route.points.get(i));
                    if (!path.get(i).isJsonArray()) {
                        route.stops.add(path.get(i).getAsInt());
                        route.stopDistances.add(route.distances[i]);
                    }
                }
                for (JsonElement a : route.json.getAsJsonArray("announcements")) {
                    route.announcements.add(a.getAsJsonObject());
                }
                mRoutes.put(route.json.get("id").getAsInt(), route);
            }
        }
        for (JsonElement a : data.getAsJsonArray("announcements")) {
            announcements.add(a.getAsJsonObject());
        }
    }

    ////////////////////////////////////////////////////////////////////
    // test surface

    /** The server's clock: the real one plus what advance added. */
    public synchronized long now() {
        return System.currentTimeMillis() + mOffset;
    }

    public synchronized void advance(long millis) {
        mOffset += millis;
    }

    /** The live list of a user's alerts (made empty when the user has none). */
    public synchronized List<JsonObject> alertsOf(String uid) {
        return mAlerts.computeIfAbsent(uid, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** What the user sent with register and PUT portal/native/users/{uid}; null if unknown. */
    public synchronized JsonObject userOf(String uid) {
        return mUsers.get(uid);
    }

    /** Adds an alert as POST portal/native/users/{uid}/alerts does, and returns it. */
    public synchronized JsonObject addAlert(String uid, int stopId, int routeId, String time, String days) {
        JsonObject alert = new JsonObject();
        alert.addProperty("id", mLastAlertId + 1);
        setAlert(alert, stopId, routeId, time, days);
        mLastAlertId++;
        alertsOf(uid).add(alert);
        return alert;
    }

    ////////////////////////////////////////////////////////////////////
    // the calls

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String call = exchange.getRequestMethod() + " " + path.replaceFirst("^/portal/", "");
        requests.add(exchange.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (delayMillis > 0) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        JsonElement answer;
        int status = 200;
        try {
            String key = exchange.getRequestHeaders().getFirst("api-key");
            if (key == null) {
                throw new Failure("missing api-key");
            } else if (!API_KEY.equals(key)) {
                throw new Failure("invalid api-key");
            }
            answer = answer(call, query(rawQuery), body);
            if (answer == null) {
                status = 404;
                answer = error("no such call: " + exchange.getRequestMethod() + " " + path);
            }
        } catch (Failure e) {
            answer = error(e.getMessage());
        } catch (RuntimeException e) {
            // a body or parameter of the wrong shape
            System.err.println("PortalServer: " + call + ": " + e);
            answer = error("malformed request: " + e.getMessage());
        }
        send(exchange, status, answer);
    }

    private static Matcher match(String regex, String call) {
        Matcher m = Pattern.compile(regex).matcher(call);
        return m.matches() ? m : null;
    }

    private synchronized JsonElement answer(String call, Map<String, String> q, String body) {
        Matcher m;
        if (call.equals("POST native/users/register")) {
            String uid = UUID.randomUUID().toString();
            mUsers.put(uid, new JsonObject());
            JsonObject answer = new JsonObject();
            answer.addProperty("id", uid);
            return answer;
        } else if (call.equals("GET native/cfg")) {
            return data.get("configuration");
        } else if ((m = match("PUT native/users/([^/]+)", call)) != null) {
            JsonObject user = body(body);
            if (!user.has("deviceInfo")) {
                throw new Failure("deviceInfo missing");
            }
            JsonObject stored = mUsers.computeIfAbsent(m.group(1), k -> new JsonObject());
            for (Map.Entry<String, JsonElement> e : user.entrySet()) {
                stored.add(e.getKey(), e.getValue());
            }
            JsonObject answer = stored.deepCopy();
            answer.addProperty("id", m.group(1));
            return answer;
        } else if ((m = match("GET native/users/([^/]+)/alerts", call)) != null) {
            return array(alertsOf(m.group(1)));
        } else if ((m = match("POST native/users/([^/]+)/alerts", call)) != null) {
            JsonObject a = body(body);
            return addAlert(m.group(1), idOf(a, "stop"), idOf(a, "route"), string(a, "time"), string(a, "days"));
        } else if ((m = match("(PUT|DELETE) native/users/([^/]+)/alerts/(\\d{1,9})", call)) != null) {
            List<JsonObject> alerts = alertsOf(m.group(2));
            int id = Integer.parseInt(m.group(3));
            JsonObject alert = alerts.stream().filter(a -> a.get("id").getAsInt() == id).findFirst()
                    .orElseThrow(() -> new Failure("alert " + id + " not found"));
            if (m.group(1).equals("DELETE")) {
                alerts.remove(alert);
                JsonObject answer = new JsonObject();
                answer.addProperty("id", id);
                answer.addProperty("deleted", true);
                return answer;
            }
            JsonObject a = body(body);
            setAlert(alert,
                    a.has("stop") ? idOf(a, "stop") : alert.getAsJsonObject("stop").get("id").getAsInt(),
                    a.has("route") ? idOf(a, "route") : alert.getAsJsonObject("route").get("id").getAsInt(),
                    string(a, "time"),
                    a.has("days") ? string(a, "days") : alert.get("days").getAsString());
            return alert;
        } else if (call.equals("GET native/announcements")) {
            return array(announcements);
        } else if (call.equals("GET services")) {
            JsonArray services = new JsonArray();
            for (JsonElement s : data.getAsJsonArray("services")) {
                JsonObject service = new JsonObject();
                service.add("id", s.getAsJsonObject().get("id"));
                service.add("name", s.getAsJsonObject().get("name"));
                JsonArray routes = new JsonArray();
                for (Route route : mRoutes.values()) {
                    if (route.serviceId == service.get("id").getAsInt()) {
                        routes.add(routeJson(route));
                    }
                }
                service.add("routes", routes);
                services.add(service);
            }
            return services;
        } else if (call.equals("GET stops/search")) {
            return q.containsKey("q") ? findStops(q.get("q"))
                    : findStops(number(q, "lat"), number(q, "lon"), number(q, "distance"));
        } else if ((m = match("GET stops/rtpi/(\\d{1,9})/routes", call)) != null) {
            // every stop under that number (the bays of one stop), their routes once each
            int rtpi = Integer.parseInt(m.group(1));
            JsonArray routes = new JsonArray();
            mStops.values().stream().filter(s -> s.get("rtpiNumber").getAsInt() == rtpi)
                    .forEach(s -> stopRoutes(s.get("id").getAsInt()).forEach(r -> {
                        if (!routes.contains(r)) {
                            routes.add(r);
                        }
                    }));
            if (routes.size() == 0) {
                throw new Failure("stop with rtpi number " + rtpi + " not found");
            }
            return routes;
        } else if ((m = match("GET stops/(\\d{1,9})/routes", call)) != null) {
            return stopRoutes(Integer.parseInt(m.group(1)));
        } else if ((m = match("GET stops/(\\d{1,9})/arrivals", call)) != null) {
            return arrivals(Integer.parseInt(m.group(1)), q.containsKey("routeId") ? (int) number(q, "routeId") : 0);
        } else if (call.equals("GET routes/search")) {
            if (!q.containsKey("q")) {
                throw new Failure("q missing");
            }
            JsonArray routes = new JsonArray();
            for (Route route : mRoutes.values()) {
                if (contains(route.json.get("name").getAsString(), q.get("q"))) {
                    routes.add(routeJson(route));
                }
            }
            return routes;
        } else if ((m = match("GET routes/(\\d{1,9})(/stops|/vehicles|/shapes|/announcements)?", call)) != null) {
            Route route = route(Integer.parseInt(m.group(1)));
            String part = m.group(2) == null ? "" : m.group(2);
            switch (part) {
                case "/stops":
                    JsonArray stops = new JsonArray();
                    for (int stopId : route.stops) {
                        stops.add(stopJson(stopId));
                    }
                    return stops;
                case "/vehicles":
                    return vehicles(route.json.get("id").getAsInt());
                case "/shapes":
                    JsonObject shape = new JsonObject();
                    shape.addProperty("line", encode(route.points));
                    JsonArray shapes = new JsonArray();
                    shapes.add(shape);
                    return shapes;
                case "/announcements":
                    return array(route.announcements);
                default:
                    return routeJson(route);
            }
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////
    // answers computed from the data and the clock

    /** The stops whose name or rtpi number contains the text, ignoring case. */
    public synchronized JsonArray findStops(String text) {
        JsonArray stops = new JsonArray();
        for (JsonObject stop : mStops.values()) {
            if (contains(stop.get("name").getAsString(), text) || contains(stop.get("rtpiNumber").getAsString(), text)) {
                stops.add(stopJson(stop.get("id").getAsInt()));
            }
        }
        return stops;
    }

    /** The stops within meters of the point, nearest first. */
    public synchronized JsonArray findStops(double lat, double lon, double meters) {
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject stop : mStops.values()) {
            if (distance(new double[]{lat, lon}, position(stop)) <= meters) {
                near.add(stop);
            }
        }
        near.sort(Comparator.comparingDouble(stop -> distance(new double[]{lat, lon}, position(stop))));
        JsonArray stops = new JsonArray();
        for (JsonObject stop : near) {
            stops.add(stopJson(stop.get("id").getAsInt()));
        }
        return stops;
    }

    /** The vehicles on the route now: each runs the path in runSeconds, spaced evenly, and starts over. */
    public synchronized JsonArray vehicles(int routeId) {
        Route route = route(routeId);
        long now = now();
        JsonArray vehicles = new JsonArray();
        JsonArray listed = route.json.getAsJsonArray("vehicles");
        for (int i = 0; i < listed.size(); i++) {
            JsonObject v = listed.get(i).getAsJsonObject();
            double[] at = pointAt(route, route.distances[route.distances.length - 1] * phase(route, i, now) / runSeconds(route));
            JsonObject vehicle = new JsonObject();
            vehicle.add("id", v.get("id"));
            vehicle.add("name", v.get("name"));
            vehicle.addProperty("passengerLoad", load(v.get("id").getAsInt(), now));
            vehicle.add("capacity", v.get("capacity"));
            vehicle.addProperty("lat", at[0]);
            vehicle.addProperty("lon", at[1]);
            vehicle.addProperty("lastUpdated", LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).format(LAST_UPDATED));
            vehicles.add(vehicle);
        }
        return vehicles;
    }

    /**
     * Arrivals at the stop, soonest first: one per live vehicle of the route (all routes of the
     * stop for routeId 0), or for a route without vehicles the next three timetable trips.
     */
    public synchronized JsonArray arrivals(int stopId, int routeId) {
        stop(stopId);
        List<JsonObject> arrivals = new ArrayList<>();
        long now = now();
        for (Route route : routeId == 0 ? mRoutes.values() : List.of(route(routeId))) {
            int index = route.stops.indexOf(stopId);
            if (index < 0) {
                continue;
            }
            double run = runSeconds(route);
            double stopPhase = run * route.stopDistances.get(index) / route.distances[route.distances.length - 1];
            JsonObject pattern = new JsonObject();
            pattern.add("id", route.json.get("id"));
            pattern.add("name", route.json.get("name"));
            pattern.add("direction", route.json.get("direction"));
            JsonArray vehicles = route.json.getAsJsonArray("vehicles");
            if (vehicles.size() > 0) {
                for (int i = 0; i < vehicles.size(); i++) {
                    JsonObject v = vehicles.get(i).getAsJsonObject();
                    JsonObject vehicle = new JsonObject();
                    vehicle.add("id", v.get("id"));
                    vehicle.add("name", v.get("name"));
                    vehicle.addProperty("passengerLoad", load(v.get("id").getAsInt(), now));
                    arrivals.add(arrival(vehicle, pattern, v.get("capacity").getAsInt(),
                            mod(stopPhase - phase(route, i, now), run), false));
                }
            } else {
                // timetable: a trip leaves the first stop every headwaySeconds from local midnight
                double headway = route.json.get("headwaySeconds").getAsDouble();
                LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault());
                double secondsOfDay = local.toLocalTime().toNanoOfDay() / 1e9;
                JsonObject noVehicle = new JsonObject();
                noVehicle.addProperty("id", 0);
                noVehicle.addProperty("name", "");
                noVehicle.addProperty("passengerLoad", 0);
                for (int trip = 0; trip < 3; trip++) {
                    arrivals.add(arrival(noVehicle, pattern, 0, mod(stopPhase - secondsOfDay, headway) + trip * headway, true));
                }
            }
        }
        arrivals.sort(Comparator.comparingInt(a -> a.get("secondsToArrival").getAsInt()));
        return array(arrivals);
    }

    private static JsonObject arrival(JsonObject vehicle, JsonObject pattern, int capacity, double seconds, boolean scheduled) {
        JsonObject arrival = new JsonObject();
        arrival.add("vehicle", vehicle);
        arrival.add("pattern", pattern);
        arrival.addProperty("capacity", capacity);
        arrival.addProperty("secondsToArrival", (int) seconds);
        arrival.addProperty("schedulePrediction", scheduled);
        return arrival;
    }

    private JsonArray stopRoutes(int stopId) {
        stop(stopId);
        JsonArray routes = new JsonArray();
        for (Route route : mRoutes.values()) {
            if (route.stops.contains(stopId)) {
                routes.add(routeJson(route));
            }
        }
        return routes;
    }

    /** Seconds into its run the route's vehicle number index is at time now. */
    private double phase(Route route, int index, long now) {
        double run = runSeconds(route);
        return mod(now / 1000.0 + run * index / route.json.getAsJsonArray("vehicles").size(), run);
    }

    /** Passenger load between 0.1 and 0.9, drifting with the clock. */
    private static double load(int vehicleId, long now) {
        double load = 0.5 + 0.4 * Math.sin(2 * Math.PI * (now / 1800000.0 + vehicleId * 0.29));
        return Math.round(load * 100) / 100.0;
    }

    private double[] pointAt(Route route, double meters) {
        for (int i = 1; i < route.points.size(); i++) {
            if (meters <= route.distances[i] || i == route.points.size() - 1) {
                double length = route.distances[i] - route.distances[i - 1];
                double f = length == 0 ? 0 : Math.min(1, (meters - route.distances[i - 1]) / length);
                double[] a = route.points.get(i - 1);
                double[] b = route.points.get(i);
                return new double[]{a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1])};
            }
        }
        return route.points.get(0);
    }

    private static double runSeconds(Route route) {
        return route.json.get("runSeconds").getAsDouble();
    }

    private static double mod(double a, double b) {
        return ((a % b) + b) % b;
    }

    /** Great-circle distance in metres. */
    static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline format. */
    static String encode(List<double[]> points) {
        StringBuilder line = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lon = Math.round(p[1] * 1e5);
            encode(line, lat - lastLat);
            encode(line, lon - lastLon);
            lastLat = lat;
            lastLon = lon;
        }
        return line.toString();
    }

    private static void encode(StringBuilder line, long value) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            line.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        line.append((char) (value + 63));
    }

    ////////////////////////////////////////////////////////////////////
    // objects as the app reads them

    private JsonObject routeJson(Route route) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"id", "name", "color", "shortName", "scheduleLink", "direction"}) {
            json.add(key, route.json.get(key));
        }
        return json;
    }

    private JsonObject stopJson(int stopId) {
        JsonObject json = stop(stopId).deepCopy();
        json.addProperty("routesCount", mRoutes.values().stream().filter(r -> r.stops.contains(stopId)).count());
        return json;
    }

    private void setAlert(JsonObject alert, int stopId, int routeId, String time, String days) {
        if (!TIME.matcher(time).matches()) {
            throw new Failure("time must be HH:mm: " + time);
        }
        if (!DAYS.matcher(days).matches()) {
            throw new Failure("days must be day names joined by |: " + days);
        }
        JsonObject stop = stopJson(stopId);
        JsonObject route = routeJson(route(routeId));
        alert.add("stop", stop);
        alert.add("route", route);
        alert.addProperty("time", time);
        alert.addProperty("days", days);
    }

    private JsonObject stop(int stopId) {
        JsonObject stop = mStops.get(stopId);
        if (stop == null) {
            throw new Failure("stop " + stopId + " not found");
        }
        return stop;
    }

    private Route route(int routeId) {
        Route route = mRoutes.get(routeId);
        if (route == null) {
            throw new Failure("route " + routeId + " not found");
        }
        return route;
    }

    private static double[] position(JsonObject stop) {
        return new double[]{stop.get("lat").getAsDouble(), stop.get("lon").getAsDouble()};
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        synchronized (list) {
            list.forEach(array::add);
        }
        return array;
    }

    private static JsonObject body(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure("malformed body");
        }
    }

    /** The id of the nested object key (a number, or a string of one). */
    private static int idOf(JsonObject body, String key) {
        try {
            return body.getAsJsonObject(key).get("id").getAsInt();
        } catch (RuntimeException e) {
            throw new Failure("malformed body: " + key + ".id missing");
        }
    }

    private static String string(JsonObject body, String key) {
        if (!body.has(key) || !body.get(key).isJsonPrimitive()) {
            throw new Failure("malformed body: " + key + " missing");
        }
        return body.get(key).getAsString();
    }

    private static double number(Map<String, String> q, String key) {
        try {
            return Double.parseDouble(q.get(key));
        } catch (RuntimeException e) {
            throw new Failure("parameter " + key + " missing or not a number");
        }
    }
}
