/*
 * Tests the SocialLogin screen, either directly or through the Flagged subclass whose boolean
 * resources come from the shared flag map. The tests cover password sign-in with its Olo, SSO and
 * third-party sessions, account status, Facebook login with and without a linked account, the
 * create-account sheet, the navigation buttons, location permissions, keyboard hiding and state
 * that survives recreation. Each flag is put before open builds a Flagged screen. Results are read
 * from toasts, started intents, the shared API, preferences, the local database and the server's
 * records.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetDialog;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.orderahead.helper.Utils;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;
import com.jalvivio.stubserver.LoyaltyRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest extends SignInScreenTest {

    /**
     * With Olo on, a password sign-in sets the card on the shared API, stores a provider token and
     * starts one home that gets its order-ahead token.
     */
    @Test
    public void passwordSignInStartsTheOloSessionAndOpensHome() {
        LoyaltyRoutes.Account account = server.addAccount("ann.social@jalvivio.local", "secret1");
        Flagged.flags.put(R.bool.is_olo_configuration_enabled, true);
        SocialLogin screen = open(Flagged.class);
        signIn(screen, "ann.social@jalvivio.local", "secret1");
        assertEquals(account.cardNumber, AppUtil.sPxAPI.getCardNumber());
        assertNotNull(AppUtil.getProviderToken(screen));
        opensOneHomeWithItsToken(screen);
    }

    /**
     * The API is subclassed so that the account status it returns is an empty string. The task
     * runs with it and these fields, and home is expected as for a normal account.
     */
    @Test
    public void emptyAccountStatusIsNoStatus() {
        server.addAccount("empty.status@jalvivio.local", "secret1");
        SocialLogin screen = open(SocialLogin.class);
        JalvivioAPI api = new JalvivioAPI(screen.getString(R.string.server_selection_default)) {
            @Override
            public String returnAccountStatus() {
                return new String();
            }
        };
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        fields.setUsername("empty.status@jalvivio.local");
        fields.setPassword("secret1");
        // SignInTask is an inner class, so it is created through the screen with the subclassed
        // API and the fields.
        screen.new SignInTask(api, fields).execute();
        idle();
        opensOneHomeWithItsToken(screen);
    }

    /**
     * The account is linked to the fixed id and then loses its username, so the Facebook login
     * finds an unregistered account. With Olo and third-party SSO on, home starts first and
     * sign-up next.
     */
    @Test
    public void unregisteredAccountWithOloAndThirdPartySsoOpensSignUp() {
        LoyaltyRoutes.Account account = server.addAccount("fb.unregistered@jalvivio.local", "secret1");
        server.linkExternalAccount("facebook", FB_ID, account);
        account.username = null;
        Flagged.flags.put(R.bool.is_olo_configuration_enabled, true);
        Flagged.flags.put(R.bool.is_third_party_sso_enabled, true);
        SocialLogin screen = open(Flagged.class);
        screen.facebookLoginButton.performClick();
        idle();
        assertEquals(pkg + ".HomeActivity", next(screen).getAction()); // the Olo step, as its token step would
        assertEquals(SignUpActivityDesign1.class.getName(), next(screen).getComponent().getClassName());
    }

    /**
     * A first account signs in, its home is launched and logs out, and then a second account signs
     * in on a new screen. The token it gets must differ from the first, so the old session did not
     * carry over.
     */
    @Test
    public void logoutForgetsTheOrderAheadSessionBeforeTheNextAccountSignsIn() {
        server.addAccount("first.social@jalvivio.local", "secret1");
        server.addAccount("second.social@jalvivio.local", "secret2");
        SocialLogin first = open(SocialLogin.class);
        signIn(first, "first.social@jalvivio.local", "secret1");
        DrawerActivity home = opensOneHomeWithItsToken(first);
        String firstToken = Utils.getAuthToken(home);
        home.logoutMethod();
        idle();
        SocialLogin second = open(SocialLogin.class);
        signIn(second, "second.social@jalvivio.local", "secret2");
        opensOneHomeWithItsToken(second);
        assertNotEquals(firstToken, Utils.getAuthToken(second));
    }

    /**
     * With SSO, third-party SSO and preload on and Olo off, sign-in saves an SSO refresh token and
     * a third-party refresh token for the card. The WebView loads the grant page made from the
     * second, and home starts.
     */
    @Test
    public void signInStartsTheSsoAndThirdPartySessionsTheFlagsChoose() {
        LoyaltyRoutes.Account account = server.addAccount("sso.social@jalvivio.local", "secret1");
        Flagged.flags.put(R.bool.is_sso_configured, true);
        Flagged.flags.put(R.bool.is_olo_configuration_enabled, false);
        Flagged.flags.put(R.bool.is_third_party_sso_enabled, true);
        Flagged.flags.put(R.bool.is_thirdparty_sso_preload_enabled, true);
        SocialLogin screen = open(Flagged.class);
        signIn(screen, "sso.social@jalvivio.local", "secret1");
        PxDatabase database = new PxDatabase(screen);
        assertNotNull(database.getSingleSsoRefreshToken(account.cardNumber));
        assertEquals("http://localhost:8765/loyalty/partner/page?grant=" + database.getThirdPartyRefreshToken(account.cardNumber),
                shadowOf(screen.webView).getLastLoadedUrl());
        assertEquals(pkg + ".HomeActivity", next(screen).getAction());
    }

    /**
     * First run: an unlinked Facebook login saves the id and email in preferences and shows one
     * alert, the linking offer. Its negative button starts sign-up with ISFB true. Second run: the
     * positive button sets fromfb, and the password sign-in that follows links the fixed id to
     * this account and starts home.
     */
    @Test
    public void facebookLoginOffersLinkingThenLinksTheAccountAfterSignIn() {
        LoyaltyRoutes.Account account = server.addAccount("fb.social@jalvivio.local", "secret2");
        SocialLogin first = open(SocialLogin.class);
        first.facebookLoginButton.performClick();
        idle();
        assertEquals(FB_ID, AppUtil.getStringToPrefs(first, "user_ID"));
        assertEquals("sam.standin@example.com", AppUtil.getStringToPrefs(first, "user_Email"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.getString(R.string.facebook_linking_title), shadowOf(dialog).getTitle().toString());
        // Only AlertDialogs among the shown dialogs are counted, so other kinds of dialog do not
        // change the count of one.
        long alerts = ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof AlertDialog).count();
        assertEquals(1, alerts);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent signUp = next(first);
        assertEquals(SignUpActivityDesign1.class.getName(), signUp.getComponent().getClassName());
        assertTrue(signUp.getBooleanExtra("ISFB", false));

        // Logging out between the two runs makes the second click a fresh login.
        com.facebook.login.LoginManager.getInstance().logOut();
        SocialLogin second = open(SocialLogin.class);
        second.facebookLoginButton.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AppUtil.getBoolToPrefs(second, "fromfb"));
        signIn(second, "fb.social@jalvivio.local", "secret2");
        assertSame(account, server.linkedAccount("facebook", FB_ID));
        assertEquals(pkg + ".HomeActivity", next(second).getAction());
    }

    /**
     * With both options on, the sheet lists the card entry at position 0 and join at position 1.
     * Item 0 closes the sheet and opens AddCard, and item 1 opens sign-up with IS_SIGNEDIN false.
     */
    @Test
    public void createAccountOffersCardSignInOrJoin() {
        SocialLogin screen = open(SocialLogin.class);
        screen.findViewById(R.id.create_account).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) sheet.findViewById(android.R.id.list);
        assertEquals(screen.getString(R.string.join_button),
                ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        list.performItemClick(null, 0, 0);
        assertFalse(sheet.isShowing());
        assertEquals(AddCard.class.getName(), next(screen).getComponent().getClassName());
        screen.findViewById(R.id.create_account).performClick();
        list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        list.performItemClick(null, 1, 1);
        Intent join = next(screen);
        assertEquals(SignUpActivityDesign1.class.getName(), join.getComponent().getClassName());
        // The default of true makes a missing extra fail the check.
        assertFalse(join.getBooleanExtra(DrawerActivity.IS_SIGNEDIN, true));

        // Reverse enroll on with plastic card off skips the sheet and goes straight to sign-up.
        // The opposite pair goes straight to AddCard.
        Flagged.flags.put(R.bool.is_reverse_enroll_enabled, true);
        Flagged.flags.put(R.bool.is_plastic_card_enabled, false);
        SocialLogin joinOnly = open(Flagged.class);
        joinOnly.findViewById(R.id.create_account).performClick();
        assertEquals(SignUpActivityDesign1.class.getName(), next(joinOnly).getComponent().getClassName());
        Flagged.flags.put(R.bool.is_plastic_card_enabled, true);
        Flagged.flags.put(R.bool.is_reverse_enroll_enabled, false);
        SocialLogin cardOnly = open(Flagged.class);
        cardOnly.findViewById(R.id.create_account).performClick();
        assertEquals(AddCard.class.getName(), next(cardOnly).getComponent().getClassName());
    }

    /**
     * With Olo off, forgot password passes the typed username to ResetPassword. The bottom bar
     * starts home by action and the locations and browser screens by class.
     */
    @Test
    public void forgotPasswordAndBottomBarOpenTheirScreens() {
        Flagged.flags.put(R.bool.is_olo_configuration_enabled, false);
        SocialLogin screen = open(Flagged.class);
        screen.userName.setText("who@jalvivio.local");
        screen.findViewById(R.id.forgot_password).performClick();
        Intent reset = next(screen);
        assertEquals(ResetPassword.class.getName(), reset.getComponent().getClassName());
        assertEquals("who@jalvivio.local", reset.getStringExtra("username"));
        screen.findViewById(R.id.homebtn).performClick();
        assertEquals(pkg + ".HomeActivity", next(screen).getAction());
        screen.findViewById(R.id.locationbtn).performClick();
        assertEquals(LocationsList.class.getName(), next(screen).getComponent().getClassName());
        screen.findViewById(R.id.embeddedbrowserbtn).performClick();
        assertEquals(EmbeddedBrowser.class.getName(), next(screen).getComponent().getClassName());

        // With Olo on, the Olo SSO button opens OloSSO. With third-party SSO also on, its button
        // opens OloSSO with position 0.
        Flagged.flags.put(R.bool.is_olo_configuration_enabled, true);
        SocialLogin olo = open(Flagged.class);
        olo.findViewById(R.id.olossobtn).performClick();
        assertEquals(OloSSO.class.getName(), next(olo).getComponent().getClassName());
        Flagged.flags.put(R.bool.is_third_party_sso_enabled, true);
        SocialLogin partner = open(Flagged.class);
        partner.findViewById(R.id.btnThirdPartySso).performClick();
        Intent sso = next(partner);
        assertEquals(OloSSO.class.getName(), sso.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check.
        assertEquals(0, sso.getIntExtra("MultiThiredParySsoApiPositionArg", -1));
    }

    /**
     * The base setUp granted both permissions, so they are denied here first. The screen then asks
     * for both under MULTIPLE_PERMISSIONS, and once they are granted a new screen asks for nothing
     * and sets locationalreadygranted.
     */
    @Test
    public void locationPermissionIsAskedOnlyWhenNotGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        SocialLogin screen = open(SocialLogin.class);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(SocialLogin.MULTIPLE_PERMISSIONS, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        SocialLogin granted = open(SocialLogin.class);
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertTrue(AppUtil.getBoolToPrefs(granted, "locationalreadygranted"));
    }

    /**
     * A touch two pixels inside the username field keeps the keyboard. One 40 pixels below the
     * field's bottom edge, at top plus height plus 40, hides it.
     */
    @Test
    public void keyboardHidesOnATapOutsideTheField() {
        SocialLogin screen = open(SocialLogin.class);
        InputMethodManager keyboard = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        screen.userName.requestFocus();
        // Focus is also set on the shadow, so that getCurrentFocus returns the field while the
        // touches are dispatched.
        shadowOf(screen).setCurrentFocus(screen.userName);
        keyboard.showSoftInput(screen.userName, 0);
        int[] at = new int[2];
        screen.userName.getLocationOnScreen(at);
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 2, at[1] + 2, 0));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 2,
                at[1] + screen.userName.getHeight() + 40, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    /**
     * The shared API is cleared after saving, so assertSame shows the screen rebuilt from the
     * bundle brings the same API back. The task type and POST_PHOTO must come back as well.
     */
    @Test
    public void signInTaskApiAndPendingActionSurviveRecreation() {
        SocialLogin screen = open(SocialLogin.class);
        screen.currentTask = screen.new SignInTask(new GuestAuthenticationFields());
        screen.pendingAction = SocialLogin.PendingAction.POST_PHOTO;
        JalvivioAPI api = AppUtil.sPxAPI;
        Bundle state = new Bundle();
        screen.onSaveInstanceState(state);
        AppUtil.sPxAPI = null;
        SocialLogin restored = open(SocialLogin.class, state);
        assertSame(api, AppUtil.sPxAPI);
        assertTrue(restored.currentTask instanceof SocialLogin.SignInTask);
        assertEquals(SocialLogin.PendingAction.POST_PHOTO, restored.pendingAction);
    }

    /**
     * A wrong password, empty fields, a suspended account and no network each give their own
     * toast. Empty fields also switch the add-card section title to its post text.
     */
    @Test
    public void signInFailuresShowTheirMessages() {
        LoyaltyRoutes.Account account = server.addAccount("err.social@jalvivio.local", "right");
        SocialLogin screen = open(SocialLogin.class);
        signIn(screen, "err.social@jalvivio.local", "wrong");
        assertEquals(screen.getString(R.string.invalid_user_input), ShadowToast.getTextOfLatestToast());
        signIn(screen, "", "");
        assertEquals(screen.getString(R.string.more_auth_fields_required), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.add_card_section_title_post),
                ((TextView) screen.findViewById(R.id.add_card_section_title)).getText().toString());
        account.status = "SUSPENDED";
        signIn(screen, "err.social@jalvivio.local", "right");
        assertEquals("Your account has been suspended", ShadowToast.getTextOfLatestToast());
        assertNull(next(screen));
        // Set back to ACTIVE so that the offline attempt fails only for lack of a network, leaving
        // no task and no started screen.
        account.status = "ACTIVE";
        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        signIn(screen, "err.social@jalvivio.local", "right");
        assertEquals(screen.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(screen.currentTask);
        assertNull(next(screen));
    }

    /**
     * With only reverse enroll on, an unlinked Facebook login starts sign-up directly. With the
     * default flags a linking dialog comes first.
     */
    @Test
    public void unlinkedFacebookAccountOpensSignUpWhenOnlyReverseEnrollIsOn() {
        Flagged.flags.put(R.bool.is_reverse_enroll_enabled, true);
        Flagged.flags.put(R.bool.is_plastic_card_enabled, false);
        SocialLogin screen = open(Flagged.class);
        screen.facebookLoginButton.performClick();
        idle();
        assertEquals(SignUpActivityDesign1.class.getName(), next(screen).getComponent().getClassName());
    }
}
