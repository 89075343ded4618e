package com.jalvivio.client.android.app.activity;

import com.jalvivio.client.android.app.bottomsheet.WheelView;

/**
 * Favorite store picker callback. Unlike $14, it also records position j in selectedIndex.
 */
final class EditAccountActivityDesign1$13
    implements ListBottomSheet.ListChangeListener
{

    final EditAccountActivityDesign1 activity;


    @Override
    public final void onListChangeListener(WheelView wheelview, int i, int j, String s)
    {
        activity.favoriteStoreField.setText(s);
        activity.selectedIndex = j;
    }

    EditAccountActivityDesign1$13( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;

    }
}
