package com.jalvivio.client.android.app.activity;

import android.view.MotionEvent;
import android.view.View;

final class SignInSignUpActivityDesign1$5 implements View.OnTouchListener {
    final SignInSignUpActivityDesign1 activity;

    SignInSignUpActivityDesign1$5(SignInSignUpActivityDesign1 design) {
        activity = design;
    }

    @Override
    public final boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
        // Returning true consumes every touch, so the attached view never gets taps or swipes.
        return true;
    }
}
