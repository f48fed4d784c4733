package id.vouched.android;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageProxy;

import id.vouched.android.event.SessionEventType;
import id.vouched.android.exception.VouchedAssetsMissingException;
import id.vouched.android.kt.event.SessionEventManager;
import id.vouched.android.mlkit.BitmapUtils;
import id.vouched.android.tflite.Classifier;
import id.vouched.android.utils.IdClassifierUtils;

import java.util.List;

import java9.util.function.Consumer;

/**
 * Finds a single ID in a frame, crops to it and scans the crop for a barcode, then reports through
 * the listener. A null result means zero or several IDs, no barcode text, or missing detection
 * assets.
 */
public class BarcodeDetect {


    private final OnBarcodeResultListener barcodeResultListener;
    private AssetManager assetManager;

    public interface OnBarcodeResultListener {
        @Nullable
        void onBarcodeResult(BarcodeResult result);
    }

    public BarcodeDetect(
            AssetManager assetManager,
            OnBarcodeResultListener barcodeResultListener) {
        this.assetManager = assetManager;
        this.barcodeResultListener = barcodeResultListener;
    }

    /**
     * The ImageProxy must be closed for CameraX to deliver more frames. It is closed at once when
     * conversion fails, otherwise by the posted work once scanning ends.
     */
    public void findBarcode(@NonNull final ImageProxy imageProxy, @NonNull Handler handler) {
        Bitmap bitmap = BitmapUtils.getBitmap(imageProxy);
        if (bitmap != null) {
            findBarcode(bitmap, handler, (unused) -> {
                imageProxy.close();
            });
        } else {
            VouchedLogger.getInstance().error("Unable to convert imageProxy to bitmap. Skipping Barcode detection.");
            SessionEventManager.Companion.getInstance().sendEvent(SessionEventType.BarcodeDetectionError);
            imageProxy.close();
        }
    }

    /**
     * Work runs on the handler's thread, so this returns before the listener is called.
     * imageCloseFn must not be null, because every path calls it.
     */
    public void findBarcode(
            @NonNull final Bitmap rgbFrameBitmap,
            @NonNull final Handler handler,
            Consumer<Void> imageCloseFn
    ) {
        handler.post(() -> {
            try {
                List<Classifier.Recognition> recognizedIds = IdClassifierUtils.detectIds(rgbFrameBitmap, assetManager);
                // Only a frame with exactly one detected ID is cropped and scanned.
                if (recognizedIds.isEmpty() || recognizedIds.size() > 1){
                    // no ID or more than one ID detected: return no barcode for these cases
                    barcodeResultListener.onBarcodeResult(null);
                    imageCloseFn.accept(null);
                    return;
                }
                // clip the image down to just the ID image
                Bitmap detectedIdImage = id.vouched.android.utils.BitmapUtils.clippingBitmap(recognizedIds.get(0).getLocation(), rgbFrameBitmap);

                FrontBarcodeScanner barcodeScanner = new FrontBarcodeScanner();
                String barcode = barcodeScanner.analyzeImageForBarcodes(detectedIdImage, 0);

                // Null and empty scanner output both count as no barcode.
                if (barcode != null && !barcode.isEmpty()) {
                    // possible barcode detected, encode cropped id as base64 string
                    String idImage = id.vouched.android.utils.BitmapUtils.toBase64(detectedIdImage);
                    barcodeResultListener.onBarcodeResult(new BarcodeResult(barcode, idImage));
                    SessionEventManager.Companion.getInstance().sendEvent(SessionEventType.BarcodeDetected);
                } else {
                    // no barcode detected but no error either
                    barcodeResultListener.onBarcodeResult(null);
                }

                imageCloseFn.accept(null);

            } catch (VouchedAssetsMissingException e) {
                VouchedLogger.getInstance().error("Skipping barcode detection: " + e.getLocalizedMessage());
                imageCloseFn.accept(null);
                SessionEventManager.Companion.getInstance().sendEvent(SessionEventType.BarcodeDetectionError);
                barcodeResultListener.onBarcodeResult(null);
            }
        });
    }

}
