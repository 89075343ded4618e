package com.jalvivio.client.android.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;

import java.util.List;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.activity.AppConstants;
import android.annotation.TargetApi;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.design.widget.BottomSheetDialog;

import com.jalvivio.client.android.app.common.FingerprintAuth;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Helpers shared by the screens: preferences, toasts, connectivity, the loading dialogs and small conversions.
 */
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
    }

    /** Reveals the screen's input fields (by view id name) that the server asks for to sign in. */
    public static void displayFields(Activity activity, List<String> fieldNames) {
        for (String fieldName : fieldNames) {
            int id = activity.getResources().getIdentifier(fieldName, "id", activity.getPackageName());
            View field = id == 0 ? null : activity.findViewById(id);
            if (field != null) {
                field.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Whether an SSO configuration can be used: enabled, with a client id, a redirect and well-formed pages.
     * With showError, an unusable one is told to the user.
     */
    public static boolean validateOloUrl(Context context, boolean showError, boolean enabled, String loggedUrl,
                                         String nonLoggedUrl, String redirectUri, String clientId) {
        boolean valid = enabled && !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(redirectUri)
                && URLUtil.isValidUrl(loggedUrl) && URLUtil.isValidUrl(nonLoggedUrl);
        if (!valid && enabled && showError) {
            showToast(context, context.getString(R.string.sso_configuration_invalid), false);
        }
        return valid;
    }

    /** Keeps the Olo access token: the identity provider's token of the order-ahead account. */
    public static void updateOloAccessToken(Context context, String token) {
        saveStringToPrefs(context, "oloAccessToken", token);
    }

    public static String getProviderToken(Context context) {
        return getStringToPrefs(context, "oloAccessToken");
    }

    /** Remembers the user's last location. */
    public static void updateMyLocation(Context context, double latitude, double longitude) {
        saveStringToPrefs(context, "myLastLatitude", String.valueOf(latitude));
        saveStringToPrefs(context, "myLastLongitude", String.valueOf(longitude));
    }

    /** The location updateMyLocation remembered, or null. */
    public static Location getMyLastLocation(Context context) {
        String latitude = getStringToPrefs(context, "myLastLatitude");
        String longitude = getStringToPrefs(context, "myLastLongitude");
        if (latitude == null || longitude == null) {
            return null;
        }
        Location location = new Location("saved");
        location.setLatitude(Double.parseDouble(latitude));
        location.setLongitude(Double.parseDouble(longitude));
        return location;
    }

    /** The newest last-known fix over the enabled providers, or null; null without location permission. */
    public static Location getBestLocation(Context context, LocationManager locationManager) {
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    /** The feedback dialog, for a low app rating: asks the user to tell the brand by e-mail what to improve. */
    public static void rateAlertDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.feedback_title)
                .setMessage(R.string.feedback_label)
                .setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("mailto:" + context.getString(R.string.feedback_email)));
                        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_title));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .show();
    }

    /** The push token Splash_Screen keeps (AppConstants.INTENT_FCM_PUSH_TOKEN), or null when none is stored. */
    public static String getFCMNotificationToken() {
        return getStringToPrefs(BaseAndroidApp.getAppContext(), AppConstants.INTENT_FCM_PUSH_TOKEN);
    }

    /** Forgets the order-ahead basket: the Olo basket id that the ordering screens keep ("BasketID"). */
    public static void clearOloBasket(Context context) {
        saveStringToPrefs(context, "BasketID", "");
    }

    /** The store group whose stores are looked up near the user to check in. */
    public static String getLocationStoreGroupCode(Context context) {
        return context.getString(R.string.location_store_group_code);
    }

    /** Remembers the signed-in account's username. */
    public static void setUserNameValue(Context context, String userName) {
        saveStringToPrefs(context, "userName", userName);
    }

    /** The fingerprint sign-in offer last shown, or null. */
    public static BottomSheetDialog bottomSheetDialog;

    /**
     * Offers fingerprint sign-in in a bottom sheet ("beforeEnable": set it up; "afterEnable": move this device's
     * fingerprint sign-in to the account). Accepting hands the mode back to the screen; declining is remembered
     * ("isFingerPrintEnable"), so the offer is not made again.
     */
    public static void showBottomSheetDialogFingerPrint(final Activity activity, int width, int height, final String mode) {
        View view = activity.getLayoutInflater().inflate(R.layout.fingerprint_bottom_sheet, null);
        view.setMinimumWidth(width);
        view.setMinimumHeight(height / 4);
        bottomSheetDialog = new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(view);
        view.findViewById(R.id.fingerprintEnableButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                ((FingerprintAuth) activity).showFingerPrintAutheticate(mode);
            }
        });
        view.findViewById(R.id.fingerprintDeclineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                saveBoolToPrefs(activity, "isFingerPrintEnable", true);
            }
        });
        bottomSheetDialog.show();
    }

    /** The Android key store key that fingerprint sign-in encrypts with. */
    static final String FINGERPRINT_KEY_NAME = "key_not_invalidated";

    /** Makes a new fingerprint key (AES, usable only after the user authenticates); on failure none is made. */
    @TargetApi(23)
    public static void generateKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(FINGERPRINT_KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A cipher of the fingerprint key's kind, or null where the platform has none. */
    @TargetApi(23)
    public static Cipher getCipher() {
        try {
            return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Readies the cipher to encrypt with the key; false when it cannot: the key was invalidated (a fingerprint
     * was enrolled since it was made) or the key store or key is not there.
     */
    public static boolean initCipher(Cipher cipher, String keyName) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(keyName, null));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
