package com.jalvivio.client.android.api.exception;

/** No session, or its token is unknown or expired (not a PxException: callers catch it apart). */
public class PxInvalidTokenException extends Exception {

    public PxInvalidTokenException(String message) {
        super(message);
    }
}
