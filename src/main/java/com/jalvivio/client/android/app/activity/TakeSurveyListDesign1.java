package com.jalvivio.client.android.app.activity;

import android.os.Bundle;
import android.view.View;

import com.jalvivio.client.android.app.R;

/** The Design1 survey list; its home button goes home (TakeSurveyListDesign1$1). */
public class TakeSurveyListDesign1 extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameLayout.addView(getLayoutInflater().inflate(R.layout.activity_take_survey_list_design1, null), 0);
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(new TakeSurveyListDesign1$1(this));
    }
}
