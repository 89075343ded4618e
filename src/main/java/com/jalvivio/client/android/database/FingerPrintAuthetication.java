package com.jalvivio.client.android.database;

/** The fingerprint sign-in record of this device: the card it belongs to. */
public class FingerPrintAuthetication {

    private final String cardNum;

    FingerPrintAuthetication(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getCardNum() {
        return cardNum;
    }
}
