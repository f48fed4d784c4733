package id.vouched.android;

import id.vouched.android.event.SessionEventType;

import java.io.Serializable;

/**
 * Exception event handler interface.
 */
public interface SentryHandler extends Serializable {
    /**
     * Sends exceptions to Sentry.
     *
     * @param e The exception to send
     */
    void postExceptionToSentry(Exception e);

    /**
     * Sends a session event to Sentry.
     *
     * @param type The event type
     */
    void sendEvent(SessionEventType type);
}
