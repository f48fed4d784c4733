package id.vouched.android.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for the images the SDK hands to its callers.
 */
public class BitmapUtils {

    /**
     * The bitmap as a base64 JPEG, as FaceDetect encodes its photos.
     */
    public static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        return Base64.encodeToString(outStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The part of the bitmap inside location, in bitmap pixels; the parts of location outside the
     * bitmap are left out.
     */
    public static Bitmap clippingBitmap(RectF location, Bitmap bitmap) {
        Rect clip = new Rect();
        location.round(clip);
        clip.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, clip.left, clip.top, clip.width(), clip.height());
    }
}
