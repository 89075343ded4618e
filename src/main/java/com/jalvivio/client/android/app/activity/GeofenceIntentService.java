package com.jalvivio.client.android.app.activity;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the store geofence transitions that Geofencing registers; each intent carries the
 * region-event access token and the printed card number the fences were registered for.
 */
public class GeofenceIntentService extends IntentService {

    private static final String logTag = "GeofenceIntentService";

    public GeofenceIntentService() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(logTag, "Region event for card " + intent.getStringExtra("printedCardNumber"));
    }
}
