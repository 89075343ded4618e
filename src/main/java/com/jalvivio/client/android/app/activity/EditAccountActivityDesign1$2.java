package com.jalvivio.client.android.app.activity;

import android.view.View;

final class EditAccountActivityDesign1$2
    implements android.view.View.OnClickListener
{

    final EditAccountActivityDesign1 activity;

    @Override
    public final void onClick(View view)
    {
        // The touch listener is attached before the state sheet opens, on every click.
        activity.stateProvinceField.setOnTouchListener(activity.touchListener);
        activity.stateSheet.show();
    }

    EditAccountActivityDesign1$2( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;

    }
}
