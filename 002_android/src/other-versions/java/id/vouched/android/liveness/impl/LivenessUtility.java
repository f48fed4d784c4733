/*
 * Gives static liveness checks over an ML Kit Face. They test whether the eyes are open from the
 * averaged eye-open probabilities, and whether the mouth is open by measuring lip contour points.
 * They also estimate which way the head is turned from where the nose base sits between the two
 * eyes. The helpers distanceFromPoints and distance supply the Euclidean measurements for the
 * mouth check. The class holds no state, so each call depends only on the face and threshold
 * passed in.
 */
package id.vouched.android.liveness.impl;

import android.graphics.PointF;
import android.util.Pair;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java9.util.stream.StreamSupport;

public class LivenessUtility {

    enum FaceOrientation {
        CENTER,
        LEFT,
        RIGHT
    }

    /**
     * Averages the two probabilities and compares them strictly: left 0.6 and right 0.4 give 0.5,
     * which fails a threshold of 0.5. If either probability is missing, the result is false rather
     * than an exception.
     */
    static boolean isEyeOpen(Face face, float threshold) {
        Float leftOpen = face.getLeftEyeOpenProbability();
        Float rightOpen = face.getRightEyeOpenProbability();
        if (leftOpen != null && rightOpen != null) {
            boolean isOpen = ((leftOpen + rightOpen) / 2) > threshold;
            return isOpen;
        }
        return false;
    }

    /**
     * Checks whether the user's mouth is open.
     * @param face Current face captured.
     * @param threshold Ratio of mouth gap to lip thickness that counts as open.
     * @return if mouth is open past a certain threshold.
     */
    static boolean isMouthOpened(Face face, float threshold) {
        // Takes one point from each of four lip contours: index 4 of three of them and index 5 of
        // the upper-lip top. Any contour that is missing leaves its list empty, so get(0) throws.
        // The same happens when a contour has too few points. Either case is caught below and
        // reported as not open.
        try {
            List<PointF> lipsUpperOuterPoints = new ArrayList<>();
            List<PointF> lipsUpperInnerPoints = new ArrayList<>();
            List<PointF> lipsLowerInnerPoints = new ArrayList<>();
            List<PointF> lipsLowerOuterPoints = new ArrayList<>();

            for (FaceContour contour : face.getAllContours()) {
                int type = contour.getFaceContourType();
                if (type == FaceContour.LOWER_LIP_BOTTOM) {
                    lipsLowerOuterPoints.add(contour.getPoints().get(4));
                }
                if (type == FaceContour.LOWER_LIP_TOP) {
                    lipsLowerInnerPoints.add(contour.getPoints().get(4));
                }
                if (type == FaceContour.UPPER_LIP_BOTTOM) {
                    lipsUpperInnerPoints.add(contour.getPoints().get(4));
                }
                if (type == FaceContour.UPPER_LIP_TOP) {
                    lipsUpperOuterPoints.add(contour.getPoints().get(5));
                }
            }
            // compare the gap between the lips with the thinner lip's thickness
            List<Pair<PointF, PointF>> topLipPoints = Collections.singletonList(new Pair<>(lipsUpperInnerPoints.get(0), lipsUpperOuterPoints.get(0)));
            List<Pair<PointF, PointF>> bottomLipPoints = Collections.singletonList(new Pair<>(lipsLowerInnerPoints.get(0), lipsLowerOuterPoints.get(0)));
            List<Pair<PointF, PointF>> mouthPoints = Collections.singletonList(new Pair<>(lipsLowerInnerPoints.get(0), lipsUpperInnerPoints.get(0)));

            double topLipDistance = distanceFromPoints(topLipPoints);
            double bottomLipDistance = distanceFromPoints(bottomLipPoints);
            double lipDistance = Math.min(topLipDistance, bottomLipDistance);

            double mouthDistance = distanceFromPoints(mouthPoints);

            // For example, a top lip 10 units thick and a bottom lip 8 units thick give
            // lipDistance 8; with threshold 1.5 the gap must exceed 12. If both lip thicknesses
            // are 0, any gap above 0 counts as open.
            boolean mouthOpen = mouthDistance > (lipDistance * threshold);
            return mouthOpen;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Average distance between the points of each pair.
     */
    static double distanceFromPoints(List<Pair<PointF, PointF>> lipPoints) {
        Double totalDistance =
                StreamSupport
                        .stream(lipPoints)
                        .map(pts -> distance(pts.first, pts.second))
                        .reduce(0D, (a, b) -> a + b);
        // The sum starts at 0, and the division is done as double. So an empty list gives 0/0,
        // which is NaN, and every comparison with NaN is false.
        return totalDistance / (lipPoints.size());
    }

    /**
     * Euclidean distance; the differences are squared in float before being widened for sqrt. For
     * example, (0,0) and (3,4) give 5.
     */
    static double distance(PointF first, PointF second) {
        float xDistance = first.x - second.x;
        float yDistance = first.y - second.y;
        return Math.sqrt((xDistance * xDistance) + (yDistance * yDistance));
    }

    /**
     * Returns null when any of the three landmarks is absent. Otherwise it compares the horizontal
     * gaps from the nose base to each eye: leftDiff 30 and rightDiff 15 give a ratio of 2 > 1.5,
     * which is RIGHT. A gap of 0 gives Infinity, so the other side wins. If both gaps are 0, the
     * divisions give NaN, both tests fail, and the result stays CENTER.
     */
    static FaceOrientation getFaceOrientation(Face face) {
        FaceLandmark leftEye =
                face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark rightEye =
                face.getLandmark(FaceLandmark.RIGHT_EYE);
        FaceLandmark nose =
                face.getLandmark(FaceLandmark.NOSE_BASE);
        if (leftEye == null || rightEye == null || nose == null) return null;

        float leftDiff = Math.abs(nose.getPosition().x - leftEye.getPosition().x);
        float rightDiff = Math.abs(nose.getPosition().x - rightEye.getPosition().x);

        FaceOrientation faceOrientation = FaceOrientation.CENTER;
        if (leftDiff / rightDiff > 1.5) faceOrientation = FaceOrientation.RIGHT;
        if (rightDiff / leftDiff > 1.5) faceOrientation = FaceOrientation.LEFT;

        return faceOrientation;
    }
}
