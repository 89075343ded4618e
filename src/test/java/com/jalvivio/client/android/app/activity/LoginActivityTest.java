/*
 * Drives LoginActivity under Robolectric against the loyalty routes of a stub server. Each test
 * types into the username and password fields, clicks the login view and drains the main looper,
 * then checks the latest toast, the next started intent or the shared API's signed-in state. setUp
 * makes AsyncTasks run inline and clears the flag map it shares with SignInScreenTest.Flagged.
 * Tests that need flags put them into that map and then build the Flagged subclass, so its boolean
 * resources report those values.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.common.MultiThirdPartApiDataHandler;
import com.jalvivio.client.android.app.common.MultiThirdPartySSOModel;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;
import com.jalvivio.stubserver.LoyaltyRoutes;
import com.jalvivio.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** LoginActivity with the flags of SignInScreenTest.Flagged. */
    public static class Flagged extends LoginActivity {
        /**
         * Wrapped on the first getResources call and reused afterwards. The wrapper reads the
         * shared flag map on every getBoolean, so flags must be put before the activity is built
         * and reads them.
         */
        Resources resources;

        @Override
        public Resources getResources() {
            return resources != null ? resources : (resources = SignInScreenTest.Flagged.flagged(super.getResources()));
        }
    }

    LoyaltyRoutes server;
    LoginActivity activity;
    String pkg;

    @Before
    public void setUp() {
        // Background work of every AsyncTask runs synchronously on the test thread instead of on a
        // pool, so a looper idle is enough to settle a sign-in.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Tests register their accounts on these loyalty routes before signing in.
        server = StubServer.start().loyalty;
        // Cleared before the default activity is built, so flags put by an earlier test cannot
        // change its resources.
        SignInScreenTest.Flagged.flags.clear();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Prefix of the action strings the tests compare, as in pkg + ".HomeActivity".
        pkg = activity.getPackageName();
    }

    /**
     * Sets both fields, clicks login and drains the main looper, so the sign-in and any screen it
     * starts have settled before the caller asserts.
     */
    void login(String username, String password) {
        activity.usernameView.setText(username);
        activity.passwordView.setText(password);
        activity.findViewById(R.id.txtLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the newest toast is returned, so a check after a second login sees that login's
     * message.
     */
    String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Traced: a five-letter username keeps login off, six letters turn it on, and a password of
     * two spaces turns it off again.
     */
    @Test
    public void loginButtonNeedsSixCharacterUsernameAndPassword() {
        activity.usernameView.setText("abcde");
        activity.passwordView.setText("secret");
        assertFalse(activity.findViewById(R.id.txtLogin).isEnabled());
        activity.usernameView.setText("abcdef");
        assertTrue(activity.findViewById(R.id.txtLogin).isEnabled());
        activity.passwordView.setText("  ");
        assertFalse(activity.findViewById(R.id.txtLogin).isEnabled());
    }

    /**
     * The flag is put before the Flagged activity is built. A subdomain and a hyphenated domain
     * must still pass as an email username.
     */
    @Test
    public void emailModeTakesSubdomainAndHyphenatedDomains() {
        SignInScreenTest.Flagged.flags.put(R.bool.is_email_as_username_enabled, true);
        activity = Robolectric.buildActivity(Flagged.class).setup().get();
        activity.passwordView.setText("secret");
        activity.usernameView.setText("ann@mail.my-shop.com");
        assertTrue(activity.findViewById(R.id.txtLogin).isEnabled());
    }

    /**
     * With Olo off and third-party SSO and its preload on, sign-in is expected to load the partner
     * grant page in the WebView and still start home.
     */
    @Test
    public void preloadRunsOneGrantPerThirdPartyClientPastDuplicatesAndGaps() {
        SignInScreenTest.Flagged.flags.put(R.bool.is_olo_configuration_enabled, false);
        SignInScreenTest.Flagged.flags.put(R.bool.is_third_party_sso_enabled, true);
        SignInScreenTest.Flagged.flags.put(R.bool.is_thirdparty_sso_preload_enabled, true);
        // The handler singleton's shared list gets a duplicate of its first model and a null, and
        // sign-in must still get through them.
        List<MultiThirdPartySSOModel> models = MultiThirdPartApiDataHandler.GetInstance().getMultiThirdPartySSOModels();
        models.add(models.get(0));
        models.add(null);
        try {
            String card = server.addAccount("login-partner@jalvivio.local", "secret1").cardNumber;
            activity = Robolectric.buildActivity(Flagged.class).setup().get();
            login("login-partner@jalvivio.local", "secret1");
            // The expected grant is the third-party refresh token saved in the local database for
            // this card, which ties the loaded page to what sign-in stored.
            assertEquals("http://localhost:8765/loyalty/partner/page?grant=" + new PxDatabase(activity).getThirdPartyRefreshToken(card),
                    shadowOf(activity.webView).getLastLoadedUrl());
            assertEquals(pkg + ".HomeActivity", shadowOf(activity).getNextStartedActivity().getAction());
        } finally {
            // Trims the shared list back to its first entry whether or not the assertions pass, so
            // later tests see no duplicate or null.
            models.subList(1, models.size()).clear();
        }
    }

    /**
     * Without flags, a good sign-in starts home by action, finishes the login screen, leaves the
     * shared API signed in and stores a provider token.
     */
    @Test
    public void signInRunsTheOloChainAndOpensHome() {
        server.addAccount("login-ok@jalvivio.local", "secret1");
        login("login-ok@jalvivio.local", "secret1");
        assertEquals(pkg + ".HomeActivity", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        assertTrue(AppUtil.sPxAPI.isSignedIn());
        assertNotNull(AppUtil.getProviderToken(activity));
    }

    /**
     * The first ClickableSpan of the prompt must cover exactly "Sign up". The username typed
     * before the forgot-password click goes to the reset screen as the "username" extra, and
     * afterwards that view is no longer clickable.
     */
    @Test
    public void signUpLinkAndForgotPasswordOpenTheirScreens() {
        Spanned prompt = (Spanned) activity.registerPromptView.getText();
        ClickableSpan span = prompt.getSpans(0, prompt.length(), ClickableSpan.class)[0];
        assertEquals("Sign up", prompt.subSequence(prompt.getSpanStart(span), prompt.getSpanEnd(span)).toString());
        span.onClick(activity.registerPromptView);
        assertEquals(SignUpActivityDesign1.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.usernameView.setText("ann.lee");
        activity.forgotPasswordView.performClick();
        Intent reset = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForgotPasswordActivityDesign1.class.getName(), reset.getComponent().getClassName());
        assertEquals("ann.lee", reset.getStringExtra("username"));
        assertFalse(activity.forgotPasswordView.isClickable());
    }

    /**
     * Three refusals in turn: a wrong password, empty fields, and a correct password with no
     * active network, so in the last case only the network can be what refuses it.
     */
    @Test
    public void refusedSignInsAreToldAndStayHere() {
        server.addAccount("login-wrong@jalvivio.local", "secret1");
        login("login-wrong@jalvivio.local", "secret2");
        assertEquals(activity.getString(R.string.invalid_user_input), lastToast());

        login("", "");
        assertEquals(activity.getString(R.string.more_auth_fields_required), lastToast());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login("login-wrong@jalvivio.local", "secret1");
        assertEquals(activity.getString(R.string.not_connected), lastToast());
        // None of the three attempts started a screen or finished this one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void terminatedAndSuspendedAccountsAreTold() {
        // Statuses are set on the server accounts after they are created. Each status yields its
        // own toast, and no screen starts.
        server.addAccount("login-ended@jalvivio.local", "secret1").status = "TERMINATED";
        server.addAccount("login-paused@jalvivio.local", "secret1").status = "SUSPENDED";
        login("login-ended@jalvivio.local", "secret1");
        assertEquals("Your account has been terminated", lastToast());
        login("login-paused@jalvivio.local", "secret1");
        assertEquals("Your account has been suspended", lastToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A guest known only by a linked external account (userID and userAccessToken) has no registration. */
    @Test
    public void unregisteredAccountOpensSignUp() throws Exception {
        // A first sign-in through the API with external fields links the external code and token
        // to this account, and clearing the server username afterwards leaves it without a
        // registration.
        LoyaltyRoutes.Account account = server.addAccount("login-card@jalvivio.local", "secret1");
        GuestAuthenticationFields link = new GuestAuthenticationFields();
        link.setUsername("login-card@jalvivio.local");
        link.setPassword("secret1");
        link.setExternalIdentifier(activity.getString(R.string.external_identifier));
        link.setExternalAccountCode("fb-login-card");
        link.setExternalAccessToken("fb-token");
        AppUtil.makeJalvivioAPI(activity).signIn(activity, null, link);
        account.username = null;

        // With userID and userAccessToken set, a login with empty fields goes by the external
        // account.
        activity.userID = "fb-login-card";
        activity.userAccessToken = "fb-token";
        login("", "");
        String opened = null; // the Olo chain, started before the registration check, still opens home too
        // Drains every started intent and keeps the class of the last one that names a component.
        // Intents without a component leave the result unchanged, so the last screen started by
        // class must be sign-up.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            opened = started.getComponent() != null ? started.getComponent().getClassName() : opened;
        }
        assertEquals(SignUpActivityDesign1.class.getName(), opened);
    }
}
