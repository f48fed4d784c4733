// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions (not served here):
// the formats a BarcodeScanner reads.
package com.google.mlkit.vision.barcode;

/**
 * The barcode formats to look for, as a bit set of Barcode.FORMAT_ values.
 */
public class BarcodeScannerOptions {
    private final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    int getFormats() {
        return formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) {
                formats |= f;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
