package id.vouched.android.exception;

import java.io.IOException;

/**
 * SDK fails to find assets folder or files
 *
 */
public class VouchedAssetsMissingException extends IOException {
    /**
     * Checked, as an IOException, so callers must catch or declare it.
     */
    public VouchedAssetsMissingException(String message, Throwable cause) {
        super(message,cause);
    }
}
