package com.jalvivio.client.android.app.activity;

import android.content.Intent;
import android.view.View;

/**
 * Same home navigation as SurveyHomeDesign1$1, but saves no survey message code.
 */
final class TakeSurveyListDesign1$1
  implements View.OnClickListener
{
  final TakeSurveyListDesign1 activity;
  
  TakeSurveyListDesign1$1(TakeSurveyListDesign1 surveyList)
  {
    activity = surveyList;
  }
  
  public final void onClick(View view)
  {
    DrawerActivity.currentPosition = -1;
    // The action must match a HomeActivity intent filter in the manifest.
    Intent intent = new Intent(activity.getPackageName() + ".HomeActivity");
    activity.startActivity(intent);
  }
}
