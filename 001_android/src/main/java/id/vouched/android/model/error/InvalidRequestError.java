package id.vouched.android.model.error;

import androidx.annotation.Keep;

/**
 * The API refused the request; the message holds the request body.
 */
@Keep
public class InvalidRequestError extends VouchedError {
    public InvalidRequestError(String message) {
        super(message);
    }
}
