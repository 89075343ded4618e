/* Stand-in for Curbside's error codes (the Curbside SDK is not served). */
package com.curbside.sdk;

public enum CSErrorCode {
    /** The session was started without a usage token, so the service refuses its requests. */
    INVALID_USAGE_TOKEN
}
