package com.jalvivio.client.android.app.activity;

import com.facebook.Profile;
import com.facebook.ProfileTracker;

/**
 * Whenever the Facebook profile changes, this refreshes the UI and clears pendingAction, including
 * when the new profile is null.
 */
final class SignInSignUpActivityDesign1$8 extends ProfileTracker {
    final SignInSignUpActivityDesign1 activity;

    SignInSignUpActivityDesign1$8(SignInSignUpActivityDesign1 design) {
        activity = design;
    }

    @Override
    protected final void onCurrentProfileChanged(Profile oldProfile, Profile profile) {
        activity.updateUI();
        if (profile != null) {
            profile.getLastName();
            profile.getMiddleName();
            profile.getName();
        }
        activity.pendingAction = SignInSignUpActivityDesign1.PendingAction.NONE;
    }
}
