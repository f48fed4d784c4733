// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning (not served here): makes
// BarcodeScanners, which decode with ZXing.
package com.google.mlkit.vision.barcode;

/**
 * Entry point for barcode scanning.
 */
public class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
