package id.vouched.android.exception;

/**
 * API key used is not valid
 *
 */
public class InvalidApiKey extends RuntimeException {
}
