package com.jalvivio.client.android.app.activity;

import android.view.View;

import java.util.Iterator;

final class EditAccountActivityDesign1$21
    implements android.view.View.OnClickListener
{

    final EditAccountActivityDesign1 activity;

    @Override
    public final void onClick(View view)
    {
        activity.saveDataClearErrorMsg();
        // When phoneDigitCount is 8, saving stops if access$5900 returns false.
        if (activity.phoneDigitCount != null && activity.phoneDigitCount.intValue() == 8 && !EditAccountActivityDesign1.access$5900(activity))
        {
            return;
        }
        // Only fields with input get their alert cleared and hidden (8 is View.GONE). Empty fields
        // keep their alert.
        Iterator iterator = activity.requiredHelpers.iterator();
        do
        {
            if (!iterator.hasNext())
                break;
            HelperClass helperclass = (HelperClass)iterator.next();
            if (!helperclass.getCustomtext().getText().toString().isEmpty())
            {
                new StringBuilder().append(helperclass.getCustomValue());
                helperclass.getAlerttext().setText("");
                helperclass.getAlerttext().setVisibility(8);
            }
        } while (true);
        // Runs whatever the field contents. Only the phone check above can stop it.
        EditAccountActivityDesign1.access$6100(activity);
    }

    EditAccountActivityDesign1$21( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;

    }
}
