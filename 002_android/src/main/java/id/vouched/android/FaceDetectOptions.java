package id.vouched.android;

import id.vouched.android.liveness.LivenessMode;

/**
 * FaceDetect's settings: the liveness check that the user goes through before the capture. There
 * are no setters, and FaceDetect reads them only in its constructor.
 */
public class FaceDetectOptions {
    private LivenessMode livenessMode;

    private FaceDetectOptions(LivenessMode livenessMode) {
        this.livenessMode = livenessMode;
    }

    public LivenessMode getLivenessMode() {
        return livenessMode;
    }

    public static class Builder {
        private LivenessMode livenessMode = LivenessMode.NONE;

        public FaceDetectOptions.Builder withLivenessMode(LivenessMode livenessMode) {
            this.livenessMode = livenessMode;
            return this;
        }

        public FaceDetectOptions build() {
            return new FaceDetectOptions(this.livenessMode);
        }
    }

    /**
     * The same as an unconfigured Builder: no liveness check.
     */
    public static FaceDetectOptions defaultOptions() {
        return new FaceDetectOptions(LivenessMode.NONE);
    }
}
