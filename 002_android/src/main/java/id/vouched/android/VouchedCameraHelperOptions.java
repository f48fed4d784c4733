/*
 * Holds the settings for a camera helper: card and face detection options, listeners for card,
 * barcode and face results, an ImageView and a flash switch. Values are set only through the
 * nested Builder. Each of its with-methods stores one value and returns the same builder, so calls
 * can chain. build() copies all seven values into a new options object. With no setters, a built
 * object keeps the references it was given, and any value left unset stays null, or false for the
 * flash flag.
 */
package id.vouched.android;

import android.widget.ImageView;

public class VouchedCameraHelperOptions {

    private CardDetectOptions cardDetectOptions;
    /**
     * Listeners are stored as given, null included, and the getters below return them unchanged.
     */
    private CardDetect.OnDetectResultListener cardDetectResultListener;
    private BarcodeDetect.OnBarcodeResultListener barcodeDetectResultListener;
    private FaceDetectOptions faceDetectOptions;
    private FaceDetect.OnDetectResultListener faceDetectResultListener;
    /**
     * Only the reference is held here; nothing in this class reads or changes the view.
     */
    private ImageView imageView;
    /**
     * Read back through isCameraFlashDisabled, so true means the flash should stay off; false is
     * the default when the builder never sets it.
     */
    private boolean disableFlash;

    /**
     * Private so instances come only from Builder.build(), which passes its fields in this same
     * order.
     */
    private VouchedCameraHelperOptions(CardDetectOptions cardDetectOptions,
                                       CardDetect.OnDetectResultListener cardDetectResultListener,
                                       BarcodeDetect.OnBarcodeResultListener barcodeDetectResultListener,
                                       FaceDetectOptions faceDetectOptions,
                                       FaceDetect.OnDetectResultListener faceDetectResultListener,
                                       ImageView imageView,
                                       boolean disableFlash) {
        this.cardDetectOptions = cardDetectOptions;
        this.cardDetectResultListener = cardDetectResultListener;
        this.barcodeDetectResultListener = barcodeDetectResultListener;
        this.faceDetectOptions = faceDetectOptions;
        this.faceDetectResultListener = faceDetectResultListener;
        this.imageView = imageView;
        this.disableFlash = disableFlash;
    }

    public CardDetectOptions getCardDetectOptions() {
        return cardDetectOptions;
    }

    public CardDetect.OnDetectResultListener getCardDetectResultListener() {
        return cardDetectResultListener;
    }

    public BarcodeDetect.OnBarcodeResultListener getBarcodeDetectResultListener() {
        return barcodeDetectResultListener;
    }

    public FaceDetectOptions getFaceDetectOptions() {
        return faceDetectOptions;
    }

    public FaceDetect.OnDetectResultListener getFaceDetectResultListener() {
        return faceDetectResultListener;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public boolean isCameraFlashDisabled() {
        return disableFlash;
    }

    /**
     * Calling a with-method twice keeps only the last value, and every field may be skipped.
     */
    public static class Builder {

        private CardDetectOptions cardDetectOptions;
        private CardDetect.OnDetectResultListener cardDetectResultListener;
        private BarcodeDetect.OnBarcodeResultListener barcodeDetectResultListener;
        private FaceDetectOptions faceDetectOptions;
        private FaceDetect.OnDetectResultListener faceDetectResultListener;
        private ImageView imageView;
        private boolean disableFlash;

        public Builder withCardDetectOptions(CardDetectOptions cardDetectOptions) {
            this.cardDetectOptions = cardDetectOptions;
            return this;
        }

        public Builder withCardDetectResultListener(CardDetect.OnDetectResultListener cardDetectResultListener) {
            this.cardDetectResultListener = cardDetectResultListener;
            return this;
        }

        public Builder withBarcodeDetectResultListener(BarcodeDetect.OnBarcodeResultListener barcodeDetectResultListener) {
            this.barcodeDetectResultListener = barcodeDetectResultListener;
            return this;
        }

        public Builder withFaceDetectOptions(FaceDetectOptions faceDetectOptions) {
            this.faceDetectOptions = faceDetectOptions;
            return this;
        }

        public Builder withFaceDetectResultListener(FaceDetect.OnDetectResultListener faceDetectResultListener) {
            this.faceDetectResultListener = faceDetectResultListener;
            return this;
        }

        public Builder withImageView(ImageView imageView) {
            this.imageView = imageView;
            return this;
        }

        public Builder withCameraFlashDisabled(boolean disableFlash) {
            this.disableFlash = disableFlash;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new object from the current builder
         * values, so later with-calls do not alter objects already built.
         */
        public VouchedCameraHelperOptions build() {
            return new VouchedCameraHelperOptions(
                this.cardDetectOptions,
                this.cardDetectResultListener,
                this.barcodeDetectResultListener,
                this.faceDetectOptions,
                this.faceDetectResultListener,
                this.imageView,
                this.disableFlash
            );
        }
    }
}
