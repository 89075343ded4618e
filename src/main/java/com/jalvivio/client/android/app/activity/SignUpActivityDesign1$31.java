package com.jalvivio.client.android.app.activity;

import android.view.View;

final class SignUpActivityDesign1$31 implements View.OnClickListener {
    final SignUpActivityDesign1 activity;

    SignUpActivityDesign1$31(SignUpActivityDesign1 design) {
        activity = design;
    }

    @Override
    public final void onClick(View v) {
        // The options dialog must already exist before the first click, because it is only shown
        // here.
        activity.optionsDialog.show();
    }
}
