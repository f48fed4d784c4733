// Stand-in for ML Kit's com.google.mlkit.vision.common.internal.ImageConvertUtils (not served
// here): turns an InputImage into an upright ARGB bitmap. The ML Kit detector stand-ins read their
// pixels through it.
package com.google.mlkit.vision.common.internal;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

/**
 * Reads a bitmap input, or a YUV_420_888 camera image as BT.601 full range (JPEG's YCbCr, as
 * stubs.camera.CameraFrameSource writes it): R = Y + 1.402 (V - 128),
 * G = Y - 0.344136 (U - 128) - 0.714136 (V - 128), B = Y + 1.772 (U - 128), rounded and clamped,
 * with each plane's rowStride and pixelStride honoured. The result is turned clockwise by the
 * input's rotation degrees.
 */
public class ImageConvertUtils {
    private static final ImageConvertUtils INSTANCE = new ImageConvertUtils();

    private ImageConvertUtils() {
    }

    public static ImageConvertUtils getInstance() {
        return INSTANCE;
    }

    /**
     * A new upright ARGB_8888 bitmap of the input. Throws when the camera image is not
     * YUV_420_888.
     */
    public Bitmap convertToUpRightBitmap(InputImage image) throws MlKitException {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        Image media = image.getMediaImage();
        if (media == null) {
            image.getBitmapInternal().getPixels(argb, 0, w, 0, 0, w, h);
        } else if (media.getFormat() == ImageFormat.YUV_420_888) {
            Image.Plane[] planes = media.getPlanes();
            ByteBuffer yb = planes[0].getBuffer();
            ByteBuffer ub = planes[1].getBuffer();
            ByteBuffer vb = planes[2].getBuffer();
            int yRow = planes[0].getRowStride();
            int yPix = planes[0].getPixelStride();
            int uRow = planes[1].getRowStride();
            int uPix = planes[1].getPixelStride();
            int vRow = planes[2].getRowStride();
            int vPix = planes[2].getPixelStride();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int l = yb.get(y * yRow + x * yPix) & 0xFF;
                    int u = (ub.get(y / 2 * uRow + x / 2 * uPix) & 0xFF) - 128;
                    int v = (vb.get(y / 2 * vRow + x / 2 * vPix) & 0xFF) - 128;
                    argb[y * w + x] = 0xFF000000
                            | clamp(l + 1.402 * v) << 16
                            | clamp(l - 0.344136 * u - 0.714136 * v) << 8
                            | clamp(l + 1.772 * u);
                }
            }
        } else {
            throw new MlKitException("Unsupported image format: " + media.getFormat(),
                    MlKitException.INVALID_ARGUMENT);
        }

        int rotation = image.getRotationDegrees();
        boolean swap = rotation % 180 != 0;
        int uw = swap ? h : w;
        int uh = swap ? w : h;
        int[] upright = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int ux;
                int uy;
                switch (rotation) {
                    case 90: ux = h - 1 - y; uy = x; break;
                    case 180: ux = w - 1 - x; uy = h - 1 - y; break;
                    case 270: ux = y; uy = w - 1 - x; break;
                    default: ux = x; uy = y;
                }
                upright[uy * uw + ux] = argb[y * w + x];
            }
        }
        return Bitmap.createBitmap(upright, uw, uh, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
