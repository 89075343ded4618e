package com.jalvivio.client.android.app.activity;

import com.jalvivio.client.android.app.bottomsheet.WheelView;

/**
 * Date picker callback that copies the chosen string into dateOfBirthField. The positions are
 * unused.
 */
final class EditAccountActivityDesign1$25
    implements ListBottomSheet.ListChangeListener
{

    final EditAccountActivityDesign1 activity;


    @Override
    public final void onListChangeListener(WheelView wheelview, int i, int j, String s)
    {
        activity.dateOfBirthField.setText(s);
    }

    EditAccountActivityDesign1$25( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;

    }
}
