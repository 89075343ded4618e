package com.jalvivio.client.android.app.activity;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

final class SignUpActivityDesign1$24 implements OnSuccessListener<Location> {
    final SignUpActivityDesign1 activity;

    SignUpActivityDesign1$24(SignUpActivityDesign1 design) {
        activity = design;
    }

    @Override
    public final void onSuccess(Location location) {
        // Got last known location. In some rare situations this can be null, or a fix at 0,0 (no fix).
        if (location == null || Math.abs(location.getLatitude()) <= 0.1 && Math.abs(location.getLongitude()) <= 0.1) {
            activity.locationTask = activity.new FallbackLocationTask().execute(new Void[0]);
        } else {
            activity.locationTask = activity.new LocationTask(location).execute(new Location[0]);
        }

    }
}
