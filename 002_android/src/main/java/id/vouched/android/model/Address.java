package id.vouched.android.model;

import androidx.annotation.Keep;

/**
 * The address read from an ID, as the API returns it in a job's result.
 */
@Keep
public class Address {
}
