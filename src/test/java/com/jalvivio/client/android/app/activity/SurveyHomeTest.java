/*
 * Robolectric tests of the survey prompt screen. It shows the title and description passed in its
 * intent. "Take survey" forwards both extras to TakeSurvey, while "Not now" and back only record
 * the message code and close. Each of these three actions stores the message code under
 * surveyMessageCode. When opened from the account screen, it first asks once about push
 * notifications, then offers a rating dialog. The rating dialog sends low ratings to a feedback
 * mail and high ones to the store listing. SURVEY is also used by SurveyScreensTest.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.SurveyDetails;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SurveyHomeTest {

    /**
     * Only title and description are set, parsed through Gson so the object is built the same way
     * as from a server response.
     */
    static final SurveyDetails SURVEY = new Gson().fromJson(
            "{\"title\":\"How was your visit?\",\"description\":\"Tell us about it.\"}", SurveyDetails.class);

    /**
     * fromAccount decides whether the push question can appear, and showRateDialog whether the
     * rating dialog follows it. The message has code 42, which the tests later find saved as the
     * string "42".
     */
    SurveyHome open(boolean fromAccount, boolean showRateDialog) {
        Intent intent = new Intent()
                .putExtra("fromAccount", fromAccount)
                .putExtra("showRateDialog", showRateDialog)
                .putExtra("surveyDetails", SURVEY)
                .putExtra("surveyMessage", new Message(42, "SURVEY_CODE", "S1"));
        return Robolectric.buildActivity(SurveyHome.class, intent).setup().get();
    }

    /**
     * Idling after the click lets any work the button posted run, such as opening the next dialog.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheSurveyAndTakeSurveyOpensTakeSurvey() {
        SurveyHome activity = open(false, false);
        assertEquals("How was your visit?", ((TextView) activity.findViewById(R.id.txtSurveyTitle)).getText().toString());
        assertEquals("Tell us about it.", ((TextView) activity.findViewById(R.id.txtSurveydes)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.takeSurveyButton.performClick();
        // The button is disabled on tap, so a second tap cannot start TakeSurvey twice.
        assertFalse(activity.takeSurveyButton.isEnabled());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TakeSurvey.class.getName(), next.getComponent().getClassName());
        assertEquals("How was your visit?", ((SurveyDetails) next.getSerializableExtra("surveyDetails")).getTitle());
        assertEquals(42, ((Message) next.getSerializableExtra("surveyMessage")).getCode());
        assertEquals("42", AppUtil.getStringToPrefs(activity, "surveyMessageCode"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensWithoutTheAccountExtra() {
        Intent intent = new Intent().putExtra("surveyDetails", SURVEY).putExtra("surveyMessage", new Message(42, "SURVEY_CODE", "S1"));
        SurveyHome activity = Robolectric.buildActivity(SurveyHome.class, intent).setup().get();
        assertEquals("How was your visit?", ((TextView) activity.findViewById(R.id.txtSurveyTitle)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notNowAndBackSaveTheCodeAndClose() {
        SurveyHome activity = open(false, false);
        activity.notNowButton.performClick();
        assertEquals("42", AppUtil.getStringToPrefs(activity, "surveyMessageCode"));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clears the code saved by the first activity, so the back-press check below only passes
        // if onBackPressed saves it again.
        AppUtil.saveStringToPrefs(activity, "surveyMessageCode", null);
        SurveyHome back = open(false, false);
        back.onBackPressed();
        assertEquals("42", AppUtil.getStringToPrefs(back, "surveyMessageCode"));
        assertTrue(back.isFinishing());
    }

    @Test
    public void fromAccountAsksOnceAboutPushThenOffersTheRating() {
        // The push question appears only because fromAccount is true and it has not been answered
        // yet.
        SurveyHome activity = open(true, true);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gcm_dialog_title), shadowOf(question).getTitle().toString());
        // Answering no records that the dialog was shown (in the "PREFERENCE" file) and stores
        // push as "false", then the rating dialog follows since showRateDialog is true.
        click(question, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("dialog_Shown", false));
        assertEquals("false", AppUtil.getStringToPrefs(activity, "gcm_checkbox_mode"));
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rating.isShowing());
        assertTrue(rating.findViewById(R.id.ratingBar5) instanceof RatingBar);

        // answered: no question again, the rating dialog opens straight away; none without showRateDialog
        ShadowAlertDialog.reset();
        open(true, true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ratingBar5) instanceof RatingBar);
        ShadowAlertDialog.reset();
        open(true, false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Setting the rating alone closes the rating dialog. The dialog that follows, feedback or
     * store, is returned for the caller to click.
     */
    AlertDialog rate(SurveyHome activity, float stars) {
        activity.showRatingDialog();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar5)).setRating(stars);
        assertFalse(rating.isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void lowRatingAsksForFeedbackHighRatingForTheStoreCancelStopsAsking() {
        SurveyHome activity = open(false, false);
        // Three stars leads to the feedback dialog and four to the store, so the split shown here
        // lies between 3 and 4.
        AlertDialog feedback = rate(activity, 3);
        assertEquals(activity.getString(R.string.feedback_title), shadowOf(feedback).getTitle().toString());
        click(feedback, AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.feedback_email), mail.getDataString());

        click(rate(activity, 4), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());

        activity.showRatingDialog();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel closes the dialog and stores shouldShowAlert as "false" so the app stops offering
        // the rating.
        rating.findViewById(R.id.btnCancel).performClick();
        assertFalse(rating.isShowing());
        assertEquals("false", AppUtil.getStringToPrefs(activity, "shouldShowAlert"));
    }
}
