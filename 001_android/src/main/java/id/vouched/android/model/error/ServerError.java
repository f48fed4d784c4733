package id.vouched.android.model.error;

import androidx.annotation.Keep;

/**
 * The API failed on its side. A null message gets a default one.
 */
@Keep
public class ServerError extends VouchedError {
    public ServerError(String message) {
        super(message != null ? message : "The server failed to handle the request");
    }
}
