/* Stand-in for Google Play services' FusedLocationProviderClient (a device service, not here): the last
   location comes from the platform's android.location.LocationManager. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Succeeds with the newest last-known fix, or with null when no provider has one. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(FusedLocationProviderApi.lastLocation(context));
    }
}
