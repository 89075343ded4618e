package com.jalvivio.client.android.app.activity;

import android.view.View;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

final class EditAccountActivityDesign1$15
    implements android.view.View.OnClickListener
{

    final EditAccountActivityDesign1 activity;

    @Override
    public final void onClick(View view)
    {
        // With no favoriteStoreSheet, a favorite_store_empty toast is shown instead of a sheet.
        if (activity.favoriteStoreSheet != null)
        {
            activity.favoriteStoreSheet.show();
        } else
        {
            String s1 = activity.getResources().getString(R.string.favorite_store_empty);
            AppUtil.showToast(activity, s1, true);
        }
        // Touch and focus listeners are reattached on every click, whether or not the sheet
        // opened.
        activity.favoriteStoreField.setOnTouchListener(activity.touchListener);
        activity.favoriteStoreField.setOnFocusChangeListener(activity.focusListener);
    }

    EditAccountActivityDesign1$15( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;
    }
}
