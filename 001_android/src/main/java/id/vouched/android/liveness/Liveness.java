package id.vouched.android.liveness;

import com.google.mlkit.vision.face.Face;

import id.vouched.android.box.DetectedBox;

/*
 *  Liveness checks perform actions such as "open mouth"
 */
public interface Liveness {
    /**
     * The mouth counts as open when its gap exceeds 1.2 times the thinner lip.
     */
    float OPEN_MOUTH_THRESHOLD = 1.2f;
    float FACE_CENTER_RATIO_THRESHOLD = 1.5f;


    LivenessStep execute(DetectedBox box, Face face, float frameFps);
    void resetValues();


}
