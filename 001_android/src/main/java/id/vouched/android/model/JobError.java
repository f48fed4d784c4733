package id.vouched.android.model;

import androidx.annotation.Keep;

/**
 * A problem the API found with a job, e.g. type "InvalidIdPhotoError".
 */
@Keep
public class JobError {
    private String type;

    public String getType() {
        return type;
    }
}
