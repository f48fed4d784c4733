/*
 * Tests how SessionEventManager delivers session events to Amplitude: the JSON fields, event
 * numbering, the job id, keeping and retrying events while the endpoint is down, and batch order
 * after a failed post. The Kotlin singleton is cleared through reflection both before and after
 * each test, and the URL system property is restored. Each test therefore builds its own manager
 * with a 200 ms retry delay and the IO dispatcher. Two tests use the real AmplitudeAPIImpl aimed
 * at a stub server; the third passes a lambda AmplitudeAPI that records the event ids of each
 * batch and chooses whether the post succeeds.
 */
package id.vouched.android.kt.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;

import id.vouched.android.event.AmplitudeAPI;
import id.vouched.android.event.AmplitudeAPIImpl;
import id.vouched.android.event.SessionEventType;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kotlinx.coroutines.Dispatchers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.amplitude.AmplitudeServer;

@RunWith(RobolectricTestRunner.class)
public class SessionEventManagerTest {
    /**
     * Name of the system property through which the endpoint URL is set for each test.
     */
    private static final String URL = "vouched.amplitude.url";
    private String oldUrl;
    private AmplitudeServer server;

    @Before
    public void setUp() throws Exception {
        oldUrl = System.getProperty(URL);
        resetInstance();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        if (oldUrl == null) System.clearProperty(URL);
        else System.setProperty(URL, oldUrl);
        // Cleared again on the way out, so that a later test class gets a new manager with its own
        // arguments.
        resetInstance();
    }

    /** The singleton may exist from another test class; a new one takes the arguments below. */
    private static void resetInstance() throws Exception {
        Field instance = SessionEventManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static SessionEventManager manager(AmplitudeAPI api) {
        // The 200 ms argument is the retry delay that the down-server test waits past.
        return SessionEventManager.Companion.getInstance(api, 200L, Dispatchers.getIO());
    }

    /**
     * Only sleeps between polls, with no looper idling, and fails with "not in time" after 10 s.
     */
    private static <T> T await(Supplier<T> got) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (got.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull("not in time", got.get());
        return got.get();
    }

    private List<JsonObject> awaitEvents(int n) throws InterruptedException {
        return await(() -> server.events().size() >= n ? server.events() : null);
    }

    /** Events reach Amplitude with snake_case fields, numbered, the job id once set (as UTF-8), and their properties. */
    @Test
    public void eventsArriveAsAmplitudeEvents() throws Exception {
        server = AmplitudeServer.start(0);
        System.setProperty(URL, server.url());
        SessionEventManager m = manager(AmplitudeAPIImpl.getInstance());
        m.sendEvent(SessionEventType.SessionStarted);
        // A non-ASCII id checks that it reaches the server intact as UTF-8. It appears as user_id
        // only on events sent after it was set.
        m.setJobId("j\u00f6b-7 \u0416");
        m.sendEvent(new SessionEventType.FaceDetected(1500));

        List<JsonObject> events = awaitEvents(2);
        assertEquals(2, events.size());
        JsonObject started = events.get(0);
        JsonObject face = events.get(1);
        assertEquals("SESSION_STARTED", started.get("event_type").getAsString());
        // Event ids start at 1 and go up by one for each event from the same manager.
        assertEquals(1, started.get("event_id").getAsInt());
        assertFalse(started.has("user_id"));
        assertFalse(started.has("event_properties"));
        assertEquals("Android", started.get("os_name").getAsString());
        assertEquals("1.3.8", started.get("app_version").getAsString());

        assertEquals("FACE_DETECTED", face.get("event_type").getAsString());
        assertEquals(2, face.get("event_id").getAsInt());
        assertEquals("j\u00f6b-7 \u0416", face.get("user_id").getAsString());
        // Device and session ids stay the same for all events of one manager.
        assertEquals(started.get("device_id"), face.get("device_id"));
        assertEquals(started.get("session_id"), face.get("session_id"));
        // The FaceDetected argument is sent as the holdSteadyTime event property.
        assertEquals(1500, face.getAsJsonObject("event_properties").get("holdSteadyTime").getAsLong());
    }

    /** With Amplitude down, events are kept and retried, and arrive in order once it is up. */
    @Test
    public void eventsWaitForTheServerAndArriveInOrder() throws Exception {
        int port;
        // A port freed right away refuses connections, so the first posts fail; the stub is later
        // started on this same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty(URL, "http://127.0.0.1:" + port + "/2/httpapi");
        SessionEventManager m = manager(AmplitudeAPIImpl.getInstance());
        m.sendEvent(SessionEventType.SessionStarted);
        m.sendEvent(new SessionEventType.FaceDetected(10));
        m.sendEvent(SessionEventType.SessionEnded);
        // The sleep lets several posts fail before the stub is started on that port.
        Thread.sleep(500); // more than the 200 ms retry delay: posts have failed

        server = AmplitudeServer.start(port);
        List<JsonObject> events = awaitEvents(3);
        List<String> types = new ArrayList<>();
        // get("event_id") yields the JSON number's text, so ids appear as "1", "2", "3".
        for (JsonObject e : events) types.add(e.get("event_id") + " " + e.get("event_type").getAsString());
        assertEquals(Arrays.asList("1 SESSION_STARTED", "2 FACE_DETECTED", "3 SESSION_ENDED"), types);
    }

    /** A failed batch is retried on its own, ahead of events added while it was out. */
    @Test
    public void failedBatchIsRetriedAheadOfLaterEvents() throws Exception {
        // Synchronised because the lambda runs on dispatcher threads while the test thread reads
        // the list.
        List<List<Integer>> batches = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch release = new CountDownLatch(1);
        // The first post blocks on the latch for up to 5 s and then reports failure; every later
        // post reports success.
        SessionEventManager m = manager(events -> {
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) ids.add(events.optJSONObject(i).optInt("event_id"));
            batches.add(ids);
            if (batches.size() > 1) return true;
            try {
                release.await(5, TimeUnit.SECONDS); // first post is slow, then fails
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return false;
        });
        m.sendEvent(SessionEventType.SessionStarted);
        // Waits until the first batch [1] is in flight, then queues events 2 and 3 while it is
        // blocked, and only then releases it to fail.
        await(() -> batches.isEmpty() ? null : batches);
        m.sendEvent(SessionEventType.PostFrontId);
        m.sendEvent(SessionEventType.PostFace);
        release.countDown();

        await(() -> batches.size() >= 2 ? batches : null);
        m.sendEvent(SessionEventType.SessionEnded);
        await(() -> batches.size() >= 3 ? batches : null);
        // The retry sends the failed event 1 first, followed by 2 and 3 that were queued
        // meanwhile, and event 4, added later, goes alone.
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(1, 2, 3), Arrays.asList(4)), batches);
    }
}
