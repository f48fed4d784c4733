// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner (not served here): decoding
// is handed to ZXing core.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.ImageConvertUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Finds the barcodes of the asked-for formats in the upright image, one Barcode per code found.
 * It runs inside process(), which returns a completed Task: the list (empty when no code is found)
 * or, when the image cannot be read, a failure with an MlKitException.
 */
public class BarcodeScanner {
    private final int formats;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.formats = options.getFormats();
    }

    public Task<List<Barcode>> process(InputImage image) {
        Bitmap upright;
        try {
            upright = ImageConvertUtils.getInstance().convertToUpRightBitmap(image);
        } catch (MlKitException e) {
            return Tasks.forException(e);
        }
        List<Barcode> barcodes = new ArrayList<>();
        if ((formats & Barcode.FORMAT_PDF417) != 0) {
            int w = upright.getWidth();
            int h = upright.getHeight();
            int[] pixels = new int[w * h];
            upright.getPixels(pixels, 0, w, 0, 0, w, h);
            BinaryBitmap binary = new BinaryBitmap(
                    new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            Map<DecodeHintType, Object> hints =
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            try {
                for (Result result : new PDF417Reader().decodeMultiple(binary, hints)) {
                    barcodes.add(new Barcode(result.getText()));
                }
            } catch (NotFoundException e) {
                // No code in the image: an empty list, not a failure.
            }
        }
        return Tasks.forResult(barcodes);
    }
}
