/*
 * Tests SignInSignUpActivityDesign1 on the shared base: the page carousel and its title, Facebook
 * login through LoginManager with a linked account, a failing profile callback, the dialogs for a
 * cancel or a refusal with a pending action, and password sign-in. Screens open through the base's
 * open, or through a controller the test adds to opened itself. Sign-ins are checked through the
 * shared API's card number and opensOneHomeWithItsToken.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.stubserver.LoyaltyRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignInSignUpActivityDesign1Test extends SignInScreenTest {

    /**
     * Traced: the pager starts at item 3000 with the first page's title. Item 3002 selects
     * indicator page 2 and its title, and item 3003 leaves the title empty.
     */
    @Test
    public void carouselShowsTheTitleOfTheIndicatorsPage() {
        SignInSignUpActivityDesign1 screen = open(SignInSignUpActivityDesign1.class);
        assertEquals(3000, screen.viewPager.getCurrentItem());
        assertEquals("Earn points with every visit", screen.pageTitleText.getText().toString());
        screen.viewPager.setCurrentItem(3002, false);
        assertEquals(2, screen.pageIndicator.mCurrentPage);
        assertEquals("Rewards made for you", screen.pageTitleText.getText().toString());
        screen.viewPager.setCurrentItem(3003, false);
        assertEquals("", screen.pageTitleText.getText().toString());
    }

    @Test
    public void carouselMovesOnEachIntervalWhileShown() {
        // Kept as a controller so the test can pause the screen later, and added to opened so that
        // closeScreens still destroys it.
        ActivityController<SignInSignUpActivityDesign1> controller = Robolectric.buildActivity(SignInSignUpActivityDesign1.class).setup();
        opened.add(controller);
        SignInSignUpActivityDesign1 screen = controller.get();
        // Read from the integer resource, so the loop length follows whatever value the build
        // gives it.
        Duration interval = Duration.ofMillis(screen.getResources().getInteger(R.integer.sign_in_carousel_interval_millis));
        // Each step advances 16 ms and calls computeScroll so the pager's scroll can finish. For
        // an interval of 1000 ms, 2000 / 16 = 125, so steps 0 to 125 run and cover about 2016 ms.
        for (long frame = 0; frame <= interval.multipliedBy(2).toMillis() / 16; frame++) { // the frames that scroll the pager
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.viewPager.computeScroll();
        }
        // Two intervals moved the carousel two pages, so indicator page 2 is selected and shows
        // its title.
        assertEquals(2, screen.pageIndicator.mCurrentPage);
        assertTrue(screen.pageIndicator.getChildAt(2).isSelected());
        assertEquals("Rewards made for you", screen.pageTitleText.getText().toString());
        // While the screen is paused, another two intervals pass and the item stays at 3002.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(interval.multipliedBy(2));
        assertEquals(3002, screen.viewPager.getCurrentItem());
    }

    /**
     * After the click the screen records the Facebook login, keeps the access token and the fixed
     * id in preferences, signs the shared API in to the linked account's card and starts one home.
     * Afterwards the button is enabled again.
     */
    @Test
    public void facebookLoginSignsInWithTheLinkedAccountAndOpensHome() {
        LoyaltyRoutes.Account account = server.addAccount("fb.design1@jalvivio.local", "secret3");
        server.linkExternalAccount("facebook", FB_ID, account);
        SignInSignUpActivityDesign1 screen = open(SignInSignUpActivityDesign1.class);
        screen.facebookLoginButton.performClick();
        idle();
        assertTrue(screen.facebookLogin);
        assertEquals(screen.userAccessToken, AppUtil.getStringToPrefs(screen, "user_AccessToken"));
        assertEquals(FB_ID, AppUtil.getStringToPrefs(screen, "user_ID"));
        assertEquals(account.cardNumber, AppUtil.sPxAPI.getCardNumber());
        opensOneHomeWithItsToken(screen);
        assertTrue(screen.facebookLoginButton.isEnabled());
    }

    @Test
    public void failedProfileRequestIsToldAndSignsNothingIn() {
        SignInSignUpActivityDesign1 screen = open(SignInSignUpActivityDesign1.class);
        // Calls the profile request callback directly with nulls. The screen must show the
        // unknown-error toast and keep currentTask null.
        new SignInSignUpActivityDesign1.FacebookLoginCallback.ProfileRequestCallback(new SignInSignUpActivityDesign1.FacebookLoginCallback(screen)).onCompleted(null, null);
        assertEquals(screen.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertNull(screen.currentTask);
    }

    /**
     * Three clicks: a user cancel with a pending action shows the cancelled dialog, and its OK
     * clears the action. A plain FacebookException shows no new dialog and keeps the action. An
     * authorization exception shows a dialog and clears the action. The button is enabled again
     * after each.
     */
    @Test
    public void cancelOrRefusalWithAPendingActionShowsTheCancelledDialog() {
        SignInSignUpActivityDesign1 screen = open(SignInSignUpActivityDesign1.class);
        LoginManager.setStandInUserCancels(true);
        screen.pendingAction = SocialLogin.PendingAction.POST_PHOTO;
        screen.facebookLoginButton.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.cancelled), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(SocialLogin.PendingAction.NONE, screen.pendingAction);
        assertTrue(screen.facebookLoginButton.isEnabled());

        LoginManager.setStandInUserCancels(false);
        LoginManager.setStandInFailure(new FacebookException("network down"));
        screen.pendingAction = SocialLogin.PendingAction.POST_PHOTO;
        screen.facebookLoginButton.performClick();
        idle();
        // assertSame against the earlier dialog shows that no new dialog appeared for the plain
        // failure.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(SocialLogin.PendingAction.POST_PHOTO, screen.pendingAction);
        assertTrue(screen.facebookLoginButton.isEnabled());

        // pendingAction is still POST_PHOTO from the previous run, so the refusal also meets a
        // pending action.
        LoginManager.setStandInFailure(new FacebookAuthorizationException("permission refused"));
        screen.facebookLoginButton.performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(SocialLogin.PendingAction.NONE, screen.pendingAction);
        assertTrue(screen.facebookLoginButton.isEnabled());
    }

    /**
     * The password path signs in and starts one home on this screen as well.
     */
    @Test
    public void passwordSignInWorksHereToo() {
        LoyaltyRoutes.Account account = server.addAccount("pw.design1@jalvivio.local", "secret4");
        SignInSignUpActivityDesign1 screen = open(SignInSignUpActivityDesign1.class);
        signIn(screen, "pw.design1@jalvivio.local", "secret4");
        assertEquals(account.cardNumber, AppUtil.sPxAPI.getCardNumber());
        opensOneHomeWithItsToken(screen);
    }
}
