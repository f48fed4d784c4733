/*
 * Stand-in for the identity-verification API server (not reachable here), the server that
 * id.vouched.android.backend.API posts to. It serves the two endpoints the SDK calls on loopback
 * with the JDK's HttpServer and Gson, and works on what it receives:
 *   POST /api/jobs/session           starts a job, or continues the one whose token comes in the
 *                                    x-session-token header, merging each stage's params into it
 *   POST /api/identity/authenticate  compares a posted userPhoto with the photo the job holds
 * Start it on its own: java -cp target/classes:<gson jar> stubs.api.ApiServer <port> <apiKey>
 * or in-process: ApiServer.start(0, apiKey) (port 0 takes a free port), then port() and stop().
 */
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ApiServer {
    /** The photos each stage needs, and the error type when one is missing or not base64. */
    private static final Map<String, String[]> NEEDS = new HashMap<>();
    private static final Map<String, String> PHOTO_ERRORS = new HashMap<>();
    static {
        NEEDS.put("id", new String[]{"idPhoto"});
        NEEDS.put("backId", new String[]{"backIdPhoto"});
        NEEDS.put("face", new String[]{"userPhoto"});
        NEEDS.put("confirm", new String[]{"idPhoto", "userPhoto"});
        PHOTO_ERRORS.put("idPhoto", "InvalidIdPhotoError");
        PHOTO_ERRORS.put("backIdPhoto", "InvalidBackIdPhotoError");
        PHOTO_ERRORS.put("userPhoto", "InvalidUserPhotoError");
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final String apiKey;
    private final Map<String, Job> jobsById = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Job> jobsByToken = Collections.synchronizedMap(new HashMap<>());

    /** What the server keeps of one job. Guarded by the job itself. */
    private static class Job {
        final String id = randomString();
        final String token = randomString();
        final JsonObject params = new JsonObject();
        final Set<String> stages = new LinkedHashSet<>();
        JsonElement callbackURL;
        JsonElement accountGroupSid;
        JsonElement properties;
    }

    private ApiServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/jobs/session", this::session);
        server.createContext("/api/identity/authenticate", this::authenticate);
        server.start();
    }

    /** Starts a server on 127.0.0.1 that accepts apiKey; port 0 takes any free port. */
    public static ApiServer start(int port, String apiKey) throws IOException {
        return new ApiServer(port, apiKey);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("ApiServer listening on 127.0.0.1:" + apiServer.port());
    }

    private void session(HttpExchange exchange) throws IOException {
        JsonObject body = readAuthorized(exchange);
        if (body == null) {
            return;
        }
        String stage = string(body, "stage");
        if (string(body, "type") == null || stage == null || !body.has("params")
                || !body.get("params").isJsonObject()) {
            send(exchange, 400, message("type, stage and params are required"));
            return;
        }
        if (!NEEDS.containsKey(stage)) {
            send(exchange, 400, message("unknown stage: " + stage));
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("x-session-token");
        Job job;
        if (token == null) {
            job = new Job();
            jobsById.put(job.id, job);
            jobsByToken.put(job.token, job);
        } else {
            job = jobsByToken.get(token);
            if (job == null) {
                send(exchange, 401, message("unknown session token"));
                return;
            }
        }
        JsonObject answer;
        synchronized (job) {
            job.stages.add(stage);
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("params").entrySet()) {
                job.params.add(e.getKey(), e.getValue());
            }
            if (body.has("callbackURL")) job.callbackURL = body.get("callbackURL");
            if (body.has("accountGroupSid")) job.accountGroupSid = body.get("accountGroupSid");
            if (body.has("properties")) job.properties = body.get("properties");
            answer = answer(job);
        }
        send(exchange, 200, answer);
    }

    /**
     * The job as the SDK's model/Job reads it. Errors name each photo that a stage posted so far
     * needs and the job lacks; success means there are none.
     */
    private static JsonObject answer(Job job) {
        JsonObject params = job.params;
        JsonArray errors = new JsonArray();
        Set<String> missing = new LinkedHashSet<>();
        for (String stage : job.stages) {
            for (String photo : NEEDS.get(stage)) {
                if (decode(string(params, photo)) == null) {
                    missing.add(photo);
                }
            }
        }
        for (String photo : missing) {
            errors.add(typed(PHOTO_ERRORS.get(photo), photo + " is missing or not base64"));
        }

        JsonArray signals = new JsonArray();
        String barcode = string(params, "barcodeText");
        if (barcode != null) {
            for (String name : new String[]{"firstName", "lastName"}) {
                String value = string(params, name);
                if (value != null && !barcode.toLowerCase().contains(value.toLowerCase())) {
                    signals.add(typed("BarcodeNameMismatch", "barcodeText does not contain the " + name));
                }
            }
        }

        JsonObject result = new JsonObject();
        result.addProperty("success", errors.size() == 0);
        if (decode(string(params, "idPhoto")) != null) {
            boolean hasBack = barcode != null || decode(string(params, "backIdPhoto")) != null;
            result.addProperty("type", hasBack ? "drivers-license" : "id");
        }
        result.addProperty("firstName", string(params, "firstName"));
        result.addProperty("lastName", string(params, "lastName"));
        result.addProperty("birthDate", string(params, "dob"));
        result.addProperty("hasPDF417Back", barcode != null);

        JsonObject answer = new JsonObject();
        answer.addProperty("id", job.id);
        answer.addProperty("token", job.token);
        answer.addProperty("status", job.stages.contains("confirm") ? "completed" : "active");
        answer.add("errors", errors);
        answer.add("signals", signals);
        answer.add("result", result);
        answer.add("callbackURL", job.callbackURL);
        answer.add("accountGroupSid", job.accountGroupSid);
        answer.add("properties", job.properties);
        return answer;
    }

    /**
     * Compares the posted userPhoto with the job's userPhoto, else its idPhoto, byte by byte after
     * decoding: score is the share of equal bytes at equal places over the longer photo, and only
     * the same image (score 1) matches.
     */
    private void authenticate(HttpExchange exchange) throws IOException {
        JsonObject body = readAuthorized(exchange);
        if (body == null) {
            return;
        }
        String id = string(body, "id");
        Job job = id == null ? null : jobsById.get(id);
        if (job == null) {
            send(exchange, 404, message("unknown job id: " + id));
            return;
        }
        byte[] posted = decode(string(body, "userPhoto"));
        if (posted == null) {
            send(exchange, 400, message("userPhoto is missing or not base64"));
            return;
        }
        byte[] held;
        synchronized (job) {
            held = decode(string(job.params, "userPhoto"));
            if (held == null) {
                held = decode(string(job.params, "idPhoto"));
            }
        }
        float score = 0f;
        if (held != null) {
            int same = 0;
            for (int i = 0; i < Math.min(posted.length, held.length); i++) {
                if (posted[i] == held[i]) same++;
            }
            score = (float) same / Math.max(posted.length, held.length);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("match", held != null && Arrays.equals(posted, held));
        answer.addProperty("score", score);
        send(exchange, 200, answer);
    }

    /** The JSON body of an authorized POST, or null once an error answer is sent. */
    private JsonObject readAuthorized(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, message("POST only"));
            return null;
        }
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-public-key"))) {
            send(exchange, 401, message("invalid x-api-public-key"));
            return null;
        }
        try {
            JsonElement body = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (body.isJsonObject()) {
                return body.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // answered below
        }
        send(exchange, 400, message("the body must be a JSON object"));
        return null;
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A string field of a JSON object, or null when absent, not a string, or empty. */
    private static String string(JsonObject object, String name) {
        JsonElement e = object.get(name);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            return null;
        }
        String s = e.getAsString();
        return s.isEmpty() ? null : s;
    }

    /** The bytes of a base64 photo (line breaks allowed), or null when absent, empty or not base64. */
    private static byte[] decode(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
            return bytes.length > 0 ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JsonObject typed(String type, String message) {
        JsonObject o = message(message);
        o.addProperty("type", type);
        return o;
    }

    private static JsonObject message(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    private static String randomString() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
