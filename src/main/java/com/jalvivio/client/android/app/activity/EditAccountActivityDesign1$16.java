package com.jalvivio.client.android.app.activity;

import com.jalvivio.client.android.app.bottomsheet.WheelView;

/**
 * Custom field picker callback that copies the chosen label into customSpinnerField. The positions
 * are unused.
 */
final class EditAccountActivityDesign1$16
    implements ListBottomSheet.ListChangeListener
{

    final EditAccountActivityDesign1 activity;


    @Override
    public final void onListChangeListener(WheelView wheelview, int i, int j, String s)
    {
        activity.customSpinnerField.setText(s);
    }

    EditAccountActivityDesign1$16( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;
    }
}
