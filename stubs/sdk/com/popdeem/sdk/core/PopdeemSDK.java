/* Stand-in for the Popdeem SDK (not served): keeps the application, the multi-login screen and the third-party token. */
package com.popdeem.sdk.core;

import android.app.Application;

public class PopdeemSDK {

    private static Application application;
    private static Class<?> socialMultiLoginActivity;
    private static int socialMultiLoginCount;
    private static String thirdPartyToken;

    public static void initializeSDK(Application app) {
        application = app;
    }

    public static boolean isPopdeemSDKInitialized() {
        return application != null;
    }

    public static void enableSocialMultiLogin(Class<?> activityClass, int numberOfTimes) {
        socialMultiLoginActivity = activityClass;
        socialMultiLoginCount = numberOfTimes;
    }

    public static Class<?> getSocialMultiLoginActivity() {
        return socialMultiLoginActivity;
    }

    public static int getSocialMultiLoginCount() {
        return socialMultiLoginCount;
    }

    public static void setThirdPartyToken(String token) {
        thirdPartyToken = token;
    }

    public static String getThirdPartyToken() {
        return thirdPartyToken;
    }
}
