/*
 * Robolectric tests of the splash activity's start-up. One test checks what it does to the saved
 * prefs and the push token on creation. The others check where it goes once its three-second delay
 * has passed, which depends on whether the device holds a signed-in card and on what the stub
 * server says about it. The card is usually put there by savedCard, which signs in against the
 * shared stub server. launch then builds the activity and advances the main looper. Static state
 * (the cached API, the Popdeem token and the shared resource flags) is reset in setUp. Tests that
 * change the stub server's clients, models or templates put them back in finally, so later tests
 * see the usual setup.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.TokenInfo;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.common.MultiThirdPartApiDataHandler;
import com.jalvivio.client.android.app.common.MultiThirdPartySSOModel;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;
import com.jalvivio.stubserver.LoyaltyRoutes;
import com.jalvivio.stubserver.StubServer;
import com.popdeem.sdk.core.PopdeemSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /** Splash_Screen with the flags of SignInScreenTest.Flagged. */
    public static class Flagged extends Splash_Screen {
        /**
         * Cached on first call, so the flagged wrapper is built once per activity rather than on
         * every getResources call.
         */
        Resources resources;

        @Override
        public Resources getResources() {
            // Wraps the real resources so that the bool values put in
            // SignInScreenTest.Flagged.flags override the app's own values for this activity only.
            return resources != null ? resources : (resources = SignInScreenTest.Flagged.flagged(super.getResources()));
        }
    }

    Application app;

    @Before
    public void setUp() {
        // Runs AsyncTasks inline on the calling thread, so network results are already delivered
        // when the looper is idled or advanced.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Dropping the cached API makes the next use build a fresh one, which picks up the current
        // server pref and token store instead of a previous test's instance.
        AppUtil.sPxAPI = null;
        PopdeemSDK.setThirdPartyToken(null);
        // The flag map is static and shared with SignInScreenTest, so it is emptied here to keep
        // one test's overrides out of the next.
        SignInScreenTest.Flagged.flags.clear();
    }

    /** A guest who signed in once through the API, so the device keeps the card; returns the server's account. */
    LoyaltyRoutes.Account savedCard(String username) throws Exception {
        // StubServer.start() is called again by several tests to reach the same loyalty routes;
        // the password here must match the one sent below.
        LoyaltyRoutes.Account account = StubServer.start().loyalty.addAccount(username, "secret1");
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        fields.setUsername(username);
        fields.setPassword("secret1");
        AppUtil.makeJalvivioAPI(app).signIn(app, "1", fields);
        return account;
    }

    /** The app's start: the splash, then its looper past the three-second delay. */
    Splash_Screen launch(Class<? extends Splash_Screen> type) {
        Splash_Screen splash = Robolectric.buildActivity(type).setup().get();
        // idleFor runs every task posted with a delay of up to 3000 ms, including the splash's
        // navigation, which the boundary test below shows fires at exactly 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return splash;
    }

    Splash_Screen launch() {
        return launch(Splash_Screen.class);
    }

    @Test
    public void launchResetsSessionPrefsAndSavesThePushTokenOnce() {
        AppUtil.saveStringToPrefs(app, "CheckInCode", "4711");
        AppUtil.saveBoolToPrefs(app, "IsTimerRunning", true);
        AppUtil.saveStringToPrefs(app, "basketID", "b1");
        AppUtil.saveStringToPrefs(app, "BasketID", "b1");
        // Only idle() follows, not the three-second advance, so the assertions see what onCreate
        // did to the prefs before any navigation runs.
        Robolectric.buildActivity(Splash_Screen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", AppUtil.getStringToPrefs(app, "CheckInCode"));
        assertFalse(AppUtil.getBoolToPrefs(app, "IsTimerRunning"));
        assertEquals("", AppUtil.getStringToPrefs(app, "basketID"));
        assertEquals("", AppUtil.getStringToPrefs(app, "BasketID"));
        assertTrue(AppUtil.getBoolToPrefs(app, "appOpen"));
        // No token was stored before this launch, so the splash must have created one.
        assertFalse(AppUtil.getFCMNotificationToken().isEmpty());

        // Second launch with a token already stored; the assertion shows the splash leaves an
        // existing token in place.
        AppUtil.saveStringToPrefs(app, AppConstants.INTENT_FCM_PUSH_TOKEN, "kept");
        Robolectric.buildActivity(Splash_Screen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kept", AppUtil.getFCMNotificationToken());
    }

    @Test
    public void withoutSavedCardOpensSignInAfterThreeSecondsAndCloses() {
        // Set to true beforehand so the last assertion proves the splash clears it.
        DrawerActivity.isLogout = true;
        Splash_Screen splash = Robolectric.buildActivity(Splash_Screen.class).setup().get();
        // At 2900 ms nothing has started yet; the next 100 ms reaches the 3000 ms delay and
        // triggers sign-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(SignInSignUpActivityDesign1.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertFalse(DrawerActivity.isLogout);
    }

    @Test
    public void savedCardSignsInStartsPopdeemOloAndSsoSessionsAndOpensHome() throws Exception {
        String card = savedCard("splash-home@jalvivio.local").cardNumber;
        Splash_Screen splash = launch();
        // Home is started by an implicit intent whose action is the package name plus
        // ".HomeActivity", so it is matched on the action rather than on a component.
        assertEquals(app.getPackageName() + ".HomeActivity", shadowOf(splash).getNextStartedActivity().getAction());
        assertEquals(card, PopdeemSDK.getThirdPartyToken());
        String oloToken = AppUtil.getProviderToken(app);
        assertNotNull(oloToken);
        // The OLO session is opened by loading the logged-in URL in the splash's web view with the
        // provider token in the X-Olo-ExternalToken header.
        assertEquals(app.getString(R.string.olo_loggedin_url), shadowOf(splash.webView).getLastLoadedUrl());
        assertEquals(oloToken, shadowOf(splash.webView).getLastAdditionalHttpHeaders().get("X-Olo-ExternalToken"));
        assertNotNull(new PxDatabase(app).getSingleSsoRefreshToken(card));
    }

    @Test
    public void refusedOloGrantIsToldAndTheSplashStillOpensHome() throws Exception {
        savedCard("splash-olo-refused@jalvivio.local");
        LoyaltyRoutes loyalty = StubServer.start().loyalty;
        // Re-registering the app's OLO client with a different secret makes the server refuse the
        // grant. Its error text shows up as a toast, yet navigation to home still happens.
        loyalty.addClient("jalvivio-olo", "changed", null);
        try {
            Splash_Screen splash = launch();
            assertEquals("Unknown client or wrong secret", ShadowToast.getTextOfLatestToast());
            assertEquals(app.getPackageName() + ".HomeActivity", shadowOf(splash).getNextStartedActivity().getAction());
        } finally {
            // Restores the client secret the other tests depend on.
            loyalty.addClient("jalvivio-olo", "olo-secret", null);
        }
    }

    @Test
    public void preloadedClientWithoutLoggedPageLoadsItsNonLoggedPage() throws Exception {
        // With OLO off and third-party SSO with preload on, the splash loads a partner page
        // instead of the OLO one. A partner whose logged-in page (third argument) is empty gets
        // its non-logged page loaded.
        SignInScreenTest.Flagged.flags.put(R.bool.is_olo_configuration_enabled, false);
        SignInScreenTest.Flagged.flags.put(R.bool.is_third_party_sso_enabled, true);
        SignInScreenTest.Flagged.flags.put(R.bool.is_thirdparty_sso_preload_enabled, true);
        StubServer.start().loyalty.addClient("partner-two", "two-secret", null);
        // The model list belongs to a singleton, so the added entry is removed in finally. It is
        // taken off the end, which assumes nothing else was appended during the test.
        List<MultiThirdPartySSOModel> models = MultiThirdPartApiDataHandler.GetInstance().getMultiThirdPartySSOModels();
        models.add(new MultiThirdPartySSOModel("partner-two", "two-secret", "", "http://localhost:8765/loyalty/partner/welcome"));
        try {
            savedCard("splash-partner@jalvivio.local");
            Splash_Screen splash = launch(Flagged.class);
            assertEquals("http://localhost:8765/loyalty/partner/welcome", shadowOf(splash.webView).getLastLoadedUrl());
        } finally {
            models.remove(models.size() - 1);
        }
    }

    @Test
    public void unregisteredSavedCardGoesToSignIn() throws Exception {
        // Clearing the server-side account's username makes the saved card count as unregistered,
        // so the splash sends the guest to sign-in and closes.
        savedCard("splash-unregistered@jalvivio.local").username = null;
        Splash_Screen splash = launch();
        assertEquals(SignInSignUpActivityDesign1.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void afterPushNotificationSavedCardOpensTheAccountScreenOnce() throws Exception {
        savedCard("splash-push@jalvivio.local");
        // With this flag set, a saved card opens the account screen instead of home, and the
        // assertion at the end shows the splash clears the flag so this happens once.
        AppUtil.saveBoolToPrefs(app, "from_push_notification", true);
        Splash_Screen splash = launch();
        assertEquals(EditAccountActivityDesign1.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertFalse(AppUtil.getBoolToPrefs(app, "from_push_notification"));
    }

    @Test
    public void selectedServerGivesTheCardTemplateOfTheOloSession() throws Exception {
        // The test relies on the two arrays being parallel: the server at index i goes with the
        // card template at index i.
        String[] servers = app.getResources().getStringArray(R.array.server_url);
        String[] templates = app.getResources().getStringArray(R.array.card_template_code);
        savedCard("splash-template@jalvivio.local");
        LoyaltyRoutes loyalty = StubServer.start().loyalty;
        // Only templates[1] stays accepted. The default server's template, templates[0], is
        // refused, so the first launch toasts and stays. After servers[1] is selected, the second
        // launch uses templates[1] and reaches home.
        loyalty.cardTemplates.retainAll(Collections.singleton(templates[1]));
        try {
            Splash_Screen refused = launch();
            assertEquals("Unknown card template " + templates[0], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(refused).getNextStartedActivity());

            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_key", servers[1]).commit();
            // The API is cached, so it is dropped to make the changed server_key take effect on
            // the next launch.
            AppUtil.sPxAPI = null;
            Splash_Screen accepted = launch();
            assertEquals(app.getPackageName() + ".HomeActivity", shadowOf(accepted).getNextStartedActivity().getAction());
        } finally {
            // Adds back templates "1", "2" and "3" for the tests that follow.
            loyalty.cardTemplates.addAll(Arrays.asList("1", "2", "3"));
        }
    }

    @Test
    public void savedCardTheServerNoLongerKnowsIsForgottenAndTheNextLaunchSignsIn() {
        StubServer.start();
        // Stores a token directly whose refresh token the stub server never issued, so the
        // splash's refresh is refused.
        new PxDatabase(app).saveToken(new TokenInfo("99990001", "gone@jalvivio.local", "access", "revoked-refresh"));
        Splash_Screen refused = launch();
        assertEquals("The refresh token is unknown or revoked", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(refused).getNextStartedActivity());
        // After the refusal the saved card is gone, so a fresh API and a second launch find no
        // card and go to sign-in.
        AppUtil.sPxAPI = null;
        Splash_Screen next = launch();
        assertEquals(SignInSignUpActivityDesign1.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineSavedCardShowsNotConnectedAndTheSplashStays() throws Exception {
        savedCard("splash-offline@jalvivio.local");
        // A null active network makes the app treat the device as offline, so the splash shows the
        // not-connected toast and neither navigates nor finishes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Splash_Screen splash = launch();
        assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
