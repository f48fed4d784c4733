/*
 * Sends a batch of analytics events and reports whether delivery succeeded.
 */
package id.vouched.android.event;

import org.json.JSONArray;

public interface AmplitudeAPI {
    boolean postAmplitude(JSONArray events);
}
