package id.vouched.android.model.error;

import androidx.annotation.Keep;

/**
 * The API refused the API key.
 */
@Keep
public class InvalidApiKeyError extends VouchedError {
    public InvalidApiKeyError(String message) {
        super(message);
    }
}
