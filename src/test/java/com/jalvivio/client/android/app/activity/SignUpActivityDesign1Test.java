/*
 * Tests SignUpActivityDesign1 against the stub server's loyalty routes and the shadow
 * LocationManager. setUp makes AsyncTasks run inline, clears the shared API and adds four stores.
 * open sets an optional last known GPS fix before the screen is built and sets thirdPartySignUp
 * after it. signUp fills the form and clicks sign up. Tests then read the toasts, the started
 * intents, the server's records, the store list built from the fix, and the third-party page flow.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.common.MultiThirdPartApiDataHandler;
import com.jalvivio.client.android.app.common.MultiThirdPartApiStatus;
import com.jalvivio.client.android.app.util.AppUtil;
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
import java.util.ArrayList;
import java.util.List;

/** The sign-up screen against the server and location stand-ins: one test a job, then the no-fix branch. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityDesign1Test {

    /**
     * Field initializers run for each test, since JUnit builds a new instance for every test
     * method.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started when the instance is built, so setUp can add stores before any screen opens.
     */
    final LoyaltyRoutes server = StubServer.start().loyalty;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Cleared so that a sign-in left by an earlier test cannot make isSignedIn or
        // getCardNumber pass here.
        AppUtil.sPxAPI = null;
        // Two stores in Denver, one in Colorado Springs and one in Sydney. A fix near Denver can
        // then be told apart from a list of every store.
        server.addStore("D1", "Denver Union", 39.7527, -105.0002, 150, "JALV");
        server.addStore("D2", "Denver Park", 39.7400, -104.9800, 150, "JALV");
        server.addStore("D3", "Colorado Springs", 38.8339, -104.8214, 150, "JALV");
        server.addStore("S1", "Sydney", -33.8688, 151.2093, 150, "JALV");
    }

    /**
     * With a null fix nothing is set, which the no-fix test relies on.
     */
    SignUpActivityDesign1 open(Location fix, boolean thirdParty) {
        if (fix != null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
        SignUpActivityDesign1 activity = Robolectric.buildActivity(SignUpActivityDesign1.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Set after setup and the idle, so work run while the screen was built saw the field's
        // initial value.
        activity.thirdPartySignUp = thirdParty;
        return activity;
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Fixes the first name and password, fills in the given last name and email, clicks sign up
     * and drains the looper. It returns the email so a test can try it again.
     */
    static String signUp(SignUpActivityDesign1 activity, String lastName, String email) {
        activity.firstNameField.setText("Ann");
        activity.lastNameField.setText(lastName);
        activity.emailField.setText(email);
        activity.passwordField.setText("secret");
        activity.findViewById(R.id.btn_signup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return email;
    }

    static List<String> storeNames(SignUpActivityDesign1 activity) {
        List<String> names = new ArrayList<>();
        // Names are read in adapter order, so comparisons check the order as well as the content.
        for (int i = 0; i < activity.storeNames.getCount(); i++) {
            names.add(activity.storeNames.getItem(i));
        }
        return names;
    }

    /**
     * A unique email per run keeps it from clashing with accounts made earlier. An empty last name
     * is refused with a toast, and nothing starts.
     */
    @Test
    public void signUpCreatesTheAccountSignsInAndOpensHome() throws Exception {
        SignUpActivityDesign1 activity = open(null, false);
        String email = signUp(activity, "", "ann" + System.nanoTime() + "@test.local");
        assertTrue(ShadowToast.showedToast("Last name is required"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        signUp(activity, "Lee", email);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(context.getPackageName() + ".HomeActivity", home.getAction());
        assertTrue(activity.isFinishing());
        assertTrue(AppUtil.sPxAPI.isSignedIn());
        // The last name is read back from the server and the first name from preferences, so both
        // got the form.
        assertEquals("Lee", AppUtil.sPxAPI.getUserInformation(context, email).getFields().getLastName());
        assertEquals("Ann", AppUtil.getStringToPrefs(context, "userFirstName"));

        // The same email again is refused by the server.
        SignUpActivityDesign1 again = open(null, false);
        // The upper-cased address still meets the existing account, so the refusal holds
        // regardless of case.
        signUp(again, "Lee", email.toUpperCase());
        assertTrue(ShadowToast.showedToast("An account with this email already exists"));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * The fix at 39.75, -104.99 lies by the two Denver stores, and only they are listed. Colorado
     * Springs and Sydney are left out.
     */
    @Test
    public void storesComeFromTheLastLocationAndTheChoiceGoesWithTheSignUp() {
        SignUpActivityDesign1 activity = open(fix(39.75, -104.99), false);
        List<String> names = storeNames(activity);
        assertEquals("[Denver Union, Denver Park]", names.toString());

        activity.favoriteStoreField.performClick();
        assertSame(activity.optionsDialog, ShadowDialog.getLatestDialog());
        assertTrue(activity.optionsDialog.isShowing());
        ((AlertDialog) activity.optionsDialog).getListView().performItemClick(null, 1, 1);
        assertEquals("Denver Park", activity.favoriteStoreField.getText().toString());

        signUp(activity, "Lee", "park" + System.nanoTime() + "@test.local");
        // The server keeps the chosen store's id under the new card number, so the choice went
        // with the sign-up.
        assertEquals("D2", server.favoriteStores.get(AppUtil.sPxAPI.getCardNumber()));
    }

    /**
     * A null fix and a fix at 0, 0 both give the wider list. containsAll allows further stores,
     * and "Downtown" and "Springfield" are not among the stores setUp added.
     */
    @Test
    public void withoutAFixOrAtZeroZeroTheFallbackListsAllTheGroupsStores() {
        for (Location fix : new Location[] {null, fix(0, 0)}) {
            List<String> names = storeNames(open(fix, false));
            assertTrue(names.toString(), names.containsAll(List.of("Downtown", "Springfield", "Colorado Springs", "Sydney")));
        }
    }

    /**
     * In third-party mode the sign-up loads a grant page in the stateManager WebView, shows the
     * dialog and starts nothing yet.
     */
    @Test
    public void thirdPartySignUpLoadsThePageOnceSavesItsStateAndFinishes() {
        SignUpActivityDesign1 activity = open(null, true);
        signUp(activity, "Lee", "partner" + System.nanoTime() + "@test.local");
        WebView page = activity.stateManager;
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.matches("http://localhost:8765/loyalty/partner/page\\?grant=\\w+"));
        assertTrue(activity.thirdPartyDialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The finish callback runs twice, and the test still expects only one home in the end.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        shadowOf(page).getWebViewClient().onPageFinished(page, url); // a redirect finishes a page again
        // Advances 2.5 seconds of looper time so the work delayed after the page finish can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(activity.thirdPartyDialog.isShowing());
        // The handler finds the client by the loaded URL, and its status must now be SUCCESS.
        assertEquals(MultiThirdPartApiStatus.SUCCESS,
                MultiThirdPartApiDataHandler.GetInstance().findMultiThirdPartyKeyByWebUrl(url).getStatus());
        assertEquals(context.getPackageName() + ".HomeActivity", shadowOf(activity).getNextStartedActivity().getAction());
        // No second intent follows the first home.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
