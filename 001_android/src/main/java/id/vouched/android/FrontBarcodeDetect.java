/*
 * Scans a cropped bitmap for PDF417 barcodes with ML Kit and reports the outcome to a listener.
 * The constructor builds a scanner limited to PDF417, and findBarcode submits each image to it.
 * The listener gets a BarcodeResult with the raw value only when exactly one barcode is found, and
 * null in every other case, including a null image.
 */
package id.vouched.android;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**
 * Detects and parses the front side barcode, if present.
 * Currently detects PDF417 barcodes.
 */
public class FrontBarcodeDetect {
    // Google services barcode detector
    private BarcodeScanner barcodeScanner;
    // Receives the detect result
    private final BarcodeDetect.OnBarcodeResultListener barcodeResultListener;

    public FrontBarcodeDetect(BarcodeDetect.OnBarcodeResultListener barcodeResultListener) {
        this.barcodeResultListener = barcodeResultListener;
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_PDF417).build();
        barcodeScanner = BarcodeScanning.getClient(options);
    }

    public void findBarcode(@NonNull Bitmap cropImage) {
        if (cropImage != null) {
            // Rotation 0 means the bitmap is scanned as given, with no rotation applied.
            InputImage image = InputImage.fromBitmap(cropImage, 0);
            barcodeScanner.process(image)
                    .addOnSuccessListener(barcodes -> {
                        // Two barcodes found (size 2) yield null rather than picking one, just as
                        // zero barcodes do.
                        if (barcodes.size() == 1) {
                            Barcode barcode = barcodes.get(0);
                            barcodeResultListener.onBarcodeResult(new BarcodeResult(barcode.getRawValue(), null));
                        } else {
                            barcodeResultListener.onBarcodeResult(null);
                        }
                    })
                    .addOnFailureListener(e -> {
                        // The listener is still notified with null, so the caller gets a result
                        // even when scanning fails.
                        e.printStackTrace();
                        barcodeResultListener.onBarcodeResult(null);
                    });
        } else {
            // @NonNull is not enforced at runtime, so a null bitmap is still handled here, and the
            // listener is called before findBarcode returns.
            VouchedLogger.getInstance().error("No image to scan. Skipping barcode detection.");
            barcodeResultListener.onBarcodeResult(null);
        }
    }
}
