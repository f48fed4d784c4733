package id.vouched.android.model;

import androidx.annotation.Keep;

import id.vouched.android.model.error.VouchedError;

/**
 * The outcome of a job request: the job, or the error when the request failed.
 */
@Keep
public class JobResponse {
    private final Job job;
    private final VouchedError error;

    public JobResponse(Job job, VouchedError error) {
        this.job = job;
        this.error = error;
    }

    public Job getJob() {
        return job;
    }

    public VouchedError getError() {
        return error;
    }
}
