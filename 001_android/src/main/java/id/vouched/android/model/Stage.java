package id.vouched.android.model;

import androidx.annotation.Keep;

/**
 * The step of a session a job request posts. value is sent as the request's "stage"; the name is
 * what the session success event reports.
 */
@Keep
public enum Stage {
    FRONT_ID("id"),
    BACK_ID("backId"),
    FACE("face"),
    CONFIRM("confirm");

    public final String value;

    Stage(String value) {
        this.value = value;
    }
}
