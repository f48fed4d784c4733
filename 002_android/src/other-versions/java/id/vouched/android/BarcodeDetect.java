/*
 * Scans CameraX frames for a single PDF417 barcode with ML Kit and reports each outcome through a
 * callback. findBarcode wraps the frame with its rotation and runs the scanner asynchronously. The
 * listener then gets either the raw barcode value with a Base64 JPEG of the upright frame, or
 * null, and the frame is closed when the scan task completes.
 */
package id.vouched.android;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.ImageConvertUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class BarcodeDetect {
  private BarcodeScanner barcodeScanner;
  private final OnBarcodeResultListener barcodeResultListener;

  public interface OnBarcodeResultListener {
    void onBarcodeResult(BarcodeResult result);
  }

  public BarcodeDetect(OnBarcodeResultListener barcodeResultListener) {
    this.barcodeResultListener = barcodeResultListener;
    // The scanner only looks for PDF417, so other symbologies in the frame are ignored and do not
    // count toward the single-barcode check.
    barcodeScanner = BarcodeScanning.getClient(
        new BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_PDF417).build()
    );
  }

  public void findBarcode(@NonNull ImageProxy imageProxy) {
    Image mediaImage = imageProxy.getImage();
    // A proxy with no backing media image is logged and closed at once, and the listener gets no
    // call for that frame.
    if (mediaImage != null) {
      InputImage inputImage =
          InputImage.fromMediaImage(
              mediaImage, imageProxy.getImageInfo().getRotationDegrees());

      barcodeScanner.process(inputImage)
          .addOnSuccessListener((barcodes) -> {
            // Exactly one barcode is required; zero, or two or more, both give a null result.
            if (barcodes.size() == 1) {
              Barcode barcode = barcodes.get(0);
              barcodeResultListener.onBarcodeResult(
                  new BarcodeResult(barcode.getRawValue(), convertImageToBase64(inputImage)));
            } else {
              barcodeResultListener.onBarcodeResult(null);
            }
          })
          .addOnFailureListener(e -> {
            e.printStackTrace();
            barcodeResultListener.onBarcodeResult(null);
          })
          .addOnCompleteListener(task -> imageProxy.close());
    } else {
      VouchedLogger.getInstance().error("Unable to convert imageProxy. Skipping barcode detection.");
      imageProxy.close();
    }
  }

  private String convertImageToBase64(InputImage inputImage) {
    try {
      Bitmap bitmap = ImageConvertUtils.getInstance().convertToUpRightBitmap(inputImage);
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      // Full-quality JPEG; Base64.DEFAULT inserts line breaks into the encoded text.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

      byte[] byteArray = byteArrayOutputStream.toByteArray();
      String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
      return encoded;
    } catch (MlKitException e) {
      e.printStackTrace();
      SessionEventManager.getInstance().postException(e);
    }
    return "";
  }
}
