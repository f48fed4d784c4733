/*
 * Delivers analytics event batches over HTTP through a lazily created shared instance.
 * postAmplitude wraps the events with the API key in one JSON body, posts it synchronously on the
 * calling thread and returns true only on an HTTP 200 reply. Exceptions are logged and yield
 * false.
 */
package id.vouched.android.event;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmplitudeAPIImpl implements AmplitudeAPI {
  private final transient ExecutorService executorService;
  private static AmplitudeAPIImpl instance;
  private static final String AMPLITUDE_API_KEY = "YOUR_AMPLITUDE_API_KEY";

  public static AmplitudeAPIImpl getInstance() {
    return getInstance(false);
  }

  public static AmplitudeAPIImpl getInstance(boolean forceNew) {

    // forceNew discards the cached instance and creates a new one with its own executor.
    if (instance == null || forceNew) {
      instance = new AmplitudeAPIImpl();
    }

    return instance;
  }

  // Prevent direct instantiation
  AmplitudeAPIImpl() {
    executorService = Executors.newSingleThreadExecutor();
  }

  private void postException(Exception e) {
    Log.e(AmplitudeAPIImpl.class.getName(), String.valueOf(e.getLocalizedMessage()));
  }

  @Override
  public boolean postAmplitude(final JSONArray events) {
    // An empty batch returns false without opening a connection.
    if (events.length() == 0) {
      return false;
    }
    InputStream is = null;
    boolean result = false;
    try {
        // The system property vouched.amplitude.url, when set, replaces the default endpoint.
        String endpoint = System.getProperty("vouched.amplitude.url", "https://api2.amplitude.com/2/httpapi");

        JSONObject requestData = new JSONObject();
        requestData.put("api_key", AMPLITUDE_API_KEY);
        requestData.put("events", events);

        String data = requestData.toString();

        URL url = new URL(endpoint);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");

        // Length counts UTF-8 bytes, not characters: a body with one é is one byte longer than its
        // length().
        con.setRequestProperty("Content-Length", Integer.toString(data.getBytes(StandardCharsets.UTF_8).length));
        con.setRequestProperty("Content-Type", "application/json");
        con.setDoOutput(true);

        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.write(data.getBytes(StandardCharsets.UTF_8));
        wr.close();


        // getInputStream throws for 4xx and 5xx statuses; the error stream is then taken so the
        // outer finally can close it.
        try {
            is = con.getInputStream();
        }
        catch (IOException ioe) {
            postException(ioe);
            int status = con.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                is = con.getErrorStream();
            }
        }
        finally {
          // Runs whether or not getInputStream threw; if getResponseCode itself throws, the outer
          // catch logs it and result stays false.
          result = con.getResponseCode() == HttpURLConnection.HTTP_OK;

        }

    } catch (Exception e) {
        postException(e);
      e.printStackTrace();
    }finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException ioe) {
        postException(ioe);
      }
    }


    return result;
  }
}
