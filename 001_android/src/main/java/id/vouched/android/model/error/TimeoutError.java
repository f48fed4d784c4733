package id.vouched.android.model.error;

import androidx.annotation.Keep;

/**
 * The API did not answer in time. A null message gets a default one.
 */
@Keep
public class TimeoutError extends VouchedError {
    public TimeoutError(String message) {
        super(message != null ? message : "The request timed out");
    }
}
