package com.jalvivio.client.android.app.activity;

import com.jalvivio.client.android.app.bottomsheet.WheelView;

/**
 * Salutation picker callback that copies the chosen text into salutationField. The positions are
 * unused.
 */
final class EditAccountActivityDesign1$22
    implements ListBottomSheet.ListChangeListener
{

    final EditAccountActivityDesign1 activity;


    @Override
    public final void onListChangeListener(WheelView wheelview, int i, int j, String s)
    {
        activity.salutationField.setText(s);
    }

    EditAccountActivityDesign1$22( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;

    }
}
