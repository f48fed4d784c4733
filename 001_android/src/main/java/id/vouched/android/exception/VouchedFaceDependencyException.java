package id.vouched.android.exception;

/**
 * A problem with the face detection dependencies.
 *
 */
public class VouchedFaceDependencyException extends RuntimeException {
    /**
     * Unchecked, and keeps the underlying failure as its cause.
     */
    public VouchedFaceDependencyException(String message, Throwable cause) {
        super(message,cause);
    }
}
