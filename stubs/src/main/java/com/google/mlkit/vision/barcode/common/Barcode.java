// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (not served here): one code
// that the BarcodeScanner stand-in decoded.
package com.google.mlkit.vision.barcode.common;

/**
 * A decoded barcode. Only PDF417 is read here.
 */
public class Barcode {
    /** ML Kit's number for PDF417. */
    public static final int FORMAT_PDF417 = 2048;

    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * The decoded text.
     */
    public String getRawValue() {
        return rawValue;
    }
}
