// Stand-in for ML Kit's com.google.mlkit.vision.face.Face (not served here): a face found by the
// FaceDetector stand-in.
package com.google.mlkit.vision.face;

import java.util.List;

/**
 * A detected face. What it holds depends on the detector's options (see FaceDetector).
 */
public class Face {
    private final List<FaceLandmark> landmarks;
    private final List<FaceContour> contours;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;

    Face(List<FaceLandmark> landmarks, List<FaceContour> contours,
         Float leftEyeOpenProbability, Float rightEyeOpenProbability) {
        this.landmarks = landmarks;
        this.contours = contours;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
    }

    /**
     * The landmark of that FaceLandmark type, or null when it was not found or not asked for.
     */
    public FaceLandmark getLandmark(int landmarkType) {
        for (FaceLandmark landmark : landmarks) {
            if (landmark.getLandmarkType() == landmarkType) {
                return landmark;
            }
        }
        return null;
    }

    /**
     * The contours found; empty when contours were not asked for.
     */
    public List<FaceContour> getAllContours() {
        return contours;
    }

    /**
     * 0..1, or null when the eye was not found or classification was not asked for.
     */
    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }
}
