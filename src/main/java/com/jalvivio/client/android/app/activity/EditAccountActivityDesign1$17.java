package com.jalvivio.client.android.app.activity;

import android.view.View;

final class EditAccountActivityDesign1$17
    implements android.view.View.OnClickListener
{

    final EditAccountActivityDesign1 activity;

    @Override
    public final void onClick(View view)
    {
        // Requires customSheet to be set before this listener can fire.
        activity.customSheet.show();
    }

    EditAccountActivityDesign1$17( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;

    }
}
