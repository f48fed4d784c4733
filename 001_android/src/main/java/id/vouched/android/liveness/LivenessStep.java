/*
 * Prompts or outcomes that a liveness check returns per frame.
 */
package id.vouched.android.liveness;

public enum LivenessStep {
    OPEN_MOUTH,
    CLOSE_MOUTH,
    LOOK_FORWARD,
    MOVE_AWAY,
    FAIL,
    CAPTURE_DISTANCE_IMAGE,
    HOLD_STEADY,
    BLINK_EYES,
    COMPLETE
}
