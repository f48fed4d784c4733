/*
 * Captures one analytics event together with device and OS details and a fixed version string, all
 * taken at construction time. toJson serializes the instance fields with Gson under snake_case
 * names, then adds the event kind's parameters as a nested event_properties object. The result is
 * a JSONObject that can be placed in the JSONArray that postAmplitude takes.
 */
package id.vouched.android.event;

import android.os.Build;

import androidx.annotation.Keep;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class AEvent {
    private String userId;
    private UUID deviceId;
    private String eventType;
    private long time;
    /**
     * Static, so Gson leaves it out; it reaches the JSON only as app_version.
     */
    private static final String CURRENT_SDK_VERSION = "1.3.8";
    private String appVersion;
    private String osName;
    private String osVersion;
    private String deviceBrand;
    private String deviceManufacturer;
    private String deviceModel;
    private long sessionId;
    private int eventId;
    private UUID insertId;
    /**
     * Kept so toJson can read the kind's parameters; eventType holds only its name.
     */
    private SessionEventType eventTypeData;

    public AEvent(String userId, UUID deviceId, SessionEventType eventType, long timeFromSessionStart, int eventCounter)
    {
        this.userId = userId;
        this.deviceId = deviceId;
        this.eventType = eventType.name;
        this.time = System.currentTimeMillis();
        this.appVersion = CURRENT_SDK_VERSION;
        this.osName = "Android";
        this.osVersion = Build.VERSION.RELEASE;
        this.deviceBrand = Build.BRAND;
        this.deviceManufacturer = Build.MANUFACTURER;
        this.deviceModel = Build.MODEL;
        // sessionId takes the timeFromSessionStart argument as given.
        this.sessionId = timeFromSessionStart;
        this.eventId = eventCounter;
        // A fresh random UUID per instance, so two events built from the same inputs still differ.
        this.insertId = UUID.randomUUID();
        this.eventTypeData = eventType;

    }

    public JSONObject toJson() throws JSONException {
        // Field names become snake_case, e.g. deviceManufacturer to device_manufacturer and
        // eventId to event_id.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        JSONObject jsonObj = new JSONObject(gson.toJson(this));
        HashMap<String, Object> eventProperties = eventTypeData.getParams();
        // Skipped when the map is empty, as for the plain constants whose base getParams returns a
        // new empty map, so those events carry no event_properties key.
        if (eventProperties != null && !eventProperties.isEmpty()){
            JSONObject jsonProperties = new JSONObject();
            for (Map.Entry<String, Object> entry : eventProperties.entrySet()) {
                // org.json drops a key whose value is null, so null parameters do not appear.
                jsonProperties.put(entry.getKey(), entry.getValue());
            }
            jsonObj.put("event_properties", jsonProperties);
        }
        return jsonObj;
    }

    public String getUserId() {
        return userId;
    }

    public UUID getDeviceId() {
        return deviceId;
    }

    public String getEventType() {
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
