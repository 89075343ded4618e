package com.jalvivio.client.android.app.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;

public class AppUtil {

    /** The loyalty API client that every screen shares. */
    public static JalvivioAPI sPxAPI;

    /** A new API client for the server chosen by the "server_key" preference (one of R.array.server_url). */
    public static JalvivioAPI makeJalvivioAPI(Context context) {
        String serverKey = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_key", context.getString(R.string.server_selection_default));
        String baseUrl = context.getString(R.string.server_selection_default);
        for (String serverUrl : context.getResources().getStringArray(R.array.server_url)) {
            if (serverUrl.equals(serverKey)) {
                baseUrl = serverUrl;
            }
        }
        return new JalvivioAPI(baseUrl);
    }
}
