/*
 * Builds analytics events for a verification session and posts them as JSON to Amplitude's HTTP
 * API on a background thread. A lazily created singleton holds the session's identity: a random
 * device UUID, a session id taken from the creation time in milliseconds, and an event counter
 * starting at 1. Each sendEvent call wraps one AEvent in an events array with the API key and
 * hands it to postAmplitude. postAmplitude queues the request on a single-thread executor, so
 * posts run one at a time in submission order. Errors from building or sending are logged, not
 * thrown to callers.
 */
package id.vouched.android;

import android.util.Log;

import androidx.annotation.Keep;

import id.vouched.android.event.AEvent;
import id.vouched.android.event.SessionEventType;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
class SessionEventManager implements VouchedExceptionHandler, Serializable {
    private static final String LOGGING_TAG = "VouchedExceptionLogger";
    
    private static final String AMPLITUDE_API_KEY = "YOUR_AMPLITUDE_API_KEY";

    private static SessionEventManager instance;

    /**
     * Transient, so a deserialized instance has null here because its constructor does not run;
     * postAmplitude checks for that and drops the request.
     */
    private final transient ExecutorService executorService;
    private String jobId;
    private UUID deviceId;
    private long sessionId;
    private int eventId;

    public static SessionEventManager getInstance() {
        return getInstance(false);
    }

    /**
     * Passing true discards the current instance and starts a new session with a fresh device id,
     * session id and event counter; with false an existing instance is reused.
     */
    public static SessionEventManager getInstance(boolean forceNew) {
        if (instance == null || forceNew)
            instance = new SessionEventManager();
        return instance;
    }

    private SessionEventManager() {
        deviceId = UUID.randomUUID();
        sessionId = System.currentTimeMillis();
        eventId = 1;
        executorService = Executors.newSingleThreadExecutor();
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public void sendEvent(SessionEventType vEvent) {
        sendEvent(vEvent, null);
    }

    /**
     * Synchronized so concurrent callers each get a distinct eventId from the post-increment; for
     * example, the first call uses 1 and leaves the counter at 2.
     */
    public synchronized void sendEvent(SessionEventType vEvent, JSONObject eventData) {
        try {
            AEvent event = new AEvent(jobId, deviceId, vEvent, sessionId, eventId++, eventData);
            JSONObject amplitudeEvent = new JSONObject();
            JSONArray eventsArray = new JSONArray();
            eventsArray.put(event.toJson());

            amplitudeEvent.put("api_key", AMPLITUDE_API_KEY);
            amplitudeEvent.put("events", eventsArray);

            postAmplitude(amplitudeEvent);

        } catch (Exception e) {
            postException(e);
        }
    }

    @Override
    public void postException(Exception e) {
        Log.e(LOGGING_TAG, String.valueOf(e.getLocalizedMessage()));

    }

    public void postAmplitude(final JSONObject request) {
        if (executorService == null)
            return;

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con;
                InputStream is = null;
                String requestBody = request.toString();
                try {
                    URL url = new URL("https://api2.amplitude.com/2/httpapi");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    // The length is the UTF-8 byte count, matching the bytes written below, which
                    // can exceed the character count for non-ASCII text.
                    con.setRequestProperty("Content-Length", Integer.toString(requestBody.getBytes(StandardCharsets.UTF_8).length));
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setDoOutput(true);

                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.write(requestBody.getBytes(StandardCharsets.UTF_8));
                    wr.close();

                    // getInputStream throws on an error status such as 4xx or 5xx, so the error
                    // stream is taken instead to get the response body.
                    try {
                        is = con.getInputStream();
                    } catch (IOException ioe) {
                        postException(ioe);
                        // on a failed request, fall back to the error stream
                        int statusCode = con.getResponseCode();
                        if (statusCode != HttpURLConnection.HTTP_OK) {
                            is = con.getErrorStream();
                        }
                    }
                } catch (Exception e) {
                    postException(e);
                    e.printStackTrace();
                } finally {
                    // Closes whichever stream was obtained; a close failure is logged like the
                    // other errors.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                        postException(e);
                    }
                }
            }
        });
    }
    
}
