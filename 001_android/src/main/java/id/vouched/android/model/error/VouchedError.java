package id.vouched.android.model.error;

import androidx.annotation.Keep;

/**
 * Why an API request failed. Subclasses name the kind of failure.
 */
@Keep
public class VouchedError {
    private final String message;

    public VouchedError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + message;
    }
}
