package com.jalvivio.client.android.app.orderahead.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The order-ahead screens' key/value store: the app's default SharedPreferences, the same ones AppUtil's
 * save*ToPrefs/get*ToPrefs use, so a key written through one is read through the other.
 */
public class PreferencesManager {

    SharedPreferences preferences;

    public PreferencesManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** False when none is stored. */
    public boolean getBooleanValue(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBooleanValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /** "" when none is stored. */
    public String getStringValue(String key) {
        return preferences.getString(key, "");
    }

    /** null removes the key. */
    public void setStringValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** 0 when none is stored. */
    public int getIntValue(String key) {
        return preferences.getInt(key, 0);
    }

    public void setIntValue(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
