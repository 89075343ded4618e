package com.jalvivio.client.android.api;

import java.math.BigDecimal;

/** The points held in one wallet of the account. */
public class Balance {

    int walletCode;
    BigDecimal balance;

    public int getWalletCode() {
        return walletCode;
    }

    public BigDecimal getBalance() {
        return balance;
    }
}
