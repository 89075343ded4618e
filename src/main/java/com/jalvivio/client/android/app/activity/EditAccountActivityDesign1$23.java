package com.jalvivio.client.android.app.activity;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.bottomsheet.WheelView;

final class EditAccountActivityDesign1$23
    implements ListBottomSheet.ListChangeListener
{

    final EditAccountActivityDesign1 activity;

    @Override
    public final void onListChangeListener(WheelView wheelview, int i, int j, String s)
    {
        // Store reloading on a state change happens only when is_favoritestore_based_state_enabled
        // is on.
        if (activity.getResources().getBoolean(R.bool.is_favoritestore_based_state_enabled))
        {
            // A null or empty state clears storeNames and falls back to the current location.
            // Otherwise stores for that state load, and the task is kept in currentTask.
            if (s == null || s.equals(""))
            {
                activity.storeNames = null;
                activity.requestCurrentLocation();
            } else
            {
                activity.currentTask = activity.new LoadStoresForStateTask(s).execute(new Void[0]);
            }
        }
        // Set in every case, including null.
        activity.stateProvinceField.setText(s);
    }

    EditAccountActivityDesign1$23( EditAccountActivityDesign1 editaccountactivitydesign1){
        activity=editaccountactivitydesign1;
    }
}
