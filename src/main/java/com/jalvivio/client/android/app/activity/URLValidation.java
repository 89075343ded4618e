package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.webkit.URLUtil;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

/** Checks the page that the embedded browser opens (R.string.embedded_browser_url). */
public class URLValidation {

    final Activity activity;

    public URLValidation(Activity activity) {
        this.activity = activity;
    }

    /** Whether the embedded browser's page is a well-formed URL; when it is not, the user is told. */
    public boolean validateUrl() {
        if (URLUtil.isValidUrl(activity.getString(R.string.embedded_browser_url))) {
            return true;
        }
        AppUtil.showToast(activity, activity.getString(R.string.embedded_browser_url_invalid), false);
        return false;
    }
}
