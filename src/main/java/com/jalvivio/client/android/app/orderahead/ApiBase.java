package com.jalvivio.client.android.app.orderahead;

import com.jalvivio.client.android.app.BaseAndroidApp;

/**
 * Settings shared by the order-ahead API calls.
 */
public class ApiBase {

    /**
     * The app's key for the order-ahead API, from the resources (R.string.olo_api_key).
     */
    public static String APP_API_KEY = BaseAndroidApp.getAppContext().getString(R.string.olo_api_key);
}
