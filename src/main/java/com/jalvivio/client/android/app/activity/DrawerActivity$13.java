package com.jalvivio.client.android.app.activity;

import android.app.Dialog;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.DialogClickListner;

/**
 * Dialog click handler that only dismisses the dialog for okButton. Any other id leaves the dialog
 * open.
 */
final class DrawerActivity$13
    implements DialogClickListner
{

    final DrawerActivity drawerActivity;

    @Override
    public final void onClick(int i, Dialog dialog, String s)
    {
        switch (i)
        {
        default:
            return;

        case R.id.okButton:
            dialog.dismiss();
            return;
        }
    }

    DrawerActivity$13( DrawerActivity drawerActivity1) {
        drawerActivity=drawerActivity1;

    }
}
