/* Stand-in for Curbside's token credential provider (the Curbside SDK is not served): holds the usage token. */
package com.curbside.sdk.credentialprovider;

public class TokenCurbsideCredentialProvider {

    private final String usageToken;

    public TokenCurbsideCredentialProvider(String usageToken) {
        this.usageToken = usageToken;
    }

    public String getUsageToken() {
        return usageToken;
    }
}
