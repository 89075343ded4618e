package com.jalvivio.client.android.app.activity;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import org.json.JSONObject;

/**
 * Handles the Graph "me" response. It stores the profile fields on the activity and in
 * preferences, then starts guest authentication with them; a failed request is told instead.
 */
final class SignInSignUpActivityDesign1$7$1 implements GraphRequest.GraphJSONObjectCallback {

    final SignInSignUpActivityDesign1$7 owner;

    SignInSignUpActivityDesign1$7$1(SignInSignUpActivityDesign1$7 signInSignUpActivityDesign1) {owner = signInSignUpActivityDesign1;}

    @Override
    public final void onCompleted(JSONObject object, GraphResponse response) {
        new StringBuilder().append(response);
        // A failed request, such as on a network error, answers with no object: nothing to sign in with.
        if (object == null) {
            AppUtil.showToast(owner.activity, owner.activity.getString(R.string.unknown_error), false);
            return;
        }
        // optString returns an empty string for an absent field, such as an email the user did not
        // share, so empty strings are saved rather than null.
        String userFacebookEmail = object.optString("email");
        AppUtil.saveStringToPrefs(owner.activity.getApplicationContext(), "user_Email", userFacebookEmail);
        owner.activity.userID = object.optString("id");
        AppUtil.saveStringToPrefs(owner.activity, "user_ID", owner.activity.userID);
        owner.activity.userBirthday = object.optString("birthday");
        owner.activity.userLocation = object.optString("hometown");
        owner.activity.userAddress = object.optString("address");
        GuestAuthenticationFields guestAuth = owner.activity.buildGuestAuthenticationFields();
        // The running task is kept in currentTask.
        owner.activity.currentTask = owner.activity.new SignInTask(guestAuth).execute(new Void[0]);
    }
}
