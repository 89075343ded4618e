package com.jalvivio.client.android.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvivio.client.android.app.R;

/**
 * Helpers shared by the screens: preferences, toasts, connectivity, the loading dialogs and small conversions.
 */
public class AppUtil {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Stores a string preference; null removes it. */
    public static void saveStringToPrefs(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** The string preference, or null when none is stored. */
    public static String getStringToPrefs(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void saveBoolToPrefs(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** The boolean preference, false when none is stored. */
    public static boolean getBoolToPrefs(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    /** Stores a time in milliseconds; 0 means none. */
    public static void saveDateToPrefs(Context context, String key, long time) {
        prefs(context).edit().putLong(key, time).apply();
    }

    /** The stored time in milliseconds, 0 when none is stored. */
    public static long getDateToPrefs(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    /** Shows a toast; long for true, short for false. */
    public static void showToast(Context context, String message, boolean isLong) {
        Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void notConnectedToast(Context context) {
        showToast(context, context.getString(R.string.not_connected), true);
    }

    /** Builds, without showing it, the loading dialog of a task; cancelling the dialog cancels the task. */
    public static ProgressDialog showProgressDialog(Context context, int title, int message, final AsyncTask task) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(context.getString(message));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                task.cancel(true);
            }
        });
        return dialog;
    }

    /** Whether the app holds the loading animation (drawable loading_gif) that the selection dialog shows. */
    public static boolean isGifAvaialble(Context context) {
        return context.getResources().getIdentifier("loading_gif", "drawable", context.getPackageName()) != 0;
    }

    /** Builds, without showing it, the loading dialog with the loading animation. */
    public static Dialog showValidSelectionDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.valid_selection_dialog);
        dialog.setCancelable(false);
        return dialog;
    }

    /** The text of the activity's EditText with that id. */
    public static String getEditTextValue(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** The number the text holds, 0 when it holds none. */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The text shown for an error: its own message, or a general one when it has none. */
    public static String mapError(Context context, String message) {
        return TextUtils.isEmpty(message) ? context.getString(R.string.unknown_error) : message;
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
