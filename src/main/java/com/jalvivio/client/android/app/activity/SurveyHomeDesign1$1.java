package com.jalvivio.client.android.app.activity;

import android.content.Intent;
import android.view.View;

import com.jalvivio.client.android.app.util.AppUtil;

/**
 * Click handler for SurveyHomeDesign1: opens home and saves the survey message code.
 */
final class SurveyHomeDesign1$1
  implements View.OnClickListener
{
  final SurveyHomeDesign1 activity;
  
  SurveyHomeDesign1$1(SurveyHomeDesign1 surveyHome)
  {
    activity = surveyHome;
  }
  
  public final void onClick(View view)
  {
    DrawerActivity.currentPosition = -1;
    // Implicit action built from the package name; the manifest must declare a matching intent
    // filter.
    Intent intent = new Intent(activity.getPackageName() + ".HomeActivity");
    activity.startActivity(intent);
    // Saved after home starts; this screen is not finished here.
    AppUtil.saveStringToPrefs(activity.getApplicationContext(), "surveyMessageCode", String.valueOf(activity.surveyMessage.getCode()));
  }
}
