package id.vouched.android.model.error;

import androidx.annotation.Keep;

/**
 * The request failed on the network.
 */
@Keep
public class ConnectionError extends VouchedError {
    public ConnectionError(String message) {
        super(message);
    }
}
