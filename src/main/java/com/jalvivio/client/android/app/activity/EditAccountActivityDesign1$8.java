package com.jalvivio.client.android.app.activity;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

final class EditAccountActivityDesign1$8
    implements GoogleApiClient.ConnectionCallbacks
{

    final EditAccountActivityDesign1 activity;

    @Override
    public final void onConnected(Bundle bundle)
    {

        // Runs once the Google API client has connected.
        EditAccountActivityDesign1.access$6700(activity);
    }

    @Override
    public final void onConnectionSuspended(int i)
    {
        // After a suspension the client reconnects at once, with no retry limit.
        activity.apiClient.connect();
    }

    EditAccountActivityDesign1$8( EditAccountActivityDesign1 editaccountactivitydesign1) {
        activity=editaccountactivitydesign1;

    }
}
