package com.jalvivio.client.android.app.common;

/**
 * One configured third-party SSO client: its credentials and the pages it opens for a signed-in user
 * (a template holding XXX for the authorization grant) and for a signed-out one.
 */
public class MultiThirdPartySSOModel {

    private final String clientId;
    private final String clientSecret;
    private final String loggedUrl;
    private final String nonLoggedUrl;

    public MultiThirdPartySSOModel(String clientId, String clientSecret, String loggedUrl, String nonLoggedUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.loggedUrl = loggedUrl;
        this.nonLoggedUrl = nonLoggedUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getLoggedUrl() {
        return loggedUrl;
    }

    public String getNonLoggedUrl() {
        return nonLoggedUrl;
    }
}
