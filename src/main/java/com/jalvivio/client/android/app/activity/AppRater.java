/*
 * Shows a dialog asking the user to rate the app. The positive button opens the app's store page,
 * found by its package name, and the negative button only closes the dialog.
 */
package com.jalvivio.client.android.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalvivio.client.android.app.R;

/** The store-rating dialog, for a high app rating: asks the user to rate the app in the Play Store. */
public class AppRater {

    /**
     * The title fills the app name into the format of rate_app_title.
     */
    static void showRateDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.rate_app_title, context.getString(R.string.app_name)))
                .setMessage(R.string.rate_app_label)
                .setPositiveButton(R.string.rate_app_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The link is built from the running package name, so it follows whatever
                        // package this build installs as.
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .show();
    }
}
