/*
 * Builds and sends the SDK's two JSON POST requests to the Vouched API through a caller-supplied
 * Volley queue: a job-session submission and an identity-authentication call. Each method
 * serializes its inputs into a JSONObject and attaches the headers from getDefaultHeaders. It then
 * reports to the caller's Consumer with a single response object that holds either the Gson-parsed
 * model or a VouchedError built by getVouchedError. A failure to build the body is reported
 * through the same callback before anything is queued. Both requests use the shared timeout and no
 * retries, and the session request also reports success events and timeouts to the session event
 * manager.
 */
package id.vouched.android.backend;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import id.vouched.android.VouchedExceptionHandler;
import id.vouched.android.VouchedLogger;
import id.vouched.android.VouchedSessionParameters;
import id.vouched.android.event.SessionEventType;
import id.vouched.android.kt.event.SessionEventManager;
import id.vouched.android.model.AuthenticateResult;
import id.vouched.android.model.AuthenticationResponse;
import id.vouched.android.model.Job;
import id.vouched.android.model.JobError;
import id.vouched.android.model.JobProperty;
import id.vouched.android.model.JobResponse;
import id.vouched.android.model.Params;
import id.vouched.android.model.RequestType;
import id.vouched.android.model.Signal;
import id.vouched.android.model.Stage;
import id.vouched.android.model.error.ConnectionError;
import id.vouched.android.model.error.InvalidApiKeyError;
import id.vouched.android.model.error.InvalidRequestError;
import id.vouched.android.model.error.InvalidUrlError;
import id.vouched.android.model.error.VouchedError;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import java9.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {

    /**
     * Timeout in milliseconds, shared by both requests.
     */
    private static int TIMEOUT_THRESHOLD = 72 * 1000; // 72 second
    /**
     * Zero retries means Volley makes a single attempt per request.
     */
    private static final int RETRIES = 0;
    /**
     * A single Gson instance parses every successful response body into the model classes.
     */
    private static final Gson GSON = new Gson();

    /**
     * Returns the session event manager singleton, which receives session success events and
     * posted timeout exceptions.
     */
    private static VouchedExceptionHandler getVouchedExceptionHandler() {
        return SessionEventManager.Companion.getInstance();
    }

    /**
     * Posts a job for the given stage to the session endpoint, with the token sent as the session
     * header, and returns as soon as the request is queued; the outcome arrives later on callback.
     */
    public static void jobSession(final RequestType requestType,
                                  RequestQueue mQueue,
                                  VouchedSessionParameters sessionParameters,
                                  final String apiKey,
                                  final String apiUrl,
                                  final Stage stage,
                                  final String token,
                                  final Params params,
                                  final Consumer<JobResponse> callback) {

        VouchedLogger.getInstance().debug("Sending Job details to Vouched API");

        final String URL = apiUrl + "/api/jobs/session";
        final JSONObject sessionJobRequest = new JSONObject();
        try {
            // The body always carries type, stage, params and the fixed jobConfigId; callbackURL,
            // accountGroupSid and properties are added only when set, so absent values are left
            // out rather than sent as null.
            sessionJobRequest.put("type", requestType.value);
            sessionJobRequest.put("stage", stage.value);
            sessionJobRequest.put("params", params.toJSON());
            sessionJobRequest.put("jobConfigId", "__token_no_review__");
            if (sessionParameters.getCallbackURL() != null) {
                sessionJobRequest.put("callbackURL", sessionParameters.getCallbackURL());
            }
            if (sessionParameters.getGroupId() != null) {
                sessionJobRequest.put("accountGroupSid", sessionParameters.getGroupId());
            }
            // An empty properties array is treated like null, and the key is omitted.
            if (sessionParameters.getProperties() != null && sessionParameters.getProperties().length > 0) {
                JSONArray properties = new JSONArray();
                for (JobProperty p : sessionParameters.getProperties()) {
                    JSONObject prop = p.toJSON();
                    properties.put(prop);
                }
                sessionJobRequest.put("properties", properties);
            }
        } catch (JSONException e) {
            // A JSON failure short-circuits: the callback gets an error response and no request is
            // queued.
            callback.accept(new JobResponse(null, new VouchedError(String.format(Locale.ENGLISH, "Unable to create JSON object from params: %s", params))));
            return;
        }

        final JsonObjectRequest objRequest = new JsonObjectRequest(Request.Method.POST, URL, sessionJobRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        VouchedLogger.getInstance().debug("Retrieve response from Vouched API");
                        Job job = GSON.fromJson(response.toString(), Job.class);
                        // collect error and signal types for the session request success event
                        int totalErrors = 0;
                        // The counts stay zero when the server omits errors or signals, so the
                        // event gets empty arrays rather than null.
                        int totalSignals = 0;
                        final JobError[] jobErrors = job.getErrors();
                        if (jobErrors != null)
                            totalErrors = jobErrors.length;
                        final Signal[] jobSignals = job.getSignals();
                        if (jobSignals != null)
                            totalSignals = jobSignals.length;
                        String[] errors = new String[totalErrors];
                        String[] signals = new String[totalSignals];
                        // Both branches yield the same arrays of type strings; java.util.stream
                        // exists only from API 24 (N), so older devices use the plain loops.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (jobErrors != null)
                                errors = Arrays.stream(jobErrors).map(JobError::getType).toArray(String[]::new);
                            if (jobSignals != null)
                                signals = Arrays.stream(jobSignals).map(Signal::getType).toArray(String[]::new);
                        } else {
                            for (int i = 0; i < totalErrors; i++)
                                errors[i] = jobErrors[i].getType();
                            for (int i = 0; i < totalSignals; i++)
                                signals[i] = jobSignals[i].getType();
                        }
                        // The caller gets the job first, and only then is the success event sent,
                        // carrying the stage name, the error and signal types, and the job
                        // result's type.
                        callback.accept(new JobResponse(job, null));
                        API.getVouchedExceptionHandler()
                                .sendEvent(new SessionEventType.ApiSessionRequestSuccess(stage.name(),
                                        errors,
                                        signals,
                                        job.getResult().getType()));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VouchedLogger.getInstance().error("Retrieve error from Vouched API");
                // The serialized body is passed so that a client (4xx) error can report the
                // request that caused it.
                VouchedError vouchedError = getVouchedError(error, apiUrl, apiKey, URL, sessionJobRequest.toString());
                callback.accept(new JobResponse(null, vouchedError));
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built per request, with the session token included.
                return getDefaultHeaders(apiKey, token);
            }
        };

        // A custom policy, rather than DefaultRetryPolicy, lets the error be inspected before it
        // surfaces: a 401 is logged, and a timeout is also posted to the exception handler.
        RetryPolicy timeoutPolicy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return TIMEOUT_THRESHOLD;
            }

            @Override
            public int getCurrentRetryCount() {
                return RETRIES;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                if (error.networkResponse != null &&
                        error.networkResponse.statusCode == 401) {
                    VouchedLogger.getInstance().error("Unable to authenticate");
                } else if (error instanceof TimeoutError) {
                    API.getVouchedExceptionHandler().postException(error);
                }
                // No retries: giving the error back hands it to the error listener.
                throw error;
            }
        };
        objRequest.setRetryPolicy(timeoutPolicy);
        mQueue.add(objRequest);
    }

    /**
     * Posts the job id, the user photo and the matchId flag to the identity authentication
     * endpoint; no session token is sent.
     */
    public static void authentication(RequestQueue mQueue,
                                      final String apiKey,
                                      final String apiUrl,
                                      String jobId,
                                      String image,
                                      boolean matchId,
                                      final Consumer<AuthenticationResponse> callback) {
        VouchedLogger.getInstance().debug("Sending authentication request to Vouched API");

        final String URL = apiUrl + "/api/identity/authenticate";

        final JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("id", jobId);
            jsonBody.put("userPhoto", image);
            jsonBody.put("matchId", matchId);
        } catch (JSONException e) {
            // As with the session request, a body that cannot be built is reported at once and
            // nothing is queued.
            callback.accept(new AuthenticationResponse(null, new VouchedError(String.format(Locale.ENGLISH, "Unable to create JSON object for authentication"))));
            return;
        }

        final JsonObjectRequest objRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        VouchedLogger.getInstance().debug("Retrieve response from Vouched API");
                        // The whole response body is mapped onto AuthenticateResult.
                        AuthenticateResult result = GSON.fromJson(response.toString(), AuthenticateResult.class);
                        callback.accept(new AuthenticationResponse(result, null));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VouchedLogger.getInstance().error("Retrieve error from Vouched API");
                VouchedError vouchedError = getVouchedError(error, apiUrl, apiKey, URL, jsonBody.toString());
                callback.accept(new AuthenticationResponse(null, vouchedError));
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A null token keeps the session header out, so this call carries only the public
                // key.
                return getDefaultHeaders(apiKey, null);
            }
        };

        objRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_THRESHOLD, RETRIES, 1.0f)); // 72 seconds timeout, no retries

        mQueue.add(objRequest);
    }

    /**
     * Returns a new map on each call. The User-agent is the device's http.agent property followed
     * by the Vouched marker; if that property is unset, String.format renders it as "null".
     */
    private static Map<String, String> getDefaultHeaders(final String apiKey, final String token) {
        final Map<String, String> headers = new HashMap<>();
        final String userAgent = System.getProperty("http.agent");
        final String vouchedAgent = String.format("%s Vouched/%s (Android)", userAgent, "1.3.8");
        headers.put("User-agent", vouchedAgent);
        headers.put("Content-Type", "application/json");
        headers.put("x-api-public-key", apiKey);
        if (token != null) {
            headers.put("x-session-token", token);
        }
        return headers;
    }

    /**
     * Maps a Volley error to an SDK error type. The order of checks matters: in Volley,
     * NoConnectionError extends NetworkError and ClientError extends ServerError, so the specific
     * types must be tested first or they would fall into the broader branches.
     */
    private static VouchedError getVouchedError(VolleyError error, String apiUrl, String apiKey, String URL, String request) {
        VouchedError vouchedError;
        if (error instanceof NoConnectionError) {
            vouchedError = new InvalidUrlError(String.format(Locale.ENGLISH, "Unable to connect: %s", error.getLocalizedMessage()));
        } else if (error instanceof AuthFailureError) {
            vouchedError = new InvalidApiKeyError(String.format(Locale.ENGLISH, "Unable to authenticate with key: %s", apiKey));
        } else if (error instanceof TimeoutError) {
            vouchedError = new id.vouched.android.model.error.TimeoutError(null);
        } else if (error instanceof NetworkError) {
            vouchedError = new ConnectionError(String.format(Locale.ENGLISH, "%s", error.getLocalizedMessage()));
        } else if (error instanceof ClientError) {
            vouchedError = new InvalidRequestError(request);
        } else if (error instanceof ServerError) {
            vouchedError = new id.vouched.android.model.error.ServerError(null);
        } else if (error.networkResponse != null) {
            vouchedError = new VouchedError(
                    String.format(Locale.ENGLISH, "There was an unspecified network error with %d status code",
                            error.networkResponse.statusCode));
        } else {
            vouchedError = new VouchedError(String.format("There was an unspecified network error: %s", error.getLocalizedMessage()));
        }
        return vouchedError;
    }
}
