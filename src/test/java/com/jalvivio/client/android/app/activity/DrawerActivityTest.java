/*
 * Drives DrawerActivity through two subclasses built with Robolectric. It covers the toolbar and
 * drawer layout, menu clicks that start screens by action, the signed-in and signed-out menus, and
 * logout with its confirm dialog, curbside failure toasts and the OK error dialog. setUp runs
 * AsyncTask work inline and stores a first name in preferences before any screen opens.
 * DrawerActivity.currentPosition, DrawerActivity.isLogout and AppUtil.sPxAPI are static, so tests
 * that depend on them set them first instead of relying on an earlier test.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.widget.Toolbar;

import com.curbside.sdk.CSUserSession;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.stubserver.LoyaltyRoutes;
import com.jalvivio.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
/** The drawer, through screens the manifest declares: SurveyErrorDesign1 (signed in) and SignUpActivityDesign1 (signed out). */
public class DrawerActivityTest {

    String pkg;

    @Before
    public void setUp() {
        // AsyncTask background work now runs on the calling thread, so a task's work is done when
        // execute returns; the tests still idle the main looper before checking results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The signed-in drawer shows this name; the signed-out one shows an empty name instead.
        AppUtil.saveStringToPrefs(RuntimeEnvironment.getApplication(), "userFirstName", "Ann");
    }

    DrawerActivity open(Class<? extends DrawerActivity> type) {
        // setup() takes the activity through create, start, resume and making it visible, so its
        // views exist when the test reads them.
        return Robolectric.buildActivity(type).setup().get();
    }

    @Test
    public void drawerScreenOpensWithBarTitleContentFrameAndDrawer() {
        DrawerActivity activity = open(SurveyErrorDesign1.class);
        assertSame(activity.actionBarView, activity.getActionBar().getCustomView());
        assertTrue(activity.actionBarView.getParent() instanceof Toolbar);
        assertEquals(activity.getTitle().toString(), activity.titleTextView.getText().toString());
        assertSame(activity.mDrawerLayout, activity.frameLayout.getParent());
        assertFalse(activity.mDrawerLayout.isDrawerVisible(GravityCompat.START));
        activity.btn_drawerIcon.performClick();
        // Nothing draws in the test, so the drawer's slide is advanced by hand: 60 frames of 16 ms
        // give about 960 ms of main-looper time, each followed by computeScroll.
        for (int frame = 0; frame < 60; frame++) { // the frames that slide the drawer in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.mDrawerLayout.computeScroll();
        }
        assertTrue(activity.mDrawerLayout.isDrawerVisible(GravityCompat.START));
    }

    @Test
    public void menuEntryNavigatesAndSetsCurrentPosition() {
        DrawerActivity activity = open(SurveyErrorDesign1.class);
        // Set first because the field is static and another test may have left it at another
        // value.
        DrawerActivity.currentPosition = DrawerActivity.HOME_POSITION;
        // Position 1 starts the messages screen by action name, not by component, and moves
        // currentPosition; position 0 then goes back to home.
        activity.drawerList.performItemClick(null, 1, 1);
        assertEquals(pkg + ".MyMessageActivityDesign1", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(DrawerActivity.MESSAGES_POSITION, DrawerActivity.currentPosition);
        activity.drawerList.performItemClick(null, 0, 0);
        assertEquals(pkg + ".HomeActivity", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(DrawerActivity.HOME_POSITION, DrawerActivity.currentPosition);
    }

    @Test
    public void signedInMenuHasLogoutAndSignedOutMenuOnlyHome() {
        DrawerActivity signedIn = open(SurveyErrorDesign1.class);
        // Signed in, the list has three entries with Logout at index 2.
        assertEquals(3, signedIn.drawerList.getCount());
        assertEquals("Logout", signedIn.drawerList.getItemAtPosition(2));
        assertEquals("Ann", signedIn.drawerUserName.getText().toString());

        DrawerActivity signedOut = open(SignUpActivityDesign1.class);
        assertEquals(1, signedOut.drawerList.getCount());
        assertEquals("Home", signedOut.drawerList.getItemAtPosition(0));
        assertEquals("", signedOut.drawerUserName.getText().toString());
    }

    /** Needs the merged loyalty API (AppUtil.makeJalvivioAPI, JalvivioAPI.signOut/isSignedIn). */
    @Test
    public void logoutConfirmsSignsOutAndStartsTheLauncherAgain() {
        AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(RuntimeEnvironment.getApplication());
        DrawerActivity activity = open(SurveyErrorDesign1.class);
        // Index 2 is Logout, which only opens the confirm dialog; No closes it without starting
        // anything.
        activity.drawerList.performItemClick(null, 2, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm_no_btn).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Reopened directly, since the first dialog was dismissed; after Yes, the idle lets posted
        // main-looper work run before the started intent is read.
        activity.callLogOutDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(pkg + ".activity.Splash_Screen", launcher.getComponent().getClassName());
        // CLEAR_TASK on the launcher intent drops the screens under it, and the activity also
        // finishes itself.
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertTrue(DrawerActivity.isLogout);
        assertFalse(AppUtil.sPxAPI.isSignedIn());
        assertNull(AppUtil.getStringToPrefs(activity, "userFirstName"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void curbsideFailuresShowTheirToasts() {
        AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(RuntimeEnvironment.getApplication());
        // With curbside started from a null argument, both curbside calls in logoutMethod report
        // INVALID_USAGE_TOKEN, and the activity finishes anyway.
        CSUserSession.init(RuntimeEnvironment.getApplication(), null);
        DrawerActivity activity = open(SurveyErrorDesign1.class);
        activity.logoutMethod();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Failure in Cancel Trip to site due to: INVALID_USAGE_TOKEN"));
        assertTrue(ShadowToast.showedToast("Failure in Unregistering Tracking Identifier due to: INVALID_USAGE_TOKEN"));
        assertTrue(activity.isFinishing());
    }

    /** The user's name fails to load (the session has run out): the error shows in the OK dialog. */
    @Test
    public void okDialogClosesOnOkOnly() throws Exception {
        LoyaltyRoutes server = StubServer.start().loyalty;
        // System.nanoTime keeps the address apart from any account already on the server.
        LoyaltyRoutes.Account guest = server.addAccount("ok" + System.nanoTime() + "@test.local", "secret");
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        fields.setUsername(guest.username);
        fields.setPassword("secret");
        AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(RuntimeEnvironment.getApplication());
        AppUtil.sPxAPI.signIn(RuntimeEnvironment.getApplication(), "1", fields);
        DrawerActivity activity = open(SurveyErrorDesign1.class);
        // 2 * 3600_000 ms moves the server clock two hours ahead, so the signed-in session reads
        // as run out. The finally resets it even if execute throws, and the inline executor means
        // the request has already been made by then.
        server.clockOffsetMillis = 2 * 3600_000L;
        try {
            activity.new RetrieveUserInformationName().execute();
        } finally {
            server.clockOffsetMillis = 0;
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Back leaves this dialog showing; only the OK button closes it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
    }
}
