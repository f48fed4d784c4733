package id.vouched.android.exception;

/**
 * A problem with the barcode dependencies.
 *
 */
public class VouchedBarcodeDependencyException extends RuntimeException {
    /**
     * Unchecked, and keeps the underlying failure as its cause.
     */
    public VouchedBarcodeDependencyException(String msg, Throwable t) {
        super(msg,t);
    }
}
