package com.jalvivio.client.android.app;

import android.content.pm.Signature;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application Robolectric creates (robolectric.properties): BaseAndroidApp on a package that is signed,
 * as every installed package is on a device.
 */
public class TestBaseAndroidApp extends BaseAndroidApp {

    static void sign(BaseAndroidApp app, byte[] certificate) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
    }

    @Override
    public void onCreate() {
        sign(this, new byte[] {1, 2, 3});
        super.onCreate();
    }
}
