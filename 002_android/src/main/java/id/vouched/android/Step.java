package id.vouched.android;

import androidx.annotation.Keep;

/**
 * Where a detection stands: nothing usable yet, an object found, or an image ready to post.
 */
@Keep
public enum Step {
    PRE_DETECTED,
    DETECTED,
    POSTABLE
}
