/*
 * Describes one session analytics event. The constructor takes the caller's user, device, session
 * and event identifiers and stamps the rest itself: the current time, the SDK version string, the
 * OS and device details from Build, and a fresh random insert id. toJson turns the object into
 * JSON through Gson with lower_case_with_underscores field names. It then adds the caller-supplied
 * event data under "event_properties".
 */
package id.vouched.android.event;

import android.os.Build;

import androidx.annotation.Keep;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class AEvent {

  /**
   * Reported as appVersion, so the field carries this library's own version string, not the host
   * app's version.
   */
  private static final String CURRENT_SDK_VERSION = "0.6.0";

  private String userId;
  private UUID deviceId;
  private SessionEventType eventType;
  private long time;
  private String appVersion;
  private String osName;
  private String osVersion;
  private String deviceBrand;
  private String deviceManufacturer;
  private String deviceModel;
  private long sessionId;
  private int eventId;
  private UUID insertId;
  private JSONObject eventData;

  public AEvent(String userId, UUID deviceId, SessionEventType eventType, long sessionId,
      int eventId, JSONObject eventData) {
    this.userId = userId;
    this.deviceId = deviceId;
    this.eventType = eventType;
    // The time is taken once, when the event object is created, in milliseconds since the epoch,
    // not when it is serialized or sent.
    this.time = System.currentTimeMillis();
    this.appVersion = CURRENT_SDK_VERSION;
    this.osName = "Android";
    this.osVersion = Build.VERSION.RELEASE;
    this.deviceBrand = Build.BRAND;
    this.deviceManufacturer = Build.MANUFACTURER;
    this.deviceModel = Build.MODEL;
    this.sessionId = sessionId;
    this.eventId = eventId;
    // Random for each instance, so two events built from identical arguments still get different
    // insert ids.
    this.insertId = UUID.randomUUID();
    this.eventData = eventData;
  }

  /**
   * The naming policy renames every field, for example deviceManufacturer to device_manufacturer
   * and sessionId to session_id. A new Gson is built on every call.
   */
  public JSONObject toJson() throws JSONException {
    Gson gson = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create();

    JSONObject jsonObj = new JSONObject(gson.toJson(this));
    // When eventData is null, no event_properties key is added.
    if (this.eventData != null) {
      // since event data is already a map with key values
      jsonObj.put("event_properties", this.eventData);
    }
    return jsonObj;
  }

  public String getUserId() {
    return userId;
  }

  public UUID getDeviceId() {
    return deviceId;
  }

  public SessionEventType getEventType() {
    return eventType;
  }

  public long getTime() {
    return time;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public String getOsName() {
    return osName;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public String getDeviceBrand() {
    return deviceBrand;
  }

  public String getDeviceManufacturer() {
    return deviceManufacturer;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public long getSessionId() {
    return sessionId;
  }

  public int getEventId() {
    return eventId;
  }

  public UUID getInsertId() {
    return insertId;
  }
}
