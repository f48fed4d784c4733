// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (not served here): an image
// handed to an ML Kit detector, with the rotation that makes it upright.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

/**
 * A camera image or a bitmap plus the degrees (0, 90, 180 or 270) to turn it clockwise to make it
 * upright. The image is read only when a detector or ImageConvertUtils uses it, so a camera image
 * must not be closed before then.
 */
public class InputImage {
    private final Image mediaImage;
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Image mediaImage, Bitmap bitmap, int rotationDegrees) {
        this.mediaImage = mediaImage;
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image, null, rotationDegrees);
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(null, bitmap, rotationDegrees);
    }

    /**
     * Width of the given image, before rotation.
     */
    public int getWidth() {
        return mediaImage != null ? mediaImage.getWidth() : bitmap.getWidth();
    }

    /**
     * Height of the given image, before rotation.
     */
    public int getHeight() {
        return mediaImage != null ? mediaImage.getHeight() : bitmap.getHeight();
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /**
     * The camera image, or null for a bitmap input.
     */
    public Image getMediaImage() {
        return mediaImage;
    }

    /**
     * The bitmap, or null for a camera image input.
     */
    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
