// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceLandmark (not served here): a point of a
// face found by the FaceDetector stand-in.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

/**
 * A face landmark, with ML Kit's type numbers; the position is in upright-image pixels.
 */
public class FaceLandmark {
    public static final int LEFT_EYE = 4;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_EYE = 10;

    private final int type;
    private final PointF position;

    FaceLandmark(int type, PointF position) {
        this.type = type;
        this.position = position;
    }

    public int getLandmarkType() {
        return type;
    }

    public PointF getPosition() {
        return position;
    }
}
