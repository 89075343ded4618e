/*
 * Shows the survey error layout inside the drawer screen. Clicking the home button records home as
 * the drawer's current position and starts home through an intent action built from the package
 * name.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvivio.client.android.app.R;

/** The Design1 screen shown when a survey cannot be taken; its home button goes home (HomeButtonListener). */
public class SurveyErrorDesign1 extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index 0 places this layout first among frameLayout's children, beneath any later ones.
        frameLayout.addView(getLayoutInflater().inflate(R.layout.activity_survey_error_design1, null), 0);
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(new HomeButtonListener(this));
    }

    static final class HomeButtonListener implements View.OnClickListener {

        final SurveyErrorDesign1 activity;

        HomeButtonListener(SurveyErrorDesign1 activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
            DrawerActivity.currentPosition = DrawerActivity.HOME_POSITION;
            Intent intent = new Intent(activity.getPackageName()+".HomeActivity");
            activity.startActivity(intent);
        }
    }
}
