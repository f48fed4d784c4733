package id.vouched.android.model.error;

import androidx.annotation.Keep;

/**
 * The API could not be reached at its URL.
 */
@Keep
public class InvalidUrlError extends VouchedError {
    public InvalidUrlError(String message) {
        super(message);
    }
}
