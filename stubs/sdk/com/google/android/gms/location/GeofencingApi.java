/* Stand-in for Google Play services' geofencing API (a device service, not here): it keeps the fences it
   is given, by request id (a new one replaces an old one of the same id), with the pending intent each was
   registered with, and answers with a success Status. Nothing on this host reports transitions, so no intent
   is ever sent. */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GeofencingApi {

    final Map<String, Geofence> geofences = new LinkedHashMap<>();
    final Map<String, PendingIntent> pendingIntents = new LinkedHashMap<>();

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        for (Geofence geofence : request.geofences) {
            geofences.put(geofence.requestId, geofence);
            pendingIntents.put(geofence.requestId, pendingIntent);
        }
        return new PendingResult<>(new Status(0, null));
    }
}
