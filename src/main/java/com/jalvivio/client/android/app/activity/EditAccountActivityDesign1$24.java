package com.jalvivio.client.android.app.activity;

import com.jalvivio.client.android.app.bottomsheet.WheelView;

/**
 * Country picker callback that copies the chosen text into countryField. The positions are unused.
 */
final class EditAccountActivityDesign1$24
    implements ListBottomSheet.ListChangeListener
{

    final EditAccountActivityDesign1 activity;


    @Override
    public final void onListChangeListener(WheelView wheelview, int i, int j, String s)
    {
        activity.countryField.setText(s);
    }

    EditAccountActivityDesign1$24( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;

    }
}
