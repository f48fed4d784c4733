/*
 * A liveness check that always passes, used for NONE and unlisted modes.
 */
package id.vouched.android.liveness.impl;

import com.google.mlkit.vision.face.Face;

import id.vouched.android.box.DetectedBox;
import id.vouched.android.liveness.Liveness;
import id.vouched.android.liveness.LivenessStep;

public class NoLiveness implements Liveness {
    @Override
    public LivenessStep execute(DetectedBox box, Face face, float frameFps) {
        // Ignores the face and box, so it passes even without a detected face.
        return LivenessStep.COMPLETE;
    }

    @Override
    public void resetValues() {

    }
}
