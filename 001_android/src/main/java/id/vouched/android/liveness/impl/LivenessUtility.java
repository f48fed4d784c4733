package id.vouched.android.liveness.impl;

import android.graphics.PointF;
import android.util.Pair;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceLandmark;

import id.vouched.android.liveness.Liveness;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java9.util.stream.StreamSupport;

/**
 * Static helpers over ML Kit face data. The thresholds are ratios or probabilities, not pixels.
 */
public class LivenessUtility {
    /**
     * Checks if the eyes are open/closed
     */
    static boolean isEyeOpen(Face face,float openThreshold) {
        Float leftEyeOpen = face.getLeftEyeOpenProbability();
        Float rightEyeOpen = face.getRightEyeOpenProbability();

        // If either probability is missing, the eyes count as closed.
        if (leftEyeOpen == null || rightEyeOpen == null) {
            return false;
        }

        // Both eyes are averaged: 0.7 and 0.5 give 0.6, which is not above a 0.6 threshold.
        return (leftEyeOpen + rightEyeOpen) / 2.0 > openThreshold;
    }

    /**
     * Checks if the mouth is open
     */
    static boolean isMouthOpened(Face face, float openThreshold) {
        // A missing lip contour or too few points throws IndexOutOfBoundsException, which is
        // caught below and reported as closed.
        try {
            List<PointF> lipsUpperOuterPoints = new ArrayList<>();
            List<PointF> lipsUpperInnerPoints = new ArrayList<>();
            List<PointF> lipsLowerInnerPoints = new ArrayList<>();
            List<PointF> lipsLowerOuterPoints = new ArrayList<>();

            for (FaceContour contour : face.getAllContours()) {
                int type = contour.getFaceContourType();
                if (type == FaceContour.UPPER_LIP_TOP) {
                    // Each list gets one fixed point per matching contour, and only the first
                    // entry is used.
                    lipsUpperOuterPoints.add(contour.getPoints().get(5));
                }
                if (type == FaceContour.UPPER_LIP_BOTTOM) {
                    lipsUpperInnerPoints.add(contour.getPoints().get(4));
                }
                if (type == FaceContour.LOWER_LIP_TOP) {
                    lipsLowerInnerPoints.add(contour.getPoints().get(4));
                }
                if (type == FaceContour.LOWER_LIP_BOTTOM) {
                    lipsLowerOuterPoints.add(contour.getPoints().get(4));
                }
            }

            List<Pair<PointF, PointF>> topLipPoints = Collections.singletonList(new Pair<>(lipsUpperInnerPoints.get(0), lipsUpperOuterPoints.get(0)));
            List<Pair<PointF, PointF>> bottomLipPoints = Collections.singletonList(new Pair<>(lipsLowerInnerPoints.get(0), lipsLowerOuterPoints.get(0)));
            List<Pair<PointF, PointF>> mouthPoints = Collections.singletonList(new Pair<>(lipsLowerInnerPoints.get(0), lipsUpperInnerPoints.get(0)));

            double topLipDistance = distanceFromPoints(topLipPoints);
            double bottomLipDistance = distanceFromPoints(bottomLipPoints);
            // The thinner lip is the yardstick, so the test scales with face size. For lips of 10
            // and 12 px at threshold 1.2, the mouth is open when the gap exceeds 12 px.
            double lipDistance = Math.min(topLipDistance, bottomLipDistance);
            double mouthDistance = distanceFromPoints(mouthPoints);

            return mouthDistance > lipDistance * openThreshold;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Calculate the distance between points
     */
    static double distanceFromPoints(List<Pair<PointF, PointF>> lipPoints) {
        Double totalDistance = StreamSupport
                .stream(lipPoints)
                .map(point -> LivenessUtility.distance(point.first, point.second))
                .reduce(0.0d, (a, b) -> a + b);

        // This is the mean over pairs, and an empty list gives 0/0, which is NaN.
        return totalDistance / lipPoints.size();
    }

    /**
     * Calculates the distance between two points
     */
    static double distance(PointF source, PointF dest) {
        float diffX = source.x - dest.x;
        float diffY = source.y - dest.y;
        return Math.sqrt(diffX * diffX + diffY * diffY);
    }

    /**
     * Determines which way the face is turned:
     * <p>
     * CENTER--the face is pointed straight at the camera
     * LEFT--the face is pointed to the left, away from the camera
     * RIGHT--the face is pointed to the right, away from the camera
     */
   static FaceOrientation getFaceOrientation(Face face) {


        FaceLandmark leftEye = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE);
        FaceLandmark nose = face.getLandmark(FaceLandmark.NOSE_BASE);
        if (leftEye == null || rightEye == null || nose == null) {
            // Null means the orientation is unknown, and LookStraight reports FAIL for it.
            return null;
        }

        // Only horizontal distances are compared, so vertical tilt is ignored.
        float leftDistance = Math.abs(
                nose.getPosition().x - leftEye.getPosition().x
        );

        float rightDistance = Math.abs(
                nose.getPosition().x - rightEye.getPosition().x
        );

        FaceOrientation faceOrientation = FaceOrientation.CENTER;
        // Equal distances give a ratio of 1, which is CENTER. A nose 30 px from the left eye and
        // 15 px from the right gives 2 > 1.5, which is RIGHT. A zero divisor gives Infinity, which
        // is RIGHT or LEFT, or NaN, which stays CENTER.
        if (leftDistance / rightDistance > Liveness.FACE_CENTER_RATIO_THRESHOLD) {  // if the nose is closer to the right eye, consider the face to be turned right
            faceOrientation = FaceOrientation.RIGHT;
        }
        if (rightDistance / leftDistance > Liveness.FACE_CENTER_RATIO_THRESHOLD) {  // if the nose is closer to the left eye, consider the face to be turned left
            faceOrientation = FaceOrientation.LEFT;
        }

        return faceOrientation;
    }
    enum FaceOrientation {
        CENTER,
        LEFT,
        RIGHT
    }
}
