/*
 * Robolectric tests of the success screen and the design-1 survey screens.
 * ReferFriendSuccessScreen picks its texts and its next step from the "screen" extra. After a
 * survey a tap opens messages on top; after the dashboard survey it goes home on its own after
 * three seconds; after refer or recharge it only closes. The design-1 prompt and error screens
 * share the drawer's home button. The survey list is checked against surveys that surveyList
 * creates on the stub server for a freshly signed-in guest.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.SurveyDetails;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.stubserver.LoyaltyRoutes;
import com.jalvivio.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SurveyScreensTest {

    /** Keeps the flags each intent has when it is started (Robolectric records the Intent object itself). */
    public static class Recording extends ReferFriendSuccessScreen {
        /**
         * Read by the survey test to check that FLAG_ACTIVITY_CLEAR_TOP was set at the moment the
         * intent was started.
         */
        int flagsAtStart;

        @Override
        public void startActivity(Intent intent) {
            flagsAtStart = intent.getFlags();
            super.startActivity(intent);
        }
    }

    ReferFriendSuccessScreen success(String screen) {
        // The test below checks the success image at width 155 and bottom margin 20 for these two
        // extras.
        Intent intent = new Intent().putExtra("screen", screen).putExtra("screenwidth", 1000)
                .putExtra("topbottomspace", 10);
        return Robolectric.buildActivity(ReferFriendSuccessScreen.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void surveySuccessShowsItsTextAndATapOpensMessagesOnTop() {
        Recording activity = Robolectric.buildActivity(Recording.class, new Intent().putExtra("screen", "survey")
                .putExtra("screenwidth", 1000).putExtra("topbottomspace", 10)).setup().get();
        assertEquals(activity.getString(R.string.survey_page_title_design1), text(activity, R.id.tvsuccess));
        assertEquals(activity.getString(R.string.successfully_completed), text(activity, R.id.tvthanks));
        LinearLayout.LayoutParams image = (LinearLayout.LayoutParams) activity.findViewById(R.id.imgcorrect).getLayoutParams();
        assertEquals(155, image.width);
        assertEquals(20, image.bottomMargin);

        activity.mainLayout.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyMessageActivityDesign1.class.getName(), next.getComponent().getClassName());
        assertTrue((activity.flagsAtStart & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        // Advancing past three seconds after the tap starts nothing more, showing that the tap
        // stopped the delayed navigation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(activity).getNextStartedActivity()); // the tap cancelled the timer
    }

    @Test
    public void dashboardSuccessGoesHomeAfterThreeSecondsOthersOnlyClose() {
        ReferFriendSuccessScreen activity = success("surveyDashboard");
        // Not finished at 2900 ms; the following 100 ms reaches the 3000 ms delay that opens home
        // with CLEAR_TOP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".HomeActivity", next.getAction());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());

        ReferFriendSuccessScreen recharge = success("recharge");
        assertEquals(recharge.getString(R.string.recharge_success), text(recharge, R.id.tvsuccess));
        ReferFriendSuccessScreen refer = success("refer");
        assertEquals(refer.getString(R.string.refer_friend_success), text(refer, R.id.tvsuccess));
        // For "refer" a tap only finishes the screen; no activity is started.
        refer.mainLayout.performClick();
        assertNull(shadowOf(refer).getNextStartedActivity());
        assertTrue(refer.isFinishing());
    }

    @Test
    public void design1SurveyScreensHomeButtonGoesHome() {
        Intent intent = new Intent().putExtra("surveyDetails", SurveyHomeTest.SURVEY)
                .putExtra("surveyMessage", new Message(7, "SURVEY_CODE", "S1")).putExtra("screen", "surveyDashboard");
        SurveyHomeDesign1 prompt = Robolectric.buildActivity(SurveyHomeDesign1.class, intent).setup().get();
        assertEquals("How was your visit?", text(prompt, R.id.txtSurveyTitle));
        DrawerActivity[] screens = {prompt, Robolectric.buildActivity(SurveyErrorDesign1.class).setup().get()};
        for (DrawerActivity screen : screens) {
            // Set to the messages position before each click so the assertion shows the home
            // button resets it to -1.
            DrawerActivity.currentPosition = DrawerActivity.MESSAGES_POSITION;
            screen.homeButton.performClick();
            assertEquals(screen.getPackageName() + ".HomeActivity", shadowOf(screen).getNextStartedActivity().getAction());
            assertEquals(-1, DrawerActivity.currentPosition);
        }
        // Opening the design-1 prompt is enough to store its message code 7, without any button
        // being pressed.
        assertEquals("7", AppUtil.getStringToPrefs(prompt, "surveyMessageCode"));
    }

    @Test
    public void surveySuccessDesign1Opens() {
        assertFalse(Robolectric.buildActivity(SurveySuccessScreenDesign1.class).setup().get().isFinishing());
    }

    /** Signs in a new guest with the given survey codes offered (titles "Survey <code>") and one other message. */
    TakeSurveyListDesign1 surveyList(String... codes) throws Exception {
        LoyaltyRoutes server = StubServer.start().loyalty;
        // The account name is made unique per call, since every call works against the same stub
        // server.
        LoyaltyRoutes.Account guest = server.addAccount("list" + System.nanoTime() + "@test.local", "secret");
        // One non-survey message, so the list tests show that it is left out of the survey list.
        server.addMessage(guest, "OFFER", "O1");
        for (String code : codes) {
            server.addSurvey(code, "Survey " + code, "", System.currentTimeMillis());
            // Each code is created as a survey and then offered to this guest; titles follow
            // "Survey <code>", which the list assertions rely on.
            server.offerSurvey(guest, code);
        }
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        fields.setUsername(guest.username);
        fields.setPassword("secret");
        // The signed-in API is put in the static field so the list activity uses this guest's
        // session.
        AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(RuntimeEnvironment.getApplication());
        AppUtil.sPxAPI.signIn(RuntimeEnvironment.getApplication(), "1", fields);
        // Set before the activity is built so its loading task runs inline and the list is filled
        // by the time of the idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TakeSurveyListDesign1 activity = Robolectric.buildActivity(TakeSurveyListDesign1.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void surveyListShowsTheGuestsSurveysAndATapOpensOne() throws Exception {
        // Codes are made unique so surveys from earlier runs on the shared server cannot be
        // confused with these.
        String a = "LA" + System.nanoTime(), b = "LB" + System.nanoTime();
        TakeSurveyListDesign1 activity = surveyList(a, b);
        assertEquals(2, activity.surveyList.getCount()); // newest first, as the server gives them
        assertEquals("Survey " + b, activity.surveyList.getItemAtPosition(0));
        assertEquals("Survey " + a, activity.surveyList.getItemAtPosition(1));
        assertEquals(View.GONE, activity.findViewById(R.id.surveyListEmpty).getVisibility());

        // Position 1 holds survey a because the newest, b, comes first.
        activity.surveyList.performItemClick(null, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SurveyHomeDesign1.class.getName(), next.getComponent().getClassName());
        assertEquals("Survey " + a, ((SurveyDetails) next.getSerializableExtra("surveyDetails")).getTitle());
        assertEquals(a, ((Message) next.getSerializableExtra("surveyMessage")).getContextCode());
    }

    @Test
    public void surveyListWithoutSurveysShowsTheEmptyText() throws Exception {
        // With no codes only the OFFER message exists, so the list is empty and the empty text is
        // shown.
        TakeSurveyListDesign1 activity = surveyList();
        assertEquals(0, activity.surveyList.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surveyListEmpty).getVisibility());
        activity.homeButton.performClick();
        assertEquals(activity.getPackageName() + ".HomeActivity", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
