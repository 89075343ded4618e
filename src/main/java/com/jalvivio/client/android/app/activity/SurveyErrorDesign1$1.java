package com.jalvivio.client.android.app.activity;

import android.content.Intent;
import android.view.View;

final class SurveyErrorDesign1$1 implements View.OnClickListener {

    final SurveyErrorDesign1 activity;

    SurveyErrorDesign1$1(SurveyErrorDesign1 surveyErrorDesign) {
        activity = surveyErrorDesign;
    }

    @Override
    public final void onClick(View view) {
        // Sets DrawerActivity.currentPosition to -1 before going home.
        DrawerActivity.currentPosition = -1;
        // Home is started by an action built from the package name, with no flags, and this
        // activity is not finished.
        Intent intent = new Intent(activity.getPackageName()+".HomeActivity");
        activity.startActivity(intent);
    }
}
