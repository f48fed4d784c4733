// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetectorOptions (not served here): what
// the FaceDetector stand-in reports.
package com.google.mlkit.vision.face;

/**
 * Which face details to compute, with ML Kit's constants.
 */
public class FaceDetectorOptions {
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CONTOUR_MODE_NONE = 1;
    public static final int CONTOUR_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_FAST = 1;

    private final int landmarkMode;
    private final int contourMode;
    private final int classificationMode;

    private FaceDetectorOptions(int landmarkMode, int contourMode, int classificationMode) {
        this.landmarkMode = landmarkMode;
        this.contourMode = contourMode;
        this.classificationMode = classificationMode;
    }

    int getLandmarkMode() {
        return landmarkMode;
    }

    int getContourMode() {
        return contourMode;
    }

    int getClassificationMode() {
        return classificationMode;
    }

    /**
     * Every mode starts at NONE, as in ML Kit.
     */
    public static class Builder {
        private int landmarkMode = LANDMARK_MODE_NONE;
        private int contourMode = CONTOUR_MODE_NONE;
        private int classificationMode = CLASSIFICATION_MODE_NONE;

        public Builder setLandmarkMode(int landmarkMode) {
            this.landmarkMode = landmarkMode;
            return this;
        }

        public Builder setContourMode(int contourMode) {
            this.contourMode = contourMode;
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        /**
         * Accepted and not used: the stand-in has one speed.
         */
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        /**
         * Accepted and not used: the stand-in reports faces of any size.
         */
        public Builder setMinFaceSize(float minFaceSize) {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(landmarkMode, contourMode, classificationMode);
        }
    }
}
