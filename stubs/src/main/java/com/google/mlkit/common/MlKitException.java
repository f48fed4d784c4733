// Stand-in for ML Kit's com.google.mlkit.common.MlKitException (not served here): what the ML Kit
// stand-ins throw or fail their Tasks with.
package com.google.mlkit.common;

/**
 * An ML Kit failure with ML Kit's error code.
 */
public class MlKitException extends Exception {
    /** The input cannot be used, e.g. an image format the converter does not read. */
    public static final int INVALID_ARGUMENT = 3;
    /** The detector is closed. */
    public static final int UNAVAILABLE = 14;

    private final int errorCode;

    public MlKitException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
