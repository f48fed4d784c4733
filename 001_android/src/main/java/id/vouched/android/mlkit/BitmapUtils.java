package id.vouched.android.mlkit;

import android.graphics.Bitmap;
import android.media.Image;

import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

/**
 * Turns camera frames into bitmaps the detectors can read.
 */
public class BitmapUtils {

    /**
     * The frame's YUV_420_888 image as an upright ARGB_8888 bitmap, or null when the proxy carries
     * no image. Colours are read as BT.601 full range (JPEG's YCbCr), honouring each plane's row
     * and pixel strides, and the result is turned clockwise by the frame's rotation degrees. The
     * proxy is not closed.
     */
    @ExperimentalGetImage
    public static Bitmap getBitmap(ImageProxy imageProxy) {
        Image image = imageProxy.getImage();
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int rotation = imageProxy.getImageInfo().getRotationDegrees();
        // Upright size: a quarter turn swaps width and height.
        int uw = rotation % 180 == 0 ? w : h;
        int uh = rotation % 180 == 0 ? h : w;

        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();

        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // U and V hold one sample per 2x2 block of Y samples.
                int luma = yBuffer.get(y * yRowStride + x * yPixelStride) & 0xFF;
                int u = (uBuffer.get(y / 2 * uRowStride + x / 2 * uPixelStride) & 0xFF) - 128;
                int v = (vBuffer.get(y / 2 * vRowStride + x / 2 * vPixelStride) & 0xFF) - 128;
                int pixel = 0xFF000000
                        | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344136 * u - 0.714136 * v) << 8
                        | clamp(luma + 1.772 * u);

                // Where buffer pixel (x, y) lands once the buffer is turned clockwise.
                int ux;
                int uy;
                switch (rotation) {
                    case 90:
                        ux = h - 1 - y;
                        uy = x;
                        break;
                    case 180:
                        ux = w - 1 - x;
                        uy = h - 1 - y;
                        break;
                    case 270:
                        ux = y;
                        uy = w - 1 - x;
                        break;
                    default:
                        ux = x;
                        uy = y;
                }
                argb[uy * uw + ux] = pixel;
            }
        }
        return Bitmap.createBitmap(argb, uw, uh, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
