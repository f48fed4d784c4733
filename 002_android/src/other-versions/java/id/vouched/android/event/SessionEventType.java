package id.vouched.android.event;

import androidx.annotation.Keep;

/**
 * Gson writes these constants by name into the event JSON, so renaming one changes the emitted
 * event type value.
 */
@Keep
public enum SessionEventType {
  // State change of session
  SESSION_STARTED,

  // capture time events
  FIRST_CARD_DETECT,
  FIRST_FACE_DETECT,
  COMPLETE_CARD_DETECT,
  COMPLETE_FACE_DETECT,

  // networking timing events
  POST_FRONT_ID,
  POST_BACK_ID,
  POST_FACE,
  POST_CONFIRM,

  // repeat capture time events
  RETRY_CARD_DETECT,
  RETRY_FACE_DETECT,
  RECOMPLETE_CARD_DETECT,
  RECOMPLETE_FACE_DETECT,
  API_SESSION_REQUEST,

  // API error events
  API_ERROR,

  // helper library events
  HELPER_RESUME,
  HELPER_PAUSE,
  HELPER_CAPTURE_TIME,
  HELPER_MANIP_TIME,
  HELPER_FALLBACK_IMAGE,
  HELPER_SCAN_FRONT
}
