package id.vouched.android;

import id.vouched.android.event.SessionEventType;

/**
 * Receives the SDK's session events and the exceptions it reports.
 */
public interface VouchedExceptionHandler {
    void sendEvent(SessionEventType type);

    void postException(Exception e);
}
