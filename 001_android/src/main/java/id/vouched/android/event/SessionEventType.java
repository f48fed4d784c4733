/*
 * Names the kinds of analytics events and the parameters each carries. Kinds without data are
 * shared static instances; kinds with data are nested subclasses whose constructors fix the name
 * and whose getParams builds a map from their fields. AEvent copies the name into its event type
 * and puts the map under event_properties, so map keys become property names.
 */
package id.vouched.android.event;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.HashMap;

@Keep
public class SessionEventType {

  public final String name;
  /**
   * Protected, so new kinds come only from this class's constants or from subclasses.
   */
  protected SessionEventType(String name){
    this.name = name;
  }

  /**
   * Base kinds have no parameters; a fresh map is returned on each call.
   */
  HashMap<String, Object> getParams(){
    return new HashMap<>();
  }

  @Override
  @NonNull
  public String toString() {
    // Returns the wire name, e.g. SESSION_STARTED for SessionStarted.
    return this.name;
  }

  public static final SessionEventType SessionStarted = new SessionEventType("SESSION_STARTED");

  public static final SessionEventType SessionEnded = new SessionEventType("SESSION_ENDED");

  public static class CardDetectionError extends SessionEventType {
    private final String exceptionName;

    public CardDetectionError(String exceptionName) {
      super("CARD_DETECTION_ERROR");
      this.exceptionName = exceptionName;
    }

    @Override
    public HashMap<String, Object> getParams() {
      HashMap<String, Object> result = new HashMap<>();
      // A null exceptionName is stored here but dropped when AEvent builds the JSON.
      result.put("exceptionName", exceptionName);
      return result;
    }
  }

  /**
   * Same mode key as CameraHelperModeChanged; only the event name tells the two apart.
   */
  public static class StartingCameraHelper extends SessionEventType {
    private final String mode;

    public StartingCameraHelper(String mode) {
      super("STARTING_CAMERA_HELPER");
      this.mode = mode;
    }

    @Override
    public HashMap<String, Object> getParams() {
      HashMap<String, Object> result = new HashMap<>();
      result.put("mode", mode);
      return result;
    }
  }

  public static class CameraHelperModeChanged extends SessionEventType {
    private final String mode;

    public CameraHelperModeChanged(String mode) {
      super("CAMERA_HELPER_MODE_CHANGED");
      this.mode = mode;
    }

    @Override
    public HashMap<String, Object> getParams() {
      HashMap<String, Object> result = new HashMap<>();
      result.put("mode", mode);
      return result;
    }
  }

  /**
   * Carries seven parameters whose keys repeat the field names in camelCase.
   */
  public static class CardDetected extends SessionEventType {
    private final boolean usedFallbackImage;
    private final long captureTime;
    private final long captureSessionTime;
    private final boolean withException;
    private final String exceptionMessage;
    private final boolean enhanceInfoEnabled;
    private final boolean enhancedInfoFound;

    public CardDetected(boolean usedFallbackImage, long captureTime, long captureSessionTime, boolean withException, String exceptionMessage, boolean enhanceInfoEnabled, boolean enhancedInfoFound) {
      super("CARD_DETECTED");
      this.usedFallbackImage = usedFallbackImage;
      this.captureTime = captureTime;
      this.captureSessionTime = captureSessionTime;
      this.withException = withException;
      this.exceptionMessage = exceptionMessage;
      this.enhanceInfoEnabled = enhanceInfoEnabled;
      this.enhancedInfoFound = enhancedInfoFound;
    }

    @Override
    public HashMap<String, Object> getParams() {
      // Booleans and longs are boxed into the map and reach the JSON as booleans and numbers.
      HashMap<String, Object> result = new HashMap<>();
      result.put("usedFallbackImage", usedFallbackImage);
      result.put("captureTime", captureTime);
      result.put("captureSessionTime", captureSessionTime);
      result.put("withException", withException);
      result.put("exceptionMessage", exceptionMessage);
      result.put("enhanceInfoEnabled", enhanceInfoEnabled);
      result.put("enhancedInfoFound", enhancedInfoFound);
      return result;
    }
  }

  /**
   * The single timeout value is sent as given; no unit conversion happens here.
   */
  public static class CardDetectionTimeout extends SessionEventType {
    private final long timeout;

    public CardDetectionTimeout(long timeout) {
      super("CARD_DETECTION_TIMEOUT");
      this.timeout = timeout;
    }

    @Override
    public HashMap<String, Object> getParams() {
      HashMap<String, Object> result = new HashMap<>();
      result.put("timeout", timeout);
      return result;
    }
  }

  /**
   * Plain kinds such as this send only their name, with no event_properties.
   */
  public static final SessionEventType PostFrontId = new SessionEventType("POST_FRONT_ID");

  public static final SessionEventType PostBackId = new SessionEventType("POST_BACK_ID");

  /**
   * Like ApiSessionRequestSuccess and ApiError, its getParams override stays package-private,
   * which is enough for AEvent in the same package.
   */
  public static class FaceDetected extends SessionEventType {
    private final long holdSteadyTime;

    public FaceDetected(long holdSteadyTime) {
      super("FACE_DETECTED");
      this.holdSteadyTime = holdSteadyTime;
    }

    @Override
    HashMap<String, Object> getParams() {
      HashMap<String, Object> result = new HashMap<>();
      result.put("holdSteadyTime", holdSteadyTime);
      return result;
    }
  }

  public static final SessionEventType PostFace = new SessionEventType("POST_FACE");

  public static final SessionEventType PostConfirm = new SessionEventType("POST_CONFIRM");

  public static final SessionEventType PostReverification = new SessionEventType("POST_REVERIFICATION");

  /**
   * Flattens error and signal lists into one boolean flag per entry beside stage and documentType.
   */
  public static class ApiSessionRequestSuccess extends SessionEventType {
    private final String stage;
    private final String[] errors;
    private final String[] signals;
    private final String documentType;

    public ApiSessionRequestSuccess(String stage, String[] errors, String[] signals, String documentType) {
      super("API_SESSION_REQUEST_SUCCESS");
      this.stage = stage;
      this.errors = errors;
      this.signals = signals;
      this.documentType = documentType;
    }

    @Override
    HashMap<String, Object> getParams() {
      HashMap<String, Object> result = new HashMap<>();
      result.put("stage", stage);
      // errors and signals must be non-null, since the loops read them directly. Each entry
      // becomes a flag: errors {"a","b"} give error_a and error_b set to true; repeated entries
      // collapse to one key, and the prefixes keep them clear of stage and documentType.
      for (String error:errors){
        result.put("error_" + error, true);
      }
      for (String signal:signals){
        result.put("signal_" + signal, true);
      }
      // documentType is written after the flags; an empty array adds no flags.
      result.put("documentType", documentType);
      return result;
    }
  }

  /**
   * Reports the failing error class and the stage it occurred in as two parameters.
   */
  public static class ApiError extends SessionEventType {
    private final String errorClass;
    private final String stage;

    public ApiError(String errorClass, String stage) {
      super("API_ERROR");
      this.errorClass = errorClass;
      this.stage = stage;
    }

    @Override
    HashMap<String, Object> getParams() {
      HashMap<String, Object> result = new HashMap<>();
      result.put("errorClass", errorClass);
      result.put("stage", stage);
      return result;
    }
  }

  /**
   * Barcode outcomes are plain kinds; no decoded data or error detail is attached.
   */
  public static final SessionEventType BarcodeDetected = new SessionEventType("BARCODE_DETECTED");

  public static final SessionEventType BarcodeDetectionError = new SessionEventType("BARCODE_DETECTION_ERROR");

}
