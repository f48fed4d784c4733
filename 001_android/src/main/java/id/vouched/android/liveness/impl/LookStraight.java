/*
 * Passes after the face reads as centered on the set number of consecutive frames. Orientation
 * comes from how far the nose base sits from each eye. A turned face resets the count, and a face
 * without the needed landmarks both resets and returns FAIL.
 */
package id.vouched.android.liveness.impl;

import com.google.mlkit.vision.face.Face;

import id.vouched.android.box.DetectedBox;
import id.vouched.android.liveness.Liveness;
import id.vouched.android.liveness.LivenessStep;

/**
 * An action where the person must look straight at the camera
 */
public class LookStraight implements Liveness {


    /**
     * Number of consecutive centered frames required; restored by resetValues.
     */
    private int numChecks;
    /**
     * Counts down from numChecks; zero means passed.
     */
    private int consecutiveChecks;

    public LookStraight(int numChecks) {
        this.numChecks = numChecks;
        this.consecutiveChecks = numChecks;
    }

    @Override
    public LivenessStep execute(DetectedBox box, Face face, float frameFps) {
        // Stays COMPLETE until resetValues is called.
        if (consecutiveChecks == 0) {
            return LivenessStep.COMPLETE;  // immediately move on to the next liveness step
        }

        LivenessUtility.FaceOrientation faceOrientation = LivenessUtility.getFaceOrientation(face);

        // getFaceOrientation returns null when either eye or the nose base landmark is missing.
        if (faceOrientation == null) {
            resetValues(); // if we cannot tell, wait
            return LivenessStep.FAIL;
        }

        if (faceOrientation == LivenessUtility.FaceOrientation.CENTER) {
            consecutiveChecks--;
        } else {
            resetValues();
        }
        return consecutiveChecks == 0 ?
                LivenessStep.COMPLETE :
                LivenessStep.LOOK_FORWARD;


    }

    @Override
    public void resetValues() {
        consecutiveChecks = numChecks;
    }


}
