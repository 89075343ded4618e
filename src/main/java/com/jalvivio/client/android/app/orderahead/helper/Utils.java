package com.jalvivio.client.android.app.orderahead.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.orderahead.api.model.CreateBasket;
import com.jalvivio.client.android.app.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvivio.client.android.app.orderahead.R;
import com.jalvivio.client.android.app.util.CustomDialogModal;
import com.jalvivio.client.android.app.util.DialogClickListner;

public class Utils {

    /** Font families (platform ones) of the kinds of text. */
    public static final String HEADLINES_FONT_TYPE = "sans-serif-condensed";

    private static Application followedApplication;
    private static WeakReference<Activity> currentActivity;

    /** Sets the font of the kind to the views. */
    public static void convertTextViewFont(Context context, String fontType, TextView... textViews) {
        Typeface typeface = Typeface.create(fontType, Typeface.NORMAL);
        for (TextView textView : textViews) {
            textView.setTypeface(typeface);
        }
    }

    /** The typed arrays name_0, name_1, ... of the app's resources, in order, up to the first one missing. */
    public static List<TypedArray> getMultiTypedArray(Context context, String name) {
        List<TypedArray> typedArrays = new ArrayList<>();
        for (int index = 0; ; index++) {
            int id = context.getResources().getIdentifier(name + "_" + index, "array", context.getPackageName());
            if (id == 0) {
                return typedArrays;
            }
            typedArrays.add(context.getResources().obtainTypedArray(id));
        }
    }

    /** The order-ahead auth token that the user's get-or-create request returned. */
    public static void saveAuthToken(Context context, String authToken) {
        new PreferencesManager(context).setStringValue("authtoken", authToken);
    }

    public static boolean isAuthTokenAvailable(Context context) {
        return !TextUtils.isEmpty(new PreferencesManager(context).getStringValue("authtoken"));
    }

    /** Shows the message of a failed order-ahead request: its reply's "message", or the failure itself. */
    public static void showServiceErrorMessage(Context context, Object error) {
        String message = String.valueOf(error);
        try {
            message = new JSONObject(message).optString("message", message);
        } catch (JSONException e) {
            // not a JSON reply: the failure's own text
        }
        AppUtil.showToast(context, AppUtil.mapError(context, message), true);
    }

    /** Keeps the MonkeyMedia create-basket reply; an empty CreateBasket stands for none. */
    public static void saveMmCreateBasketResponse(Context context, CreateBasket createBasket) {
        new PreferencesManager(context).setStringValue("MmCreateBasketResponse", new Gson().toJson(createBasket));
    }

    public static void clearGetSubTotal() {
        new PreferencesManager(application()).setStringValue("GetSubTotal", null);
    }

    /** Whether the order action of the store screen goes on to the menu. */
    public static void saveDoesShowStoreInfoScreen(boolean showStoreInfoScreen) {
        new PreferencesManager(application()).setBooleanValue("DoesShowStoreInfoScreen", showStoreInfoScreen);
    }

    /** The store code of the latest check-in, which a check-in without a located store reuses. */
    public static void saveLastCheckInCode(String storeCode) {
        new PreferencesManager(application()).setStringValue("LastCheckInCode", storeCode);
    }

    public static boolean isLastCheckInCodeAvailable() {
        return !TextUtils.isEmpty(getLastCheckInCode());
    }

    public static String getLastCheckInCode() {
        return new PreferencesManager(application()).getStringValue("LastCheckInCode");
    }

    public static void clearLastCheckInCode() {
        saveLastCheckInCode(null);
    }

    /** The activity last resumed and not yet destroyed, or null. */
    public static Activity getCurrentActivity() {
        application();
        return currentActivity == null ? null : currentActivity.get();
    }

    /** The running application; from the first use on, its resumed activity is followed. */
    private static synchronized Application application() {
        Application application = (Application) BaseAndroidApp.getAppContext();
        if (application != followedApplication) {
            followedApplication = application;
            currentActivity = null;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    currentActivity = new WeakReference<>(activity);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (currentActivity != null && currentActivity.get() == activity) {
                        currentActivity = null;
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
            });
        }
        return application;
    }

    public static final String SUB_HEADLINES_REGULAR_FONT_TYPE = "sans-serif";
    public static final String SUB_HEADLINES_BOLD_FONT_TYPE = "sans-serif-medium";

    /** Whether the order action of the store screen goes on to the menu (saveDoesShowStoreInfoScreen). */
    public static boolean doesShowStoreInfoScreen() {
        return new PreferencesManager(application()).getBooleanValue("DoesShowStoreInfoScreen");
    }

    /** The number of products in the basket. */
    public static int getBasketProductListCount(Context context) {
        return new PreferencesManager(context).getIntValue("BasketProductListCount");
    }

    public static void saveBasketProductListCount(Context context, int count) {
        new PreferencesManager(context).setIntValue("BasketProductListCount", count);
    }

    public static void clearBasketProductListCount(Context context) {
        saveBasketProductListCount(context, 0);
    }

    /** Forgets the guest's details of a guest order. */
    public static void clearGuestinfo() {
        new PreferencesManager(application()).setStringValue("GuestInfo", null);
    }

    /** The order-ahead auth token (saveAuthToken), "" when none. */
    public static String getAuthToken(Context context) {
        return new PreferencesManager(context).getStringValue("authtoken");
    }

    /** Whether the basket screen opens as the first of a new basket. */
    public static void saveIsFirstTimeBasketScreen(boolean isFirstTime) {
        new PreferencesManager(application()).setBooleanValue("IsFirstTimeBasketScreen", isFirstTime);
    }

    public static boolean isNetworkAvailable(Context context) {
        return AppUtil.isConnected(context);
    }

    public static void showInternetConnectionAlertMsg(Context context) {
        AppUtil.showToast(context, context.getString(R.string.no_internet_text), false);
    }

    public static void showToastMessage(Context context, String message) {
        AppUtil.showToast(context, message, false);
    }

    /** Goes back to the home screen (the action <package>.HomeActivity), closing the screens above it. */
    public static void showHomeScreen(Context context) {
        Intent intent = new Intent(context.getPackageName() + ".HomeActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /** Builds, without showing it, a loading dialog with that title and message. */
    public static ProgressDialog showProgressDialog(Context context, int title, int message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(context.getString(message));
        return dialog;
    }

    public interface OnAppDialogClickListener {
        void onDialogClick(View layout);
    }

    /**
     * Shows a message with an OK button (and the title, when there is one), most of the screen's width wide; OK
     * closes it and tells the listener. Unless cancelable, OK is the only way to close it.
     */
    public static void showAppDialog(Context context, String title, String message, int height, int width, boolean cancelable,
                                     final OnAppDialogClickListener listener) {
        Dialog dialog = CustomDialogModal.newInstance(context, title, message, context.getString(android.R.string.ok),
                title == null ? CustomDialogModal.DialogType.ALERT : CustomDialogModal.DialogType.ALERTTITLE, new DialogClickListner() {
                    @Override
                    public void onClick(int id, Dialog dialog, String value) {
                        dialog.dismiss();
                        CustomDialogModal.isDialogShown = false;
                        listener.onDialogClick(dialog.findViewById(id));
                    }
                });
        dialog.setCancelable(cancelable);
        dialog.getWindow().setLayout(width * 85 / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
