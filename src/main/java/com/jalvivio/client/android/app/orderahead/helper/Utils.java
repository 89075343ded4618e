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
}
