/*
 * Immutable set of three switches that CardDetect reads once in its constructor: the distance
 * check, the barcode scan on the cropped card, and the orientation check. Instances come only from
 * the Builder or from defaultOptions, because the constructor is private. Every switch is false
 * unless it is set on the Builder.
 */
package id.vouched.android;

public class CardDetectOptions {
    private boolean enableDistanceCheck;
    private boolean enableEnhancedIdScan;

    private boolean enableOrientationCheck;

    private CardDetectOptions(boolean enableDistanceCheck,
                              boolean enableEnhancedIdScan,
                              boolean enableOrientationCheck) {
        this.enableDistanceCheck = enableDistanceCheck;
        this.enableEnhancedIdScan = enableEnhancedIdScan;
        this.enableOrientationCheck = enableOrientationCheck;
    }

    public boolean isEnableDistanceCheck() {
        return enableDistanceCheck;
    }

    /**
     * Returns the enhanced-scan flag; when it is true, CardDetect runs the barcode scanner on each
     * POSTABLE crop.
     */
    public boolean isEnhanceInfoExtraction() {
        return enableEnhancedIdScan;
    }

    public boolean isEnableOrientationCheck() {
        return enableOrientationCheck;
    }

    /**
     * Each setter returns the same Builder for chaining. A Builder with no setters called builds
     * the same values as defaultOptions.
     */
    public static class Builder {
        private boolean enableDistanceCheck = false;
        private boolean enableEnhancedIdScan = false;

        private boolean enableOrientationCheck = false;

        public CardDetectOptions.Builder withEnableDistanceCheck(boolean enableDistanceCheck) {
            this.enableDistanceCheck = enableDistanceCheck;
            return this;
        }

        public CardDetectOptions.Builder withEnhanceInfoExtraction(boolean enableEnhancedIdScan) {
            this.enableEnhancedIdScan = enableEnhancedIdScan;
            return this;
        }

        public CardDetectOptions.Builder withEnableOrientationCheck(boolean enableOrientationCheck) {
            this.enableOrientationCheck = enableOrientationCheck;
            return this;
        }

        public CardDetectOptions build() {
            return new CardDetectOptions(
                    this.enableDistanceCheck,
                    this.enableEnhancedIdScan,
                    this.enableOrientationCheck);
        }
    }

    public static CardDetectOptions defaultOptions() {
        return new CardDetectOptions(
                false,
                false,
                false);
    }
}
