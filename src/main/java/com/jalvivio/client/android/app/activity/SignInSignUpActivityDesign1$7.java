package com.jalvivio.client.android.app.activity;

import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.CustomDialogModal;

/**
 * Facebook login outcome handler. Every path refreshes the UI and re-enables the login button.
 */
final class SignInSignUpActivityDesign1$7 implements FacebookCallback<LoginResult> {
    final SignInSignUpActivityDesign1 activity;

    SignInSignUpActivityDesign1$7(SignInSignUpActivityDesign1 design) {
        activity = design;
    }

    /**
     * Shows a cancellation alert with a single OK button, which only dismisses it.
     */
    private void showPermissionDeniedDialog() {
        CustomDialogModal.newInstance(activity,
                activity.getResources().getString(R.string.cancelled),
                activity.getResources().getString(R.string.permission_not_granted), "OK",
                CustomDialogModal.DialogType.ALERTTITLE, new SignInSignUpActivityDesign1$7$2(this));
    }

    @Override
    public final void onCancel() {
        // The alert appears only while an action is pending. Resetting pendingAction to NONE keeps
        // it from showing again.
        if (activity.pendingAction != SignInSignUpActivityDesign1.PendingAction.NONE) {
            showPermissionDeniedDialog();
            activity.pendingAction = SignInSignUpActivityDesign1.PendingAction.NONE;
        }
        activity.updateUI();
        activity.facebookLoginButton.setEnabled(true);
    }

    @Override
    public final void onError(FacebookException error) {
        new StringBuilder().append(error);
        if (activity.pendingAction != SignInSignUpActivityDesign1.PendingAction.NONE) {
            // Only authorization errors show the alert and clear pendingAction; other errors leave
            // the pending action set.
            if (error instanceof FacebookAuthorizationException) {
                showPermissionDeniedDialog();
                activity.pendingAction = SignInSignUpActivityDesign1.PendingAction.NONE;
            }
        }
        activity.updateUI();
        activity.facebookLoginButton.setEnabled(true);
    }

    @Override
    public final void onSuccess(LoginResult result) {
        // The token is stored only when every part is non-null. Otherwise userAccessToken keeps
        // its previous value.
        if (result != null && result.getAccessToken() != null && result.getAccessToken().getToken() != null) {
            activity.userAccessToken = result.getAccessToken().getToken();
        }
        assert result != null;

        // The request runs asynchronously, so the UI refresh and pendingAction reset below happen
        // before the profile callback runs.
        GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new SignInSignUpActivityDesign1$7$1(this));
        activity.facebookLogin = true;

        Bundle bundle = new Bundle();
        // Comma-separated Graph fields requested for the "me" call.
        bundle.putString("fields", "id,name,email,gender,birthday,picture");
        request.setParameters(bundle);
        request.executeAsync();

        activity.updateUI();
        activity.pendingAction = SignInSignUpActivityDesign1.PendingAction.NONE;
        activity.facebookLoginButton.setEnabled(true);
    }
}
