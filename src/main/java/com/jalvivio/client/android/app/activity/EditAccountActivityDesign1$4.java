package com.jalvivio.client.android.app.activity;

import android.view.View;

final class EditAccountActivityDesign1$4
    implements android.view.View.OnClickListener
{

    final EditAccountActivityDesign1 activity;

    @Override
    public final void onClick(View view)
    {
        // With birthMonthEnabled, monthSheet opens. Otherwise clickBottomSheetDate handles the
        // date input.
        if (activity.birthMonthEnabled)
        {
            activity.monthSheet.show();
        } else
        {
            activity.clickBottomSheetDate();
        }
    }

    EditAccountActivityDesign1$4( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;

    }
}
