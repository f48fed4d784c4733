package id.vouched.android.model;

import androidx.annotation.Keep;

/**
 * The API's confidences for a job's result.
 */
@Keep
public class Confidence {
}
