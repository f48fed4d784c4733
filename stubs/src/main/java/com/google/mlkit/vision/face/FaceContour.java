// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceContour (not served here): a line of
// points of a face found by the FaceDetector stand-in.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

/**
 * A face contour, with ML Kit's type numbers; points are in upright-image pixels, left to right.
 */
public class FaceContour {
    public static final int UPPER_LIP_TOP = 8;
    public static final int UPPER_LIP_BOTTOM = 9;
    public static final int LOWER_LIP_TOP = 10;
    public static final int LOWER_LIP_BOTTOM = 11;

    private final int type;
    private final List<PointF> points;

    FaceContour(int type, List<PointF> points) {
        this.type = type;
        this.points = points;
    }

    public int getFaceContourType() {
        return type;
    }

    public List<PointF> getPoints() {
        return points;
    }
}
