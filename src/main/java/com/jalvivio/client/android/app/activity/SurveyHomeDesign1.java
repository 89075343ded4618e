/*
 * Reads the survey details and message passed in as serializable extras and shows the survey's
 * title and description inside the drawer screen. Clicking home records home as the drawer
 * position, starts home by its action name and saves the message's code to preferences.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.SurveyDetails;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

/**
 * The Design1 survey prompt that home opens with the extras "surveyDetails" and "surveyMessage": it shows the
 * survey's title and description, and its home button goes home (HomeButtonListener).
 */
public class SurveyHomeDesign1 extends DrawerActivity {

    SurveyDetails surveyDetails;
    Message surveyMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_survey_home_design1, null);
        frameLayout.addView(view, 0);
        // Both extras are cast without checks; the message is kept for the click handler, which
        // reads its code.
        surveyDetails = (SurveyDetails) getIntent().getSerializableExtra("surveyDetails");
        surveyMessage = (Message) getIntent().getSerializableExtra("surveyMessage");
        ((TextView) view.findViewById(R.id.txtSurveyTitle)).setText(surveyDetails.getTitle());
        ((TextView) view.findViewById(R.id.txtSurveydes)).setText(surveyDetails.getDescription());
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(new HomeButtonListener(this));
    }

    static final class HomeButtonListener
        implements View.OnClickListener
    {
        final SurveyHomeDesign1 activity;

        HomeButtonListener(SurveyHomeDesign1 activity)
        {
            this.activity = activity;
        }

        public final void onClick(View view)
        {
            DrawerActivity.currentPosition = DrawerActivity.HOME_POSITION;
            Intent intent = new Intent(activity.getPackageName() + ".HomeActivity");
            activity.startActivity(intent);
            // The code is stored as text under surveyMessageCode, so code 7 is saved as "7".
            AppUtil.saveStringToPrefs(activity.getApplicationContext(), "surveyMessageCode", String.valueOf(activity.surveyMessage.getCode()));
        }
    }
}
