package id.vouched.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.concurrent.CountDownLatch;

/**
 * Reads the PDF417 code on an ID crop through FrontBarcodeDetect and waits for its answer, so it
 * must run off the main thread (CardDetect and BarcodeDetect call it on their handler thread).
 */
public class FrontBarcodeScanner {

    /**
     * The text of the one PDF417 code in the bitmap turned upright by rotation degrees, or "" when
     * there is none.
     */
    public String analyzeImageForBarcodes(Bitmap bitmap, int rotation) {
        Bitmap upright = bitmap;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        final String[] text = {""};
        final CountDownLatch done = new CountDownLatch(1);
        new FrontBarcodeDetect(result -> {
            if (result != null && result.getValue() != null) {
                text[0] = result.getValue();
            }
            done.countDown();
        }).findBarcode(upright);
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return text[0];
    }
}
