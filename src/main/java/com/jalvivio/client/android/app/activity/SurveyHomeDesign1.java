package com.jalvivio.client.android.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.SurveyDetails;
import com.jalvivio.client.android.app.R;

/**
 * The Design1 survey prompt that home opens with the extras "surveyDetails" and "surveyMessage": it shows the
 * survey's title and description, and its home button goes home (SurveyHomeDesign1$1).
 */
public class SurveyHomeDesign1 extends DrawerActivity {

    SurveyDetails surveyDetails;
    Message surveyMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_survey_home_design1, null);
        frameLayout.addView(view, 0);
        surveyDetails = (SurveyDetails) getIntent().getSerializableExtra("surveyDetails");
        surveyMessage = (Message) getIntent().getSerializableExtra("surveyMessage");
        ((TextView) view.findViewById(R.id.txtSurveyTitle)).setText(surveyDetails.getTitle());
        ((TextView) view.findViewById(R.id.txtSurveydes)).setText(surveyDetails.getDescription());
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(new SurveyHomeDesign1$1(this));
    }
}
