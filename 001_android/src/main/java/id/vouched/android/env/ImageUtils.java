package id.vouched.android.env;

import android.graphics.Matrix;

/**
 * Helpers for moving between frame and model-input coordinates.
 */
public class ImageUtils {

    /**
     * The matrix that rotates a srcWidth x srcHeight frame by applyRotation degrees (a multiple of
     * 90) about its centre and scales it into dstWidth x dstHeight, keeping the aspect ratio when
     * asked (then the larger scale is used and the frame is centred, cropping the overflow).
     */
    public static Matrix getTransformationMatrix(
            final int srcWidth,
            final int srcHeight,
            final int dstWidth,
            final int dstHeight,
            final int applyRotation,
            final boolean maintainAspectRatio) {
        final Matrix matrix = new Matrix();
        // Rotate about the frame's centre, which is then at the origin.
        matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
        matrix.postRotate(applyRotation);

        final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        final int inWidth = transpose ? srcHeight : srcWidth;
        final int inHeight = transpose ? srcWidth : srcHeight;

        float scaleX = dstWidth / (float) inWidth;
        float scaleY = dstHeight / (float) inHeight;
        if (maintainAspectRatio) {
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        return matrix;
    }
}
