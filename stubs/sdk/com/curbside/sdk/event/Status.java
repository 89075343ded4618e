/* Stand-in for Curbside's event status (the Curbside SDK is not served). */
package com.curbside.sdk.event;

public enum Status {
    SUCCESS,
    FAILURE
}
