package com.jalvivio.client.android.app.activity;

import com.jalvivio.client.android.app.bottomsheet.WheelView;

/**
 * Favorite store picker callback that only updates the field text and leaves selectedIndex
 * unchanged.
 */
final class EditAccountActivityDesign1$14
    implements ListBottomSheet.ListChangeListener
{

    final EditAccountActivityDesign1 activity;


    @Override
    public final void onListChangeListener(WheelView wheelview, int i, int j, String s)
    {
        activity.favoriteStoreField.setText(s);
    }

    EditAccountActivityDesign1$14( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;
    }
}
