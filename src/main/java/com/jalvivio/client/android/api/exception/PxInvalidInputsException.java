package com.jalvivio.client.android.api.exception;

/** The server found the given inputs wrong, such as a wrong password. */
public class PxInvalidInputsException extends PxException {

    public PxInvalidInputsException(String message, String response) {
        super(message, response);
    }
}
