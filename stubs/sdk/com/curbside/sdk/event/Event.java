/* Stand-in for Curbside's event (the Curbside SDK is not served): the outcome of a session request. */
package com.curbside.sdk.event;

public class Event {

    public final Status status;
    /** On FAILURE the CSErrorCode; otherwise what the request returns, if anything. */
    public final Object object;

    public Event(Status status, Object object) {
        this.status = status;
        this.object = object;
    }
}
