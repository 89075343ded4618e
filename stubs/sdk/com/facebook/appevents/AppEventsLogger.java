/* Stand-in for the Facebook SDK's app-event logger (a sign-in service, not rebuilt): keeps whether the app is active. */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;

public class AppEventsLogger {

    private static boolean appActive;

    public static void activateApp(Application application) {
        appActive = true;
    }

    public static void activateApp(Context context) {
        appActive = true;
    }

    public static void deactivateApp(Context context) {
        appActive = false;
    }

    public static boolean isAppActive() {
        return appActive;
    }
}
