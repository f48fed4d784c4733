package id.vouched.android.model;

import androidx.annotation.Keep;

/**
 * The answer of an authentication request, read by Gson: whether the photo matches the job's,
 * and how closely.
 */
@Keep
public class AuthenticateResult {
    private boolean match;
    private float score;

    public boolean isMatch() {
        return match;
    }

    public float getScore() {
        return score;
    }
}
