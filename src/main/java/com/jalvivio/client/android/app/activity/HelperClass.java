package com.jalvivio.client.android.app.activity;

import android.widget.TextView;

/** A required input of a form: the field, the alert text under it, and the name of the value it holds. */
public class HelperClass {

    final TextView customtext;
    final TextView alerttext;
    final String customValue;

    public HelperClass(TextView customtext, TextView alerttext, String customValue) {
        this.customtext = customtext;
        this.alerttext = alerttext;
        this.customValue = customValue;
    }

    public TextView getCustomtext() {
        return customtext;
    }

    public TextView getAlerttext() {
        return alerttext;
    }

    public String getCustomValue() {
        return customValue;
    }
}
