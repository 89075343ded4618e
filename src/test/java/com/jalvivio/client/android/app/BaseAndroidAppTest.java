/*
 * Checks what BaseAndroidApp.onCreate sets up, twice. The first test uses the application
 * Robolectric builds from the manifest, whose resource flags are on. The second uses a hand-made
 * instance whose every boolean resource reads false, re-signed with other certificate bytes before
 * onCreate runs. Both tests expect getAppContext to return the instance that ran onCreate.
 */
package com.jalvivio.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.crashlytics.android.Crashlytics;
import com.curbside.sdk.CSUserSession;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.popdeem.sdk.core.PopdeemSDK;
import com.popdeem.sdk.uikit.activity.PDUIHomeFlowActivity;

import io.fabric.sdk.android.Fabric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseAndroidAppTest {

    @Test
    public void applicationFromTheManifestStartsTheSdks() {
        // The cast holds because the configured application is TestBaseAndroidApp, which signs the
        // package and then runs BaseAndroidApp.onCreate.
        BaseAndroidApp app = (BaseAndroidApp) RuntimeEnvironment.getApplication();
        assertSame(app, BaseAndroidApp.getAppContext());
        assertTrue(Fabric.getKit(Crashlytics.class) != null);
        assertTrue(PopdeemSDK.isPopdeemSDKInitialized());
        assertSame(PDUIHomeFlowActivity.class, PopdeemSDK.getSocialMultiLoginActivity());
        assertEquals(3, PopdeemSDK.getSocialMultiLoginCount());
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(FacebookSdk.getAutoLogAppEventsEnabled());
        assertTrue(AppEventsLogger.isAppActive());
        assertEquals(app.getPackageName(), FirebaseApp.getInstance().getOptions().getApplicationId());
        assertEquals(app.getString(R.string.google_app_id), FirebaseApp.getInstance().getOptions().getGcmSenderId());
        assertEquals(app.getString(R.string.olo_curbside_usage_token),
                CSUserSession.getInstance().getCredentialProvider().getUsageToken());
    }

    /** With the three flags off: no Popdeem, no curbside session, Facebook events not logged; a debug key marks a debug build. */
    @Test
    public void flagsOffSkipTheOptionalSdks() {
        // These calls with null arguments come before the app below runs, so the closing asserts
        // see what its own onCreate leaves rather than what the manifest's application set up
        // earlier in this process.
        PopdeemSDK.initializeSDK(null);
        CSUserSession.init(RuntimeEnvironment.getApplication(), null);
        final Resources base = RuntimeEnvironment.getApplication().getResources();
        BaseAndroidApp app = new BaseAndroidApp() {
            {
                // Attached in the initializer so getPackageManager and getPackageName work for
                // sign and onCreate, since no activity thread creates this app.
                attachBaseContext(RuntimeEnvironment.getApplication());
            }

            @Override
            public Resources getResources() {
                // Shares the real assets, metrics and configuration so strings still resolve; only
                // getBoolean changes, and it answers false for every id, not just the three flags.
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return false;
                    }
                };
            }
        };
        // Overwrites the signature list on the shared package info, so onCreate reads these bytes
        // rather than the {1, 2, 3} that TestBaseAndroidApp installs.
        TestBaseAndroidApp.sign(app, new byte[] {-13, -15, 0, 4, -10});
        app.onCreate();
        assertTrue(BaseAndroidApp.isDebugBuild);
        assertFalse(PopdeemSDK.isPopdeemSDKInitialized());
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled());
        assertNull(CSUserSession.getInstance().getCredentialProvider());
        assertSame(app, BaseAndroidApp.getAppContext());
    }
}
