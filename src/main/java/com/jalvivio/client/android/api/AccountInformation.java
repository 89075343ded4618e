/*
 * Guest account read by getAccountInformation: username, registration flag, one balance per
 * wallet.
 */
package com.jalvivio.client.android.api;

import java.util.List;

public class AccountInformation {

    String username;
    boolean registered;
    /**
     * Empty, not null, when the reply lists no balances.
     */
    List<Balance> pointBalances;

    public String getUsername() {
        return username;
    }

    public boolean isRegistered() {
        return registered;
    }

    public List<Balance> getPointBalances() {
        return pointBalances;
    }
}
