package id.vouched.android.model;

import androidx.annotation.Keep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A name and value pair kept with a job, sent in the request's "properties".
 */
@Keep
public class JobProperty {
    private final String name;
    private final String value;

    public JobProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("value", value);
        return jsonObject;
    }
}
