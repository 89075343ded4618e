package com.jalvivio.client.android.api;

/** An account of another service (such as Facebook) linked to the guest. */
public class ExternalAccount {

    String accountCode;
    String integration;

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public void setIntegration(String integration) {
        this.integration = integration;
    }
}
