/*
 * Lists the signed-in guest's survey messages by title and opens the chosen one's survey home.
 * onCreate builds the screen and starts SurveysTask, which fetches the inbox and each survey's
 * details off the main thread into its own lists. onPostExecute then copies them into the
 * activity's two lists and sets the adapter, so rows, messages and details share one index.
 * HomeButtonListener sends the user back to home through an intent action.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.SurveyDetails;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.json.MessageJSON;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Design1 survey list: one row a survey message of the guest, showing its title; a tap opens
 * SurveyHomeDesign1. Its home button goes home (HomeButtonListener).
 */
public class TakeSurveyListDesign1 extends DrawerActivity {

    ListView surveyList;
    /**
     * Parallel to surveys: index i holds the message whose details are surveys.get(i), and both
     * are filled together, only in onPostExecute.
     */
    final List<Message> surveyMessages = new ArrayList<>();
    final List<SurveyDetails> surveys = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The survey layout goes in front, at index 0 of the drawer's frame.
        frameLayout.addView(getLayoutInflater().inflate(R.layout.activity_take_survey_list_design1, null), 0);
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(new HomeButtonListener(this));
        surveyList = (ListView) findViewById(R.id.surveyList);
        // The position indexes both lists; a row can be tapped only once onPostExecute has filled
        // them and set the adapter.
        surveyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TakeSurveyListDesign1.this, SurveyHomeDesign1.class);
                intent.putExtra("surveyDetails", surveys.get(position));
                intent.putExtra("surveyMessage", surveyMessages.get(position));
                startActivity(intent);
            }
        });
        new SurveysTask().execute();
    }

    /** Loads the guest's survey messages, in the server's order, and each one's survey details. */
    class SurveysTask extends AsyncTask<Void, Void, Object> {

        /**
         * Filled on the worker thread and handed over in onPostExecute, so the activity's lists
         * change only on the main thread.
         */
        final List<Message> messages = new ArrayList<>();
        final List<SurveyDetails> details = new ArrayList<>();

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Asks for the messages of the token's user, then reads the "messages" array; any
                // call or parse failure ends the whole load.
                JSONArray inbox = AppUtil.sPxAPI.getMyMessages(TakeSurveyListDesign1.this,
                        AppUtil.sPxAPI.getTokenInfo().getUsername()).getJSONArray("messages");
                for (int i = 0; i < inbox.length(); i++) {
                    Message message = MessageJSON.fromJSON(inbox.getJSONObject(i));
                    // Only messages with context type SURVEY_CODE are kept, and each costs one
                    // more call, made in turn, for its survey's details by the message's context
                    // code: 5 messages of which 2 are surveys make 3 calls in all.
                    if ("SURVEY_CODE".equals(message.getContextType())) {
                        messages.add(message);
                        details.add(AppUtil.sPxAPI.getSurveyDetails(TakeSurveyListDesign1.this, message.getContextCode()));
                    }
                }
                return null;
            } catch (PxException | PxInvalidTokenException | IOException | JSONException e) {
                // The exception is returned rather than thrown, so onPostExecute can show it on
                // the main thread.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // On failure the user sees the message and the list gets no adapter.
            if (result instanceof Exception) {
                AppUtil.showToast(TakeSurveyListDesign1.this, ((Exception) result).getMessage(), true);
                return;
            }
            surveyMessages.addAll(messages);
            surveys.addAll(details);
            List<String> titles = new ArrayList<>();
            for (SurveyDetails survey : surveys) {
                titles.add(survey.getTitle());
            }
            surveyList.setAdapter(new ArrayAdapter<>(TakeSurveyListDesign1.this, android.R.layout.simple_list_item_1, titles));
            // Set after the adapter, the empty view shows when no message was a survey.
            surveyList.setEmptyView(findViewById(R.id.surveyListEmpty));
        }
    }

    /**
     * Same home navigation as SurveyHomeDesign1.HomeButtonListener, but saves no survey message code.
     */
    static final class HomeButtonListener
        implements View.OnClickListener
    {
        final TakeSurveyListDesign1 activity;

        HomeButtonListener(TakeSurveyListDesign1 activity)
        {
            this.activity = activity;
        }

        public final void onClick(View view)
        {
            // Records home as the drawer's current position before leaving.
            DrawerActivity.currentPosition = DrawerActivity.HOME_POSITION;
            // The action must match a HomeActivity intent filter in the manifest.
            Intent intent = new Intent(activity.getPackageName() + ".HomeActivity");
            activity.startActivity(intent);
        }
    }
}
