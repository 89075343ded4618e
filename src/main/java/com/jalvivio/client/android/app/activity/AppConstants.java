package com.jalvivio.client.android.app.activity;

/**
 * Keys the screens share.
 */
public class AppConstants {

    /** The preference that holds the Firebase push token of this install. */
    public static final String INTENT_FCM_PUSH_TOKEN = "fcm_push_token";
}
