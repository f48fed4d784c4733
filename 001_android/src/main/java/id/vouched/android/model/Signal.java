package id.vouched.android.model;

import androidx.annotation.Keep;

/**
 * Something the API noticed about a job that is not an error, e.g. type "BarcodeNameMismatch".
 */
@Keep
public class Signal {
    private String type;

    public String getType() {
        return type;
    }
}
