/* Stand-in for the Facebook SDK's authorization error (a sign-in service, not rebuilt): a login the user refused. */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
