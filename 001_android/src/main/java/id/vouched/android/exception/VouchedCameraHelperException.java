package id.vouched.android.exception;

/**
 * SDK fails to get a photo from the camera capture
 *
 */
public class VouchedCameraHelperException extends Exception{
    /**
     * Checked, and carries only a message with no underlying cause.
     */
    public VouchedCameraHelperException(String message){
        super(message);
    }
}
