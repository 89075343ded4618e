/*
 * Stand-in for Curbside's user session (the Curbside SDK is not served): the one session with its context and
 * credentials. Its requests answer through rxjava 1 observables of one Event; a session started without a usage
 * token is refused (FAILURE with CSErrorCode.INVALID_USAGE_TOKEN), as the service refuses unknown apps.
 */
package com.curbside.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.curbside.sdk.credentialprovider.TokenCurbsideCredentialProvider;
import com.curbside.sdk.event.Event;
import com.curbside.sdk.event.Status;

import rx.Observable;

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

    /** Cancels the user's trips to sites; the answer comes as one Event. */
    public Observable<Event> cancelAllTrips() {
        return Observable.just(answer());
    }

    /** Stops tracking the user under the app's tracking identifier; the answer comes as one Event. */
    public Observable<Event> unregisterTrackingIdentifier() {
        return Observable.just(answer());
    }

    private Event answer() {
        if (credentialProvider == null || TextUtils.isEmpty(credentialProvider.getUsageToken())) {
            return new Event(Status.FAILURE, CSErrorCode.INVALID_USAGE_TOKEN);
        }
        return new Event(Status.SUCCESS, null);
    }
}
