/* Stand-in for Google Play services' Geofence (a device service, not here): a circular region with its
   request id, transitions and expiry. */
package com.google.android.gms.location;

public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    final String requestId;
    final int transitionTypes;
    final double latitude, longitude;
    final float radius;
    final long expirationDuration;

    private Geofence(Builder b) {
        requestId = b.requestId;
        transitionTypes = b.transitionTypes;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        expirationDuration = b.expirationDuration;
    }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude, longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            expirationDuration = millis;
            return this;
        }

        /**
         * Builds without checks, unlike Play services, whose build throws IllegalArgumentException
         * when the request id, transition types or circular region is unset.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
