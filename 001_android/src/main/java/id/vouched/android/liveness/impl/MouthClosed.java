/*
 * Passes on any frame where the mouth does not read as open, with no state between calls.
 */
package id.vouched.android.liveness.impl;

import com.google.mlkit.vision.face.Face;

import id.vouched.android.box.DetectedBox;
import id.vouched.android.liveness.Liveness;
import id.vouched.android.liveness.LivenessStep;

public class MouthClosed implements Liveness {
    @Override
    public LivenessStep execute(DetectedBox box, Face face, float frameFps) {
        // Open means the gap between the inner lips is more than 1.2 times the thinner lip;
        // missing contour points read as closed.
        boolean isMouthOpened = LivenessUtility.isMouthOpened(face, OPEN_MOUTH_THRESHOLD);
        return !isMouthOpened ?
                LivenessStep.COMPLETE :
                LivenessStep.CLOSE_MOUTH;
    }

    @Override
    public void resetValues() {
    }
}
