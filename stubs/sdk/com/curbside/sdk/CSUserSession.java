/* Stand-in for Curbside's user session (the Curbside SDK is not served): the one session with its context and credentials. */
package com.curbside.sdk;

import android.content.Context;

import com.curbside.sdk.credentialprovider.TokenCurbsideCredentialProvider;

public class CSUserSession {

    private static CSUserSession instance;

    private final Context context;
    private final TokenCurbsideCredentialProvider credentialProvider;

    private CSUserSession(Context context, TokenCurbsideCredentialProvider credentialProvider) {
        this.context = context.getApplicationContext();
        this.credentialProvider = credentialProvider;
    }

    public static synchronized CSUserSession init(Context context, TokenCurbsideCredentialProvider credentialProvider) {
        instance = new CSUserSession(context, credentialProvider);
        return instance;
    }

    public static synchronized CSUserSession getInstance() {
        return instance;
    }

    public TokenCurbsideCredentialProvider getCredentialProvider() {
        return credentialProvider;
    }
}
