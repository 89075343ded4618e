/*
 * Common base for the sign-in screen tests. Before each test it makes AsyncTasks run inline, takes
 * the stub server's loyalty routes, unlinks the fixed Facebook id, resets LoginManager, clears the
 * flag map and grants both location permissions. Screens are opened through open, which records
 * every controller so that closeScreens destroys them afterwards. The static helpers sign in and
 * read started intents. opensOneHomeWithItsToken consumes the started intents, requires exactly
 * one home among them, launches it and checks the order-ahead token.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.orderahead.activity.HomeActivity;
import com.jalvivio.client.android.app.orderahead.helper.Utils;
import com.jalvivio.stubserver.LoyaltyRoutes;
import com.jalvivio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the sign-in screens' tests share: the server and Facebook stand-ins, screens that are closed after. */
public abstract class SignInScreenTest {

    /** The Facebook stand-in's one user. */
    static final String FB_ID = "100000000000001";

    /** SocialLogin with some flags (R.bool) set otherwise. */
    public static class Flagged extends SocialLogin {
        /**
         * Static, so every Flagged screen and LoginActivityTest.Flagged read the same map. Ids
         * absent from it fall through to the real resource value.
         */
        static final Map<Integer, Boolean> flags = new HashMap<>();
        /**
         * Wrapped once per screen instance and reused.
         */
        Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = flagged(super.getResources());
            }
            return resources;
        }

        /** A screen's resources with the flags set otherwise (the other screens' tests use it too). */
        static Resources flagged(Resources base) {
            // Copies the base's assets, metrics and configuration, so every lookup except
            // getBoolean behaves as before. Flags are read at call time, so a put made after a
            // screen is built affects only its later reads.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return flags.containsKey(id) ? flags.get(id) : super.getBoolean(id);
                }
            };
        }
    }

    LoyaltyRoutes server;
    String pkg;
    /**
     * Controllers built by open and by opensOneHomeWithItsToken, destroyed in order by
     * closeScreens.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUpStandIns() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = StubServer.start().loyalty;
        // Passes no account for the fixed id, so a Facebook login finds no link unless the test
        // links an account again.
        server.linkExternalAccount("facebook", FB_ID, null);
        // Logs out and resets LoginManager's cancel and failure switches, which are reached
        // through static calls and are reset here before each test.
        LoginManager.getInstance().logOut();
        LoginManager.setStandInUserCancels(false);
        LoginManager.setStandInFailure(null);
        Flagged.flags.clear();
        // Action strings such as pkg + ".HomeActivity" are built from this.
        pkg = RuntimeEnvironment.getApplication().getPackageName();
        // granted, so that no screen asks for them (SocialLoginTest asks without them)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
    }

    <T extends Activity> T open(Class<T> type, Bundle savedState) {
        // With a saved bundle the screen is set up from it, as when it is recreated.
        ActivityController<T> controller = savedState == null ? Robolectric.buildActivity(type).setup()
                : Robolectric.buildActivity(type).setup(savedState);
        opened.add(controller);
        // Drains the main looper, so work posted during setup has run before the caller looks at
        // the screen.
        idle();
        return controller.get();
    }

    <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks sign-in and drains the looper, so the whole chain and any screens it starts have run
     * on return.
     */
    static void signIn(SocialLogin screen, String username, String password) {
        screen.userName.setText(username);
        screen.passWord.setText(password);
        screen.findViewById(R.id.signin_btn).performClick();
        idle();
    }

    static Intent next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The sign-in has started exactly one home; started, it gets its order-ahead token with the OLO token kept. */
    HomeActivity opensOneHomeWithItsToken(Activity screen) {
        // Consumes every started intent and skips those that are not home. A second home fails
        // with the given message.
        Intent home = null;
        for (Intent intent; (intent = next(screen)) != null; ) {
            if ((pkg + ".HomeActivity").equals(intent.getAction())) {
                assertNull("a second home was started", home);
                home = intent;
            }
        }
        assertNotNull(home);
        // An explicit class is set on the same intent so Robolectric can build HomeActivity from
        // it with the intent's extras.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                home.setClassName(pkg, HomeActivity.class.getName())).setup();
        opened.add(controller);
        idle();
        // After home's setup the order-ahead token must be present, and no toast may report a
        // missing provider or provider token.
        assertTrue(Utils.isAuthTokenAvailable(screen));
        assertFalse(ShadowToast.showedToast("provider and providertoken are required"));
        return controller.get();
    }
}
