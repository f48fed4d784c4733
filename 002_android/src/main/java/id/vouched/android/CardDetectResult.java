package id.vouched.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Size;

import androidx.annotation.NonNull;

/**
 * The ID card detect result object include the step and instruction tof detection, and additional
 * detection information.
 */
public class CardDetectResult {

    private Step step;
    private Instruction instruction;
    private String image;
    private String distanceImage;
    private RectF location;
    private Bitmap imageBitmap;
    private String barcodeText;

    /**
     * Construct the card detect result.
     *
     * @param step current step ot the card detection process.
     * @param instruction instruction for the card detection process.
     * @param image return a base64 image string if provide.
     * @param distanceImage return a base64 distance image string if provide.
     * @param location return id card location rectangle if provide.
     * @param imageBitmap return the image bitmap.
     */
    public CardDetectResult(Step step,
                            Instruction instruction,
                            String image,
                            String distanceImage,
                            RectF location,
                            Bitmap imageBitmap) {
        // Leaves barcodeText as the empty string, not null, so results built without a barcode
        // never print "barcodeText=null".
        this(step, instruction, image, distanceImage, location, imageBitmap, "");
    }

    /**
     * Construct the card detect result.
     *
     * @param step current step ot the card detection process.
     * @param instruction instruction for the card detection process.
     * @param image return a base64 image string if provide.
     * @param distanceImage return a base64 distance image string if provide.
     * @param location return id card location rectangle if provide.
     * @param imageBitmap return the image bitmap.
     * @param barcodeText return the barcode text string from back side of the ID card.
     */
    public CardDetectResult(Step step,
                            Instruction instruction,
                            String image,
                            String distanceImage,
                            RectF location,
                            Bitmap imageBitmap,
                            String barcodeText) {
        this.step = step;
        this.instruction = instruction;
        this.image = image;
        this.distanceImage = distanceImage;
        this.location = location;
        this.imageBitmap = imageBitmap;
        this.barcodeText = barcodeText;
    }

    /**
     * Return the current step of ID card detection.
     *
     * @return the current step ot the card detection process.
     */
    public Step getStep() {
        return step;
    }

    /**
     * Return the instruction to the user for the ID detection process.
     *
     * @return the instruction for the card detection process.
     */
    public Instruction getInstruction() {
        return instruction;
    }

    /**
     * Return the captured ID image if ready (step = POSTABLE).
     *
     * @return the encoded base64 image String.
     */
    public String getImage() { return image; }

    /**
     * Return the distance ID image if ready (step = POSTABLE).
     *
     * @return the encoded base64 image String.
     */
    public String getDistanceImage() { return distanceImage; }

    /**
     * Return the location of the ID detection as RectF
     *
     * @return the location rectangle if provide.
     */
    public RectF getLocation() { return location; }

    /**
     * Return the image as Bitmap.
     *
     * @return the image bitmap.
     */
    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /**
     * Return the barcode text string from back side of the ID card.
     *
     * @return the barcode text string.
     */
    public String getBarcodeText() {
        return barcodeText;
    }

    /**
     * Set the barcode text string form barcode detection.
     *
     * @param barcodeText the barcode text string.
     */
    public void setBarcodeText(String barcodeText) {
        // This is the only setter, so a barcode read can be attached after the card result has
        // been built.
        this.barcodeText = barcodeText;
    }

    /**
     * Leaves out the base64 payloads and bitmap pixels. It reports only whether each image string
     * is set and the bitmap's width and height, and is null-safe for every field.
     */
    @NonNull
    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        Size imageBitmapSize = imageBitmap != null ? new Size(imageBitmap.getWidth(), imageBitmap.getHeight()) : null;
        // Prints top, bottom, left, right in that order, which differs from RectF's own left, top,
        // right, bottom order.
        String locationAsString = location != null ?
            String.format("Location(%f, %f, %f, %f)", location.top, location.bottom, location.left, location.right)
            : null;

        return "CardDetectResult{" +
            "step=" + step +
            ", instruction=" + instruction +
            ", image='" + (image != null) + '\'' +
            ", distanceImage='" + (distanceImage != null) + '\'' +
            ", location=" + locationAsString +
            ", imageBitmap=" + imageBitmapSize +
            ", barcodeText=" + barcodeText +
            '}';
    }
}
