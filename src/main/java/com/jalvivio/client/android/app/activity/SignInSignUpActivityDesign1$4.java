package com.jalvivio.client.android.app.activity;

final class SignInSignUpActivityDesign1$4 implements Runnable {
    final SignInSignUpActivityDesign1 activity;

    SignInSignUpActivityDesign1$4(SignInSignUpActivityDesign1 design) {
        activity = design;
    }

    @Override
    public final void run() {
        // Moves the pager straight to item 3000, with smooth scrolling off.
        activity.viewPager.setCurrentItem(3000, false);
    }
}
