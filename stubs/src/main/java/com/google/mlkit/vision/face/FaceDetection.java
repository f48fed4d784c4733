// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetection (not served here): makes
// FaceDetectors, which find faces by the colour-mark convention described in FaceDetector.
package com.google.mlkit.vision.face;

/**
 * Entry point for face detection.
 */
public class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
