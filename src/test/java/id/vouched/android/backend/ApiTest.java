/*
 * Runs the API class's session and authentication calls through a real Volley queue against a
 * local stub API server under Robolectric, and checks the jobs, errors, request bodies and
 * analytics events that come back. Each test starts a fresh stub on a free port and a new queue,
 * and tearDown stops both. The helpers turn the callback-style calls into return values: a
 * callback fills an AtomicReference, and await polls it while idling the main looper so the posted
 * callbacks run. The event test points the session event singleton at a stub Amplitude server
 * through a system property, then restores the property afterwards.
 */
package id.vouched.android.backend;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import id.vouched.android.VouchedSessionParameters;
import id.vouched.android.kt.event.SessionEventManager;
import id.vouched.android.model.AuthenticationResponse;
import id.vouched.android.model.Job;
import id.vouched.android.model.JobProperty;
import id.vouched.android.model.JobResponse;
import id.vouched.android.model.Params;
import id.vouched.android.model.RequestType;
import id.vouched.android.model.Stage;
import id.vouched.android.model.error.InvalidApiKeyError;
import id.vouched.android.model.error.InvalidRequestError;
import id.vouched.android.model.error.InvalidUrlError;
import id.vouched.android.model.error.ServerError;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.amplitude.AmplitudeServer;
import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * The stub server is started with this key, so a request with any other key is refused as
     * InvalidApiKeyError.
     */
    private static final String KEY = "pub-key";
    /**
     * Session parameters with nothing set, used wherever callback URL, group or properties do not
     * matter.
     */
    private static final VouchedSessionParameters NO_PARAMS = new VouchedSessionParameters.Builder().build();
    private ApiServer server;
    private String url;
    private RequestQueue queue;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, and the url below is built from the port the
        // server reports.
        server = ApiServer.start(0, KEY);
        url = "http://127.0.0.1:" + server.port();
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        queue.stop();
        server.stop();
    }

    /**
     * Polls until the supplier gives a non-null value or 10 s pass. Each pass idles the paused
     * Robolectric main looper so that callbacks posted to it run, then sleeps 20 ms to let network
     * threads progress. On timeout it fails with "no answer in time". The supplier is read again
     * for the return, so a supplier that builds its answer (such as the event list) returns a
     * current copy.
     */
    private static <T> T await(Supplier<T> got) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (got.get() == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no answer in time", got.get());
        return got.get();
    }

    private JobResponse session(String key, String apiUrl, VouchedSessionParameters sp, Stage stage,
                                String token, Params params) throws InterruptedException {
        AtomicReference<JobResponse> r = new AtomicReference<>();
        // The request type is always ID_VERIFICATION, which the failing-server test sees as
        // "id-verification" in the body.
        API.jobSession(RequestType.ID_VERIFICATION, queue, sp, key, apiUrl, stage, token, params, r::set);
        return await(r::get);
    }

    private AuthenticationResponse authenticate(String jobId, String photo) throws InterruptedException {
        AtomicReference<AuthenticationResponse> r = new AtomicReference<>();
        // Always uses the shared key and server URL, and always passes true for the flag that the
        // unknown-job test reads back as matchId.
        API.authentication(queue, KEY, url, jobId, photo, true, r::set);
        return await(r::get);
    }

    private static String photo(String content) {
        // NO_WRAP keeps the Base64 text on one line, and equal input strings give equal photos,
        // which the authentication matches depend on.
        return Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private Job frontId(String idPhoto) throws InterruptedException {
        Params p = new Params.Builder().withFirstName("Jane").withLastName("Doe")
                .withBirthDate("1990-01-02").withIdPhoto(idPhoto).build();
        // A null token starts a new job; the returned job's token is what a later stage passes to
        // continue it.
        JobResponse r = session(KEY, url, NO_PARAMS, Stage.FRONT_ID, null, p);
        assertNull(r.getError());
        return r.getJob();
    }

    /** An ID stage starts a job; the next stage with its token continues it; each success is an event. */
    @Test
    public void stagesBuildOneJobAndReportSuccessEvents() throws Exception {
        // Saved so that the finally block can restore or clear the property whatever the test does
        // to it.
        String oldUrl = System.getProperty("vouched.amplitude.url");
        AmplitudeServer amplitude = AmplitudeServer.start(0);
        // Reflection clears the private static INSTANCE so that the manager created during this
        // test can take the stub Amplitude URL set next.
        Field instance = SessionEventManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        System.setProperty("vouched.amplitude.url", amplitude.url());
        try {
            Job job = frontId(photo("front"));
            assertTrue(job.getResult().isSuccess());
            assertEquals("Jane", job.getResult().getFirstName());
            assertEquals("Doe", job.getResult().getLastName());
            assertEquals("1990-01-02", job.getResult().getBirthDate());
            assertEquals("id", job.getResult().getType());

            // back stage without a back photo and a barcode lacking the names: errors and signals
            Params back = new Params.Builder().withBarcodeText("SMITH JOHN").build();
            // Passing the front job's token continues that job: the id is unchanged and the first
            // name from the front stage is kept.
            Job next = session(KEY, url, NO_PARAMS, Stage.BACK_ID, job.getToken(), back).getJob();
            assertEquals(job.getId(), next.getId());
            assertEquals("Jane", next.getResult().getFirstName());
            assertFalse(next.getResult().isSuccess());
            assertEquals("InvalidBackIdPhotoError", next.getErrors()[0].getType());
            assertEquals("BarcodeNameMismatch", next.getSignals()[0].getType());

            // Waits until at least two events have arrived, then asserts exactly two, one for each
            // successful session call.
            List<JsonObject> events = await(() -> amplitude.events().size() >= 2 ? amplitude.events() : null);
            assertEquals(2, events.size());
            JsonObject first = events.get(0).getAsJsonObject("event_properties");
            JsonObject second = events.get(1).getAsJsonObject("event_properties");
            assertEquals("API_SESSION_REQUEST_SUCCESS", events.get(0).get("event_type").getAsString());
            assertEquals("FRONT_ID", first.get("stage").getAsString());
            assertEquals("id", first.get("documentType").getAsString());
            // The front stage had no errors or signals, so its event carries only stage and
            // documentType.
            assertEquals(2, first.size());
            assertEquals("BACK_ID", second.get("stage").getAsString());
            assertEquals("drivers-license", second.get("documentType").getAsString());
            // Each error and each signal on the job becomes a true boolean property named with an
            // error_ or signal_ prefix plus its type.
            assertTrue(second.get("error_InvalidBackIdPhotoError").getAsBoolean());
            assertTrue(second.get("signal_BarcodeNameMismatch").getAsBoolean());
        } finally {
            if (oldUrl == null) System.clearProperty("vouched.amplitude.url");
            else System.setProperty("vouched.amplitude.url", oldUrl);
            amplitude.stop();
        }
    }

    /** Authentication matches the job's own photo only; an unknown job is a refused request. */
    @Test
    public void authenticationComparesWithTheJobsPhoto() throws Exception {
        Job job = frontId(photo("front"));
        AuthenticationResponse same = authenticate(job.getId(), photo("front"));
        assertNull(same.getError());
        assertTrue(same.getResult().isMatch());
        // Identical photo content gives a match with a score of exactly 1.
        assertEquals(1f, same.getResult().getScore(), 0f);
        assertFalse(authenticate(job.getId(), photo("other")).getResult().isMatch());

        // For an id the stub does not know, the result is null and the error's message is the JSON
        // body that was sent, so id and matchId can be read back from it.
        AuthenticationResponse unknown = authenticate("no-such-job", photo("front"));
        assertNull(unknown.getResult());
        assertTrue(unknown.getError() instanceof InvalidRequestError);
        JsonObject sent = JsonParser.parseString(unknown.getError().getMessage()).getAsJsonObject();
        assertEquals("no-such-job", sent.get("id").getAsString());
        assertTrue(sent.get("matchId").getAsBoolean());
    }

    /** Wrong key, unreachable host and a failing server each give their own VouchedError. */
    @Test
    public void failuresMapToVouchedErrors() throws Exception {
        Params p = new Params.Builder().withIdPhoto(photo("front")).build();
        JobResponse badKey = session("wrong", url, NO_PARAMS, Stage.FRONT_ID, null, p);
        assertNull(badKey.getJob());
        assertTrue(badKey.getError() instanceof InvalidApiKeyError);

        // Opening and then closing a socket on port 0 yields a port with nothing listening, so the
        // connection is refused and maps to InvalidUrlError.
        int unused;
        try (ServerSocket s = new ServerSocket(0)) {
            unused = s.getLocalPort();
        }
        JobResponse noHost = session(KEY, "http://127.0.0.1:" + unused, NO_PARAMS, Stage.FRONT_ID, null, p);
        assertTrue(noHost.getError() instanceof InvalidUrlError);

        // a server answering 500 records what the SDK sends
        AtomicReference<String> body = new AtomicReference<>();
        AtomicReference<String> token = new AtomicReference<>();
        // A plain JDK HttpServer on loopback that answers every path with a 500 response and keeps
        // the session token header and body of the latest request.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", ex -> {
            // getFirst returns null when the header is absent, which overwrites the earlier token;
            // the last check in this test relies on that.
            token.set(ex.getRequestHeaders().getFirst("x-session-token"));
            body.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The declared length of 2 matches the two-byte "{}" body written next.
            ex.sendResponseHeaders(500, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        failing.start();
        try {
            String failingUrl = "http://127.0.0.1:" + failing.getAddress().getPort();
            VouchedSessionParameters sp = new VouchedSessionParameters.Builder()
                    .withCallbackURL("https://app.example/cb").withGroupId("grp-1")
                    .withProperties(new JobProperty[]{new JobProperty("ref", "42")}).build();
            // The FACE stage with token "tok-1" shows how the request is formed: the token goes in
            // x-session-token, groupId is sent as accountGroupSid, and each JobProperty becomes a
            // name/value object in the properties array.
            JobResponse r = session(KEY, failingUrl, sp, Stage.FACE, "tok-1", p);
            assertTrue(r.getError() instanceof ServerError);
            assertEquals("tok-1", token.get());
            JsonObject sent = JsonParser.parseString(body.get()).getAsJsonObject();
            assertEquals("id-verification", sent.get("type").getAsString());
            assertEquals("face", sent.get("stage").getAsString());
            assertEquals("https://app.example/cb", sent.get("callbackURL").getAsString());
            assertEquals("grp-1", sent.get("accountGroupSid").getAsString());
            JsonObject prop = sent.getAsJsonArray("properties").get(0).getAsJsonObject();
            assertEquals("ref", prop.get("name").getAsString());
            assertEquals("42", prop.get("value").getAsString());

            // no token header and no properties key when there are none
            session(KEY, failingUrl, new VouchedSessionParameters.Builder()
                    .withProperties(new JobProperty[0]).build(), Stage.FRONT_ID, null, p);
            // A null token sends no header, and an empty property array leaves the properties key
            // out of the body altogether.
            assertNull(token.get());
            assertFalse(JsonParser.parseString(body.get()).getAsJsonObject().has("properties"));
        } finally {
            failing.stop(0);
        }
    }
}
