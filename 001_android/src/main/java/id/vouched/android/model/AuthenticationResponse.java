package id.vouched.android.model;

import androidx.annotation.Keep;

import id.vouched.android.model.error.VouchedError;

/**
 * The outcome of an authentication request: the result, or the error when the request failed.
 */
@Keep
public class AuthenticationResponse {
    private final AuthenticateResult result;
    private final VouchedError error;

    public AuthenticationResponse(AuthenticateResult result, VouchedError error) {
        this.result = result;
        this.error = error;
    }

    public AuthenticateResult getResult() {
        return result;
    }

    public VouchedError getError() {
        return error;
    }
}
