/*
 * Robolectric tests that drive the home screen against an in-process StubServer whose loyalty
 * routes hold the accounts, stores and surveys the app's API reads. Before each test a fresh
 * account is created and signed in, and background tasks are made to run inline. Each test then
 * starts the screen through its intent action, idles the main looper, and checks views,
 * preferences and the screens it started. The started helper drains the application's queue of
 * started intents, so every call consumes what it passes over. Server settings that a test changes
 * are put back after it.
 */
package com.jalvivio.client.android.app.orderahead.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ClipDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.SurveyDetails;
import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.activity.DrawerActivity;
import com.jalvivio.client.android.app.activity.QrCheckinDesign1;
import com.jalvivio.client.android.app.activity.RechargeActivityDesign1;
import com.jalvivio.client.android.app.activity.SurveyHomeDesign1;
import com.jalvivio.client.android.app.orderahead.adapter.HomeContentGridAdapter;
import com.jalvivio.client.android.app.orderahead.helper.PreferencesManager;
import com.jalvivio.client.android.app.orderahead.helper.Utils;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;
import com.jalvivio.stubserver.LoyaltyRoutes;
import com.jalvivio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;

/** The home screen, signed in through the API against the server stand-in: one test a job, then its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class HomeActivityTest {

    /**
     * Robolectric's application for the running test; the API client, preferences and the
     * started-intent queue all go through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance calls StubServer.start() and keeps only its loyalty routes; the accounts,
     * stores and surveys added here are what the signed-in API client is expected to see.
     */
    final LoyaltyRoutes server = StubServer.start().loyalty;
    /**
     * The account made in signIn; tests edit its fields (balances, emailVerified) before or during
     * a start so the screen reads the new values.
     */
    LoyaltyRoutes.Account guest;

    @Before
    public void signIn() throws Exception {
        // Runs AsyncTask work on the calling thread, so loads that a click or start kicks off have
        // finished once the looper is idled; without it the assertions would race executor
        // threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The nanoTime suffix gives each test its own username, so accounts added by earlier tests
        // on the same server do not collide with this one.
        guest = server.addAccount("home" + System.nanoTime() + "@test.local", "secret");
        // Set before sign-in so the greeting and the saved first name come out as "Hana".
        guest.firstName = "Hana";
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        fields.setUsername(guest.username);
        fields.setPassword("secret");
        // A fresh client replaces the static one each time, undoing the overriding subclasses that
        // some tests install.
        AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(app);
        AppUtil.sPxAPI.signIn(app, "1", fields);
        // The order-ahead token is tied to the guest's card number; the logout test relies on it
        // through Utils.isAuthTokenAvailable.
        AppUtil.updateOloAccessToken(app, "olo-" + guest.cardNumber);
    }

    @After
    public void resetServer() {
        // Back to the defaults the other tests assume: no clock offset, 15-minute check-in codes,
        // and refusals that report the live code's expiry.
        server.clockOffsetMillis = 0;
        server.checkInMinutes = 15;
        server.refusalTellsExpiry = true;
    }

    void idle() {
        // Runs only what is already due on the main looper; nothing here moves the clock, so
        // countdowns need idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Started as the other screens start it: by its action; a fresh start drops the tiles of an earlier one. */
    HomeActivity start() {
        // Only the activity is kept; tests that must pause, resume or destroy the same instance
        // use launch for its controller.
        return launch().get();
    }

    ActivityController<HomeActivity> launch() {
        // The action is the package name plus ".HomeActivity", as other screens use it; if no
        // manifest entry declares it, resolveActivity returns null and the next line throws.
        Intent intent = new Intent(app.getPackageName() + ".HomeActivity").putExtra("IsNeedToClearAdapterObject", true);
        ResolveInfo home = app.getPackageManager().resolveActivity(intent, 0);
        // The class found in the manifest makes the intent explicit, which buildActivity needs to
        // create the right component.
        intent.setClassName(app, home.activityInfo.name);
        // setup walks the activity through create, start, resume and first layout; the idle after
        // it drains work the screen posted during those calls.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle();
        return controller;
    }

    View tile(HomeActivity activity, int position) {
        // findViewByPosition gives null for a tile that is not laid out; the tall screen set in
        // @Config leaves room for the positions these tests click.
        return activity.contentRecyclerView.getLayoutManager().findViewByPosition(position);
    }

    String text(View view, int id) {
        // Throws if the id is missing or its view is not a TextView, which fails the test at that
        // point.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first screen of that class started since the last call, or null; the others started are passed over. */
    Intent started(Class<?> screen) {
        // getNextStartedActivity removes each intent it returns, so intents for other screens are
        // gone for later calls as well.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Implicit intents, such as a web or dial link, have no component and are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void homeGreetsTheUserAndShowsTheTiles() {
        HomeActivity activity = start();
        assertEquals("WELCOME, Hana", ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Hana", AppUtil.getStringToPrefs(app, "userFirstName"));
        RecyclerView tiles = activity.contentRecyclerView;
        // Six tiles; the tests use position 0 as check-in, 1 as locations, 2 as order-ahead, and 5
        // as the menu link.
        assertEquals(6, tiles.getAdapter().getItemCount());
        assertFalse(activity.loadingDialog.isShowing());
        tile(activity, 1).performClick();
        assertEquals(app.getPackageName() + ".activity.LocationsList",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tile(activity, 5).performClick();
        assertEquals("https://www.jalvivio.example/menu", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pointsOfTheWalletFillTheRewardProgress() {
        // Only the wallet amounts are set; the assertions pin the texts and progress level the
        // screen derives from them.
        guest.balances.put(1, new BigDecimal("90"));
        guest.balances.put(2, new BigDecimal("500"));
        HomeActivity activity = start();
        assertEquals("Almost there - ", activity.checkInTextView.getText().toString());
        assertEquals("10 points to go", activity.earnRewardTextView.getText().toString());
        // ClipDrawable levels run from 0 to 10000, so 1000 reveals a tenth of the bar.
        assertEquals(1000, ((ClipDrawable) activity.progressRewardImageView.getDrawable()).getLevel());
        assertEquals("50", activity.fiftyPercentTextView.getText().toString());
    }

    @Test
    public void checkInTileGetsACodeWithItsCountdownOnTheTileAndTheCodeScreen() {
        HomeActivity activity = start();
        tile(activity, 0).performClick();
        idle();
        Intent codeScreen = started(QrCheckinDesign1.class);
        // Asking the API again for the code at "corp" must give the same code that the tile put in
        // the intent.
        String code = AppUtil.sPxAPI.getShortCardNumberForLocation(app, "corp");
        assertEquals(code, codeScreen.getStringExtra("checkincode"));
        // With 15-minute codes the interval starts near 900000 ms; the 840000 ms bound leaves room
        // for time spent in the test.
        assertTrue(codeScreen.getLongExtra("auto_interval", 0) > 14 * 60_000);
        // Two seconds of looper time let the tile's countdown tick at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isCheckInTimerRunning());

        // The code screen is built from the very intent the tile sent, as the system would start
        // it.
        QrCheckinDesign1 screen = Robolectric.buildActivity(QrCheckinDesign1.class, codeScreen).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(code, text(screen.getWindow().getDecorView(), R.id.qrCheckinCodeTextView));
        // Once seconds have passed, the 15-minute code shows as 14 whole minutes left.
        assertEquals("Valid for 14 min", text(screen.getWindow().getDecorView(), R.id.qrCheckinValidityTextView));
        // The static timer map is keyed by the code, and its entry points at the newest code
        // screen.
        assertTrue(QrCheckinDesign1.timersByStoreCode.get(code).getCountDownTimer().isCheckInRunning());
        assertEquals(screen, QrCheckinDesign1.timersByStoreCode.get(code).getActivity());
    }

    @Test
    public void checkInTileActsOnTheSecondHomeOpenedFromTheDrawer() {
        HomeActivity first = start();
        // Drawer navigation to home starts a second home screen; its intent gets an explicit class
        // so Robolectric can build it.
        first.navigationCommons(DrawerActivity.HOME_POSITION, DrawerActivity.HOME_ACTION_SCREEN);
        Intent drawerHome = shadowOf(first).getNextStartedActivity().setClassName(app, HomeActivity.class.getName());
        HomeActivity second = Robolectric.buildActivity(HomeActivity.class, drawerHome).setup().get();
        idle();
        tile(second, 0).performClick();
        idle();
        assertEquals(AppUtil.sPxAPI.getShortCardNumberForLocation(app, "corp"),
                started(QrCheckinDesign1.class).getStringExtra("checkincode"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(second.isCheckInTimerRunning());
        // Only the home screen whose tile was tapped runs the countdown, not the one underneath.
        assertFalse(first.isCheckInTimerRunning());
    }

    @Test
    public void nearbyStoresFromTheLastLocationWithLocationPermissionOnlyAskedForWithout() {
        String store = "H" + System.nanoTime();
        // Store at latitude 10.0; the location saved next is 0.004 degrees north of it, about 445
        // metres.
        server.addStore(store, "Home test", 10.0, 20.0, 150, "JALV");
        AppUtil.updateMyLocation(app, 10.004, 20.0);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        HomeActivity activity = start();
        // Without the location grant, the screen asks for coarse and fine location together and
        // saves no store.
        assertArrayEquals(location, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(AppUtil.getStringToPrefs(app, "store"));

        shadowOf(app).grantPermissions(location);
        // After the grant, a new start looks up nearby stores from the saved location and keeps
        // the store's code.
        start();
        assertEquals(store, AppUtil.getStringToPrefs(app, "store"));
    }

    @Test
    public void anOpenSurveyOfferOpensTheSurvey() {
        String survey = "HS" + System.nanoTime();
        // Its window opened a minute ago, so the offer falls inside it.
        server.addSurvey(survey, "Home survey", "", System.currentTimeMillis() - 60_000);
        server.offerSurvey(guest, survey);
        start();
        Intent intent = started(SurveyHomeDesign1.class);
        // The survey screen opens on its dashboard and carries the offer message whose context
        // code is the survey.
        assertEquals("surveyDashboard", intent.getStringExtra("screen"));
        assertEquals(survey, ((Message) intent.getSerializableExtra("surveyMessage")).getContextCode());
    }

    @Test
    public void fingerprintOfferEnrolmentAndWhereItCannot() {
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware, one enrolled fingerprint, a secure lock screen and the permission together
        // make the screen show its enrolment offer.
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        HomeActivity activity = start();
        assertTrue(AppUtil.bottomSheetDialog.isShowing());
        AppUtil.bottomSheetDialog.findViewById(R.id.fingerprintEnableButton).performClick();
        idle();
        assertTrue(AppUtil.getBoolToPrefs(app, "isEnableFingerPrint"));
        // here there is no Android key store: no key, so the prompt says it cannot be set up
        Dialog prompt = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("myFragment")).getDialog();
        assertEquals(app.getString(R.string.fingerprint_new_enrolled), text(prompt.getWindow().getDecorView(), R.id.fingerprintStatusTextView));
        prompt.findViewById(R.id.fingerprintCancelButton).performClick();
        // Cancelling clears the "isEnableFingerPrint" request, while the separate
        // "isFingerPrintEnable" key stays true.
        assertFalse(AppUtil.getBoolToPrefs(app, "isEnableFingerPrint"));
        assertTrue(AppUtil.getBoolToPrefs(app, "isFingerPrintEnable"));

        // this device's fingerprint sign-in belongs to another card: the offer moves it to this account
        new PxDatabase(app).saveFingerPrint("device", "another card", "refresh");
        start();
        AppUtil.bottomSheetDialog.findViewById(R.id.fingerprintEnableButton).performClick();
        // After enabling, the fingerprint record saved on the device carries this guest's card
        // number.
        assertEquals(guest.cardNumber, new PxDatabase(app).getFingerPrint().getCardNum());

        // enabling asked for, but no fingerprint enrolled: the way to the settings
        fingerprints.setHasEnrolledFingerprints(false);
        AppUtil.saveBoolToPrefs(app, "isEnableFingerPrint", true);
        start();
        // The dialog's "no" button leads to the security settings, where a fingerprint can be
        // enrolled.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_no_btn).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void orderAheadTokenVerificationEmailBackTwiceAndLogout() {
        HomeActivity activity = start();
        // True because of the token set in signIn.
        assertTrue(Utils.isAuthTokenAvailable(app));

        // With the email not yet verified, the order-ahead tile asks first; "yes" has the server
        // send a verification mail and a toast confirm it.
        tile(activity, 2).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes_btn).performClick();
        idle();
        assertTrue(server.sentEmails.contains(guest.email));
        assertTrue(ShadowToast.showedToast("Verification email sent to " + guest.email));
        // Once verified, the same tile opens the recharge screen instead.
        guest.emailVerified = true;
        tile(activity, 2).performClick();
        idle();
        assertNotNull(started(RechargeActivityDesign1.class));

        // The first back press only warns; the second within the window finishes the screen.
        activity.onBackPressed();
        assertTrue(ShadowToast.showedToast("Tap again to exit."));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Logout clears the tile adapter's shared instance and empties the list shown.
        activity.logoutMethod();
        idle();
        assertNull(HomeContentGridAdapter.GetInstance());
        assertEquals(0, activity.contentRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void liveCodeOpensTheCodeScreenOnceAndTheTileEmptiesWhenItRunsOut() {
        // One-minute codes let the expiry be reached by advancing the clock 61 seconds.
        server.checkInMinutes = 1;
        HomeActivity activity = start();
        tile(activity, 0).performClick();
        idle();
        String code = started(QrCheckinDesign1.class).getStringExtra("checkincode");
        // A second tap while the code is live reopens the code screen with the same code and an
        // "Already checked in" message, and starts it only once.
        tile(activity, 0).performClick();
        idle();
        Intent again = started(QrCheckinDesign1.class);
        assertEquals(code, again.getStringExtra("checkincode"));
        assertEquals("Already checked in", again.getStringExtra("errorhome"));
        assertNull(started(QrCheckinDesign1.class));

        // 61 seconds passes the one-minute expiry: the code clears and tile 0 goes back to its
        // plain "Check In" face with its options shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("", activity.getCheckInCode());
        assertEquals("Check In", text(tile(activity, 0), R.id.homeContentTextView));
        assertEquals(View.VISIBLE, tile(activity, 0).findViewById(R.id.homeContentOptionsLayout).getVisibility());
    }

    @Test
    public void automaticCheckInOnResumeAndCheckInErrorsShowTheirMessage() {
        PreferencesManager preferences = new PreferencesManager(app);
        // Both store keys hold the same code, which makes the resumed screen check in by itself
        // and open the code screen.
        preferences.setStringValue(HomeActivity.FIRST_STORE_CODE, "101");
        preferences.setStringValue(HomeActivity.CHECKED_STORE_CODE, "101");
        HomeActivity activity = start();
        assertNotNull(started(QrCheckinDesign1.class));

        // Signed out, a tap shows the API's error as a toast and opens no code screen.
        AppUtil.sPxAPI.signOut(app);
        tile(activity, 0).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Not signed in"));
        assertNull(started(QrCheckinDesign1.class));
    }

    @Test
    public void surveyIsOfferedInsideItsWindowOnly() {
        long now = System.currentTimeMillis();
        String future = "HF" + now, late = "HL" + now, open = "HO" + now;
        // One survey opens an hour from now; the other two opened an hour ago.
        server.addSurvey(future, "Later", "", now + 3_600_000);
        server.addSurvey(late, "Late", "", now - 3_600_000);
        server.addSurvey(open, "Open", "", now - 3_600_000);
        server.offerSurvey(guest, future);
        start();
        assertNull(started(SurveyHomeDesign1.class));
        // With the server clock 31 minutes back, the late offer is stamped 31 minutes ago and is
        // not shown.
        server.clockOffsetMillis = -31 * 60_000;
        server.offerSurvey(guest, late);
        server.clockOffsetMillis = 0;
        start();
        assertNull(started(SurveyHomeDesign1.class));
        // Only the offer made now within an open window reaches the survey screen.
        server.offerSurvey(guest, open);
        start();
        Message newest = (Message) started(SurveyHomeDesign1.class).getSerializableExtra("surveyMessage");
        assertEquals(open, newest.getContextCode());

        // Saving the offer's code as the one already handled stops the next start from showing it
        // again.
        AppUtil.saveStringToPrefs(app, "surveyMessageCode", String.valueOf(newest.getCode()));
        start();
        assertNull(started(SurveyHomeDesign1.class));
    }

    @Test
    public void aLiveCodeWhoseExpiryTheServerLeavesOutStillOpensTheCodeScreen() {
        HomeActivity activity = start();
        tile(activity, 0).performClick();
        idle();
        String code = started(QrCheckinDesign1.class).getStringExtra("checkincode");
        // The refusal for a live code now omits its expiry; the tap must still reopen the screen
        // with the same code.
        server.refusalTellsExpiry = false;
        tile(activity, 0).performClick();
        idle();
        assertEquals(code, started(QrCheckinDesign1.class).getStringExtra("checkincode"));
    }

    @Test
    public void aFailedNameLoadAfterOneThatWorkedKeepsTheGreeting() {
        // The controller is kept so the same instance can be paused and resumed.
        ActivityController<HomeActivity> home = launch();
        // A client whose name lookup always throws, standing in for a reply with no fields.
        AppUtil.sPxAPI = new JalvivioAPI(app.getString(R.string.server_selection_default)) {
            @Override
            public UserInformation getUserInformation(Context context, String username) {
                throw new NullPointerException("no fields in the reply");
            }
        };
        // Resuming reloads the name; the failure must leave the greeting set by the first load.
        home.pause().resume();
        idle();
        assertEquals("WELCOME, Hana", ((TextView) home.get().getActionBar().getCustomView().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void oneLocationListenerWaitsForAFixAndGoesWithTheScreen() {
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<HomeActivity> home = launch();
        // Exactly one listener of the screen's own while it is resumed; destroying the screen must
        // remove it.
        assertEquals(1, homeListeners(locations));
        home.pause().stop().destroy();
        assertEquals(0, homeListeners(locations));
    }

    /** The screen's own listeners for GPS fixes; the geofencing has one of its own. */
    long homeListeners(LocationManager locations) {
        // Anonymous and inner classes of HomeActivity have names beginning with its class name, so
        // listeners registered elsewhere, such as by geofencing, are not counted.
        return shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).stream()
                .filter(listener -> listener.getClass().getName().startsWith(HomeActivity.class.getName())).count();
    }

    @Test
    public void aSurveyWhoseDetailsCannotBeFetchedOpensNothing() {
        String survey = "HN" + System.nanoTime();
        server.addSurvey(survey, "Unreachable", "", System.currentTimeMillis() - 60_000);
        server.offerSurvey(guest, survey);
        // A client whose survey details call fails with an I/O error, so the survey found cannot
        // be opened.
        AppUtil.sPxAPI = new JalvivioAPI(app.getString(R.string.server_selection_default)) {
            @Override
            public SurveyDetails getSurveyDetails(Context context, String surveyCode) throws IOException {
                throw new IOException("Network is unreachable");
            }
        };
        start();
        assertNull(started(SurveyHomeDesign1.class));
    }

    @Test
    public void aStoreCodeWithoutAPrintedCardNumberStartsNoCheckIn() throws Exception {
        HomeActivity activity = start();
        // A null printed card number must stop the location-driven check-in even when a store is
        // found.
        HomeActivity.printedCardNumber = null; // as initHomeContent leaves it when the token lookup fails
        String code = "HP" + System.nanoTime();
        server.addStore(code, "Printed", 11.0, 21.0, 150, "JALV");
        Store store = AppUtil.sPxAPI.nearbyLocations(app, 11.0, 21.0, 10, null, null).get(0);
        // The code is saved as the guest's code for a location, as a check-in made earlier would
        // leave it.
        AppUtil.saveStringToPrefs(app, "loc_short_card_number", AppUtil.sPxAPI.checkIn(app, store).getShortCardNumber());
        AppUtil.updateMyLocation(app, 11.0, 21.0);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).grantPermissions(location);
        // The screen's permission callback is called directly with both permissions granted, as
        // the system would after the request.
        activity.onRequestPermissionsResult(HomeActivity.MULTIPLE_PERMISSIONS, location, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        // The store near the saved location is still looked up and kept, while no code screen is
        // started.
        assertEquals(code, AppUtil.getStringToPrefs(app, "store"));
        assertNull(started(QrCheckinDesign1.class));
    }
}
