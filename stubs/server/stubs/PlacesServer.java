/*
 * Builds one server per JVM. start() loads the places once, giving each an id and a reference,
 * then sends every request to handle. handle reads the path and the query, waits delayMillis if
 * that is set, and writes one JSON answer through PortalServer.send. After construction mPlaces is
 * only read. delayMillis is volatile, so a change made on a test thread is seen by the thread that
 * answers.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Google Places (maps.googleapis.com): HTTPS on 127.0.0.1:443 with the certificate
 * in target/places.jks (system property places.keystore, password changeit), answering the two
 * calls the app makes, place/autocomplete/json and place/details/json, from the "places" of
 * stubs/portal-data.json. The test JVM resolves maps.googleapis.com to 127.0.0.1 through its
 * hosts file (see pom.xml).
 */
public class PlacesServer {
    public static final int PORT = 443;

    /**
     * Set only after the server was created and handed to PortalServer.serve, so a failed start
     * leaves it null and a later start() tries again.
     */
    private static PlacesServer sInstance;

    /** Milliseconds each answer waits before it is sent, for tests of late answers. */
    public volatile long delayMillis;

    private final List<JsonObject> mPlaces = new ArrayList<>();

    /**
     * Synchronized so two callers cannot both try to bind port 443.
     */
    public static synchronized PlacesServer start() {
        if (sInstance == null) {
            try {
                PlacesServer places = new PlacesServer(new File(System.getProperty("portal.data", "stubs/portal-data.json")));
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext(
                        new File(System.getProperty("places.keystore", "target/places.jks")))));
                // Every path comes here, and handle itself answers 404 for any path other than the
                // two calls.
                server.createContext("/", places::handle);
                PortalServer.serve(server);
                sInstance = places;
            } catch (IOException | GeneralSecurityException e) {
                // A missing keystore, a wrong password or a port already in use all end here,
                // unchecked.
                throw new IllegalStateException("places stand-in could not start", e);
            }
        }
        return sInstance;
    }

    /**
     * The same password opens the store and its keys. Null trust managers and random source take
     * the defaults, so the server presents its certificate and asks none of clients.
     */
    private static SSLContext sslContext(File keystore) throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    PlacesServer(File dataFile) throws IOException {
        JsonArray places = PortalServer.load(dataFile).getAsJsonArray("places");
        for (int i = 0; i < places.size(); i++) {
            // the id and the reference come from the place's position in the data
            JsonObject place = places.get(i).getAsJsonObject().deepCopy();
            // For example, the third entry gets "place-3" and "ref-place-3"; the deep copy leaves
            // the loaded data untouched.
            place.addProperty("id", "place-" + (i + 1));
            place.addProperty("reference", "ref-place-" + (i + 1));
            mPlaces.add(place);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        // Neither call reads a body, so it is closed unread.
        exchange.getRequestBody().close();
        // The delay is read per request, so a test can change it between requests. An interrupt
        // ends the wait early but the answer is still sent, with the flag restored.
        if (delayMillis > 0) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Map<String, String> q = PortalServer.query(rawQuery);
        JsonObject answer = new JsonObject();
        int status = 200;
        // Checks run in this order: an unknown path gives HTTP 404, then a missing or empty key
        // gives REQUEST_DENIED with HTTP 200, and only then is the call answered.
        if (!path.equals("/maps/api/place/autocomplete/json") && !path.equals("/maps/api/place/details/json")) {
            status = 404;
            answer.addProperty("status", "NOT_FOUND");
        } else if (q.get("key") == null || q.get("key").isEmpty()) {
            answer.addProperty("error_message", "This service requires an API key.");
            answer.addProperty("status", "REQUEST_DENIED");
        } else if (path.endsWith("/autocomplete/json")) {
            // Matching is a case-insensitive substring test on the description, so "PARK" matches
            // "Central park". Empty input gives no predictions and INVALID_REQUEST, and no match
            // gives ZERO_RESULTS.
            String input = q.getOrDefault("input", "").toLowerCase(Locale.ROOT);
            JsonArray predictions = new JsonArray();
            for (JsonObject place : mPlaces) {
                if (!input.isEmpty() && place.get("description").getAsString().toLowerCase(Locale.ROOT).contains(input)) {
                    JsonObject prediction = new JsonObject();
                    for (String key : new String[]{"description", "id", "reference"}) {
                        prediction.add(key, place.get(key));
                    }
                    predictions.add(prediction);
                }
            }
            answer.add("predictions", predictions);
            answer.addProperty("status", input.isEmpty() ? "INVALID_REQUEST" : predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        } else {
            // Takes the first place whose reference equals the parameter; a missing reference
            // matches none, which gives NOT_FOUND with HTTP 200.
            JsonObject place = mPlaces.stream().filter(p -> p.get("reference").getAsString().equals(q.get("reference")))
                    .findFirst().orElse(null);
            if (place == null) {
                answer.addProperty("status", "NOT_FOUND");
            } else {
                // The result nests lat and lng under geometry.location and gives the description
                // as formatted_address.
                JsonObject location = new JsonObject();
                location.add("lat", place.get("lat"));
                location.add("lng", place.get("lng"));
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                JsonObject result = new JsonObject();
                result.add("id", place.get("id"));
                result.add("formatted_address", place.get("description"));
                result.add("geometry", geometry);
                answer.add("result", result);
                answer.addProperty("status", "OK");
            }
        }
        PortalServer.send(exchange, status, answer);
    }
}
