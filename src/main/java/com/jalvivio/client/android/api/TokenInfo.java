package com.jalvivio.client.android.api;

import java.io.Serializable;

/** The session's tokens, as the server issued them and as PxDatabase keeps them with the saved card. */
public class TokenInfo implements Serializable {

    public final String cardNum;
    public final String username;
    public final String accessToken;
    public final String refreshToken;

    public TokenInfo(String cardNum, String username, String accessToken, String refreshToken) {
        this.cardNum = cardNum;
        this.username = username;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getPrintedCardNumber() {
        return cardNum;
    }

    public String getUsername() {
        return username;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
