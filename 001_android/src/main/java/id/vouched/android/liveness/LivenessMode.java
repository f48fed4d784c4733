/*
 * Selects which liveness check the factory builds.
 */
package id.vouched.android.liveness;

public enum LivenessMode {
    MOUTH_MOVEMENT,
    DISTANCE,
    BLINKING,NONE
}
