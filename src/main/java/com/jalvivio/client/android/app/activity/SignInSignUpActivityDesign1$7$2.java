package com.jalvivio.client.android.app.activity;

import android.app.Dialog;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.DialogClickListner;

/**
 * Dialog listener that dismisses the dialog only for the OK button and ignores every other button
 * id.
 */
final class SignInSignUpActivityDesign1$7$2 implements DialogClickListner {
    final SignInSignUpActivityDesign1$7 owner;

    SignInSignUpActivityDesign1$7$2(SignInSignUpActivityDesign1$7 signInSignUpActivityDesign1$7) {
        owner = signInSignUpActivityDesign1$7;
    }

    @Override
    public final void onClick(int buttonId, Dialog dialog, String connectionIdentifier) {
        if (buttonId == R.id.okButton) {
            dialog.dismiss();
        }
    }
}
