package com.jalvivio.client.android.api;

import java.util.List;

/** One way to complete a sign-in: the fields it still needs. */
public class AuthenticationMethod {

    private final List<String> requiredFields;

    public AuthenticationMethod(List<String> requiredFields) {
        this.requiredFields = requiredFields;
    }

    public List<String> getRequiredFields() {
        return requiredFields;
    }
}
