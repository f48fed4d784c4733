package id.vouched.android.model;

import androidx.annotation.Keep;

/**
 * The request type a session job is posted as; value is the word sent as the request's "type".
 */
@Keep
public enum RequestType {
    ID_VERIFICATION("id-verification");

    public final String value;

    RequestType(String value) {
        this.value = value;
    }
}
