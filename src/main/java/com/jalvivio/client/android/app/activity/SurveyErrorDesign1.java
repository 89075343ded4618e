package com.jalvivio.client.android.app.activity;

import android.os.Bundle;
import android.view.View;

import com.jalvivio.client.android.app.R;

/** The Design1 screen shown when a survey cannot be taken; its home button goes home (SurveyErrorDesign1$1). */
public class SurveyErrorDesign1 extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameLayout.addView(getLayoutInflater().inflate(R.layout.activity_survey_error_design1, null), 0);
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(new SurveyErrorDesign1$1(this));
    }
}
