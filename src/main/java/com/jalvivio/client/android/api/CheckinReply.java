/*
 * Reply to checkIn; each field is null when the server leaves it out.
 */
package com.jalvivio.client.android.api;

public class CheckinReply {

    /**
     * Also saved in PxDatabase for the check-in location until it expires.
     */
    String shortCardNumber;
    /** "yyyy-MM-dd HH:mm:ss Z" */
    String expirationTime;
    String printedCardNumber;

    public String getShortCardNumber() {
        return shortCardNumber;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public String getPrintedCardNumber() {
        return printedCardNumber;
    }
}
