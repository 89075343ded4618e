package com.jalvivio.client.android.api.exception;

/** A refusal from the loyalty server; getResponse() holds the server's raw answer. */
public class PxException extends Exception {

    private final String response;

    public PxException(String message, String response) {
        super(message);
        this.response = response == null ? "" : response;
    }

    public String getResponse() {
        return response;
    }
}
