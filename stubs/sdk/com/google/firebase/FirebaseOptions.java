/* Stand-in for Firebase's options (Firebase is a host not here): the application and sender ids. */
package com.google.firebase;

public final class FirebaseOptions {

    private final String applicationId;
    private final String gcmSenderId;

    private FirebaseOptions(String applicationId, String gcmSenderId) {
        this.applicationId = applicationId;
        this.gcmSenderId = gcmSenderId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String applicationId;
        private String gcmSenderId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * Builds with no application id check, unlike Firebase, which throws IllegalStateException
         * when that id is empty.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId, gcmSenderId);
        }
    }
}
