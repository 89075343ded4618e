/* Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt): a login of the one local stand-in
 * user grants a new current token, fetches the user's profile through the Graph "me" request and answers the
 * registered callback on the main thread; logOut clears both. A test may make the user cancel or the login fail. */
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;

import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static LoginManager instance;
    private static boolean userCancels;
    private static FacebookException failure;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Test hook: whether the stand-in user cancels the next logins. */
    public static void setStandInUserCancels(boolean cancels) {
        userCancels = cancels;
    }

    /** Test hook: the error the next logins fail with (null: they don't fail). */
    public static void setStandInFailure(FacebookException error) {
        failure = error;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (userCancels) {
                    if (callback != null) callback.onCancel();
                } else if (failure != null) {
                    if (callback != null) callback.onError(failure);
                } else {
                    logIn(callback);
                }
            }
        });
    }

    private void logIn(final FacebookCallback<LoginResult> callback) {
        final AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""));
        AccessToken.setCurrentAccessToken(token);
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject me, GraphResponse response) {
                if (me != null) {
                    Profile.setCurrentProfile(new Profile(me.optString("first_name"),
                            me.optString("middle_name", null), me.optString("last_name"), me.optString("name")));
                }
                if (callback != null) callback.onSuccess(new LoginResult(token));
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "first_name,middle_name,last_name,name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
