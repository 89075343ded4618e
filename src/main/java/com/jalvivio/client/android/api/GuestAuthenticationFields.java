/*
 * Credentials for signIn and signInSSO; unset fields stay null and json() leaves them out of the
 * request, so callers set only what their method needs.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/** What the guest signs in with: username and password, and/or an external account. */
public class GuestAuthenticationFields implements Serializable {

    String username;
    String password;
    /**
     * Read only by signInSSO, sent as printed_card_number; signIn never sends it.
     */
    String printedCardNumber;
    String externalAccountCode;
    /**
     * signIn sends these three as external_identifier, external_account_code and
     * external_access_token.
     */
    String externalIdentifier;
    String externalAccessToken;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPrintedCardNumber(String printedCardNumber) {
        this.printedCardNumber = printedCardNumber;
    }

    public void setExternalAccountCode(String externalAccountCode) {
        this.externalAccountCode = externalAccountCode;
    }

    public void setExternalIdentifier(String externalIdentifier) {
        this.externalIdentifier = externalIdentifier;
    }

    public void setExternalAccessToken(String externalAccessToken) {
        this.externalAccessToken = externalAccessToken;
    }
}
