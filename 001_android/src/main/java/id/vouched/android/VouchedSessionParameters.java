package id.vouched.android;

import id.vouched.android.model.JobProperty;

/**
 * Optional values that every job request of a session carries: the callback URL, the account
 * group and the job properties. Each one left unset stays out of the request.
 */
public class VouchedSessionParameters {
    private final String callbackURL;
    private final String groupId;
    private final JobProperty[] properties;

    private VouchedSessionParameters(String callbackURL, String groupId, JobProperty[] properties) {
        this.callbackURL = callbackURL;
        this.groupId = groupId;
        this.properties = properties;
    }

    public String getCallbackURL() {
        return callbackURL;
    }

    /**
     * Sent as the request's accountGroupSid.
     */
    public String getGroupId() {
        return groupId;
    }

    public JobProperty[] getProperties() {
        return properties;
    }

    public static class Builder {
        private String callbackURL;
        private String groupId;
        private JobProperty[] properties;

        public VouchedSessionParameters.Builder withCallbackURL(String callbackURL) {
            this.callbackURL = callbackURL;
            return this;
        }

        public VouchedSessionParameters.Builder withGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public VouchedSessionParameters.Builder withProperties(JobProperty[] properties) {
            this.properties = properties;
            return this;
        }

        public VouchedSessionParameters build() {
            return new VouchedSessionParameters(
                    this.callbackURL,
                    this.groupId,
                    this.properties);
        }
    }
}
