package id.vouched.android.model;

import androidx.annotation.Keep;

/**
 * Something the API noticed about a job that is not an error, e.g. type "BarcodeNameMismatch".
 */
@Keep
public class Signal {
    private String type;
    private String message;

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
