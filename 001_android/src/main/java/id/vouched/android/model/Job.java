package id.vouched.android.model;

import androidx.annotation.Keep;

/**
 * A job as the API returns it, read by Gson. The token is the session token for the job's next
 * request; the id names the job in an authentication request.
 */
@Keep
public class Job {
    private String id;
    private String token;
    private JobError[] errors;
    private Signal[] signals;
    private JobResult result;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public JobError[] getErrors() {
        return errors;
    }

    public Signal[] getSignals() {
        return signals;
    }

    public JobResult getResult() {
        return result;
    }
}
