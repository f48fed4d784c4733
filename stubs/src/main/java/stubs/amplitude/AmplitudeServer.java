/*
 * Stand-in for Amplitude's HTTP API v2 (POST /2/httpapi), which AmplitudeAPIImpl posts session
 * events to; the real service is not reachable here. It listens on 127.0.0.1 only and keeps the
 * events it accepts so a host can read them back.
 *
 * Start: `java -cp <classes>:<gson.jar> stubs.amplitude.AmplitudeServer <port>`, or in-process with
 * AmplitudeServer.start(0); then point the SDK at it with
 * -Dvouched.amplitude.url=http://127.0.0.1:<port>/2/httpapi (or System.setProperty, see url()).
 */
package stubs.amplitude;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves Amplitude-style event batches over loopback HTTP; handle() checks each batch, keeps the
 * accepted events under a lock on the list, and events() copies them under that same lock.
 */
public class AmplitudeServer {
    private final HttpServer server;
    private final List<JsonObject> accepted = new ArrayList<>();

    private AmplitudeServer(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Amplitude stand-in at " + start(Integer.parseInt(args[0])).url());
    }

    /**
     * Listens on 127.0.0.1 at port, or at a free port when port is 0.
     */
    public static AmplitudeServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AmplitudeServer s = new AmplitudeServer(http);
        http.createContext("/2/httpapi", s::handle);
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/2/httpapi";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Copies of the accepted events, in arrival order.
     */
    public List<JsonObject> events() {
        List<JsonObject> copy = new ArrayList<>();
        synchronized (accepted) {
            for (JsonObject e : accepted) {
                copy.add(e.deepCopy());
            }
        }
        return copy;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        JsonObject reply = new JsonObject();
        String error = "POST".equals(ex.getRequestMethod()) ? null : "method must be POST";
        JsonArray events = null;
        if (error == null) {
            try {
                JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                events = req.get("events") != null && req.get("events").isJsonArray() ? req.getAsJsonArray("events") : null;
                // Any non-empty api_key passes here, unlike Amplitude, which rejects a key that
                // belongs to no project.
                if (!isNonEmptyString(req.get("api_key"))) {
                    error = "missing or empty api_key";
                } else if (events == null || events.isEmpty()) {
                    error = "events must be a non-empty array";
                } else {
                    for (JsonElement e : events) {
                        if (!e.isJsonObject() || !isNonEmptyString(e.getAsJsonObject().get("event_type"))) {
                            error = "every event needs an event_type";
                        } else if (!isNonEmptyString(e.getAsJsonObject().get("user_id"))
                                && !isNonEmptyString(e.getAsJsonObject().get("device_id"))) {
                            error = "every event needs a user_id or device_id";
                        }
                    }
                }
            } catch (RuntimeException e) {
                error = "invalid JSON body";
            }
        }
        if (error == null) {
            synchronized (accepted) {
                for (JsonElement e : events) {
                    accepted.add(e.getAsJsonObject());
                }
            }
            reply.addProperty("code", 200);
            reply.addProperty("events_ingested", events.size());
            reply.addProperty("payload_size_bytes", body.length);
            reply.addProperty("server_upload_time", System.currentTimeMillis());
        } else {
            reply.addProperty("code", 400);
            reply.addProperty("error", error);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(error == null ? 200 : 400, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static boolean isNonEmptyString(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && !e.getAsString().isEmpty();
    }
}
