/*
 * Every SDK message goes through the one shared instance and lands in logcat under the tag
 * "Vouched", at the error, info or debug level its method names.
 */
package id.vouched.android;

import android.util.Log;

/**
 * The SDK's logger, over android.util.Log with one tag.
 */
public class VouchedLogger {
    private static final String TAG = "Vouched";
    private static final VouchedLogger INSTANCE = new VouchedLogger();

    public static VouchedLogger getInstance() {
        return INSTANCE;
    }

    public void error(String message) {
        Log.e(TAG, message);
    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }
}
