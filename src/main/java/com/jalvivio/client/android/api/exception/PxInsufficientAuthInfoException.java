package com.jalvivio.client.android.api.exception;

import com.jalvivio.client.android.api.AuthenticationMethod;

import java.util.List;

/** Sign-in needs more fields; each method lists the fields that would complete it. */
public class PxInsufficientAuthInfoException extends PxException {

    private final List<AuthenticationMethod> authenticationMethods;

    public PxInsufficientAuthInfoException(String message, String response, List<AuthenticationMethod> authenticationMethods) {
        super(message, response);
        this.authenticationMethods = authenticationMethods;
    }

    public List<AuthenticationMethod> getAuthenticationMethods() {
        return authenticationMethods;
    }
}
