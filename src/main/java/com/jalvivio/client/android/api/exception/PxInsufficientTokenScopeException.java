package com.jalvivio.client.android.api.exception;

/** The session's token lacks the scope the request needs (not a PxException: callers catch it apart). */
public class PxInsufficientTokenScopeException extends Exception {

    public PxInsufficientTokenScopeException(String message) {
        super(message);
    }
}
