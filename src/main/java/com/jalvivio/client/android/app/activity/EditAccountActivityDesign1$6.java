package com.jalvivio.client.android.app.activity;

import android.content.Intent;
import android.view.View;

final class EditAccountActivityDesign1$6
    implements android.view.View.OnClickListener
{

    final EditAccountActivityDesign1 activity;

    @Override
    public final void onClick(View view)
    {
        // Resets the drawer position to -1 before leaving.
        DrawerActivity.currentPosition = -1;
        // The action is the package name plus ".HomeActivity", e.g.
        // "com.example.app.HomeActivity". A matching intent filter must exist for startActivity to
        // succeed.
        Intent intent = new Intent((new StringBuilder()).append(activity.getPackageName()).append(".HomeActivity").toString());
        activity.startActivity(intent);
    }

    EditAccountActivityDesign1$6( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;
    }
}
