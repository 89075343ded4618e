/*
 * Application entry point that enables multidex loading, then on creation starts crash reporting,
 * Firebase, and (depending on boolean resource flags) the Popdeem, Facebook event logging and
 * Curbside SDKs. It publishes itself through a static context getter only once onCreate reaches
 * that assignment, so earlier callers get null. Last, it sets a static debug flag by checking the
 * app's signing certificates.
 */
package com.jalvivio.client.android.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.curbside.sdk.CSUserSession;
import com.curbside.sdk.credentialprovider.TokenCurbsideCredentialProvider;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.popdeem.sdk.core.PopdeemSDK;
import com.popdeem.sdk.uikit.activity.PDUIHomeFlowActivity;

import io.fabric.sdk.android.Fabric;

import org.altbeacon.beacon.BeaconManager;

public class BaseAndroidApp extends MultiDexApplication {

    /**
     * Null until onCreate assigns it; it gives code without its own Context access to the
     * application instance.
     */
    private static Context appContext;
    /**
     * Stays false unless a signing certificate's hash matches in onCreate, and also stays false
     * when the package lookup fails.
     */
    public static boolean isDebugBuild;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so classes in secondary dex files can load before onCreate
        // touches any SDK.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());



        if (getResources().getBoolean(R.bool.popdeem_enable)) {
            PopdeemSDK.initializeSDK(this);

            PopdeemSDK.enableSocialMultiLogin(PDUIHomeFlowActivity.class, 3);
        }

        // Must be set before Firebase initialization below, which receives this field as its
        // context.
        appContext = this;

        FacebookSdk.sdkInitialize(getApplicationContext());
        // Event logging follows the sign-in flag, while the SDK itself is initialized either way.
        if (getResources().getBoolean(R.bool.isFacebookSignInEnabled)) {
            AppEventsLogger.activateApp(this);
            /* true - if auto app events logging should be enabled. false - otherwise.*/
            FacebookSdk.setAutoLogAppEventsEnabled(true);
        } else {
            FacebookSdk.setAutoLogAppEventsEnabled(false);
        }

        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(getPackageName())
                .setGcmSenderId(getApplicationContext().getString(R.string.google_app_id))
                .build();
        FirebaseApp.initializeApp(appContext, options);
        /*
         *Setting up token
         */
        if (getResources().getBoolean(R.bool.olo_curbside_feature_enabled)) {
            BeaconManager.setsManifestCheckingDisabled(true);
            CSUserSession.init(this, new TokenCurbsideCredentialProvider(getString(R.string.olo_curbside_usage_token)));
        }

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Every signature is checked, so one matching certificate is enough to set the flag.
            for (int i = 0; i < info.signatures.length; i++) {
                // a signing certificate with this hash code marks a debug build

                if (info.signatures[i].hashCode() == 16176627) {

                    isDebugBuild = true;
                }

            }
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
