package com.jalvivio.client.android.api.exception;

import java.util.Date;

/** A check-in refused because one is still live: its short code and expiry. */
public class PxAlreadyCheckedInException extends PxException {

    private final String shortCardNumber;
    private final Date expiration;

    public PxAlreadyCheckedInException(String message, String response, String shortCardNumber, Date expiration) {
        super(message, response);
        this.shortCardNumber = shortCardNumber;
        this.expiration = expiration;
    }

    public String getShortCardNumber() {
        return shortCardNumber;
    }

    public Date getExpiration() {
        return expiration;
    }
}
