/*
 * Collects a new guest's name, email, password and optional favourite store, creates the account
 * and signs it in through the shared client AppUtil.sPxAPI, then saves the name and opens home.
 * The last-location result decides which task fills the store list. LocationTask searches near a
 * real fix and FallbackLocationTask searches the whole earth; both hand a List or an Exception to
 * showStores. SignUpTask does the network work off the UI thread. When a partner grant comes back,
 * loadThirdPartyPage loads the partner page into a WebView, and its ThirdPartyPageClient saves the
 * page state before calling finishSignUp. These steps share the dialogs, flags and stateData
 * through the activity's fields.
 */
package com.jalvivio.client.android.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.common.MultiThirdPartApiDataHandler;
import com.jalvivio.client.android.app.common.MultiThirdPartApiStatus;
import com.jalvivio.client.android.app.common.MultiThirdPartyKey;
import com.jalvivio.client.android.app.common.MultiThirdPartySSOModel;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.List;

/**
 * The sign-up screen (Design1): a form that creates the account, signs it in and opens home. The favourite
 * store is chosen from the stores near the last location (all of the group's without one). With third-party
 * SSO configured, the partner's page is loaded for the new guest and its state kept before home opens.
 */
public class SignUpActivityDesign1 extends DrawerActivity {

    /** Every point of the earth lies within this many metres of any other. */
    static final double ANYWHERE = 2.1e7;

    EditText firstNameField, lastNameField, emailField, passwordField, favoriteStoreField;
    /**
     * Code of the chosen store; it stays null when none is picked and is then passed to
     * createAccount as null.
     */
    String favoriteStoreCode;
    /**
     * showStores fills this in the same order as storeNames, so a row position in optionsDialog
     * indexes this list.
     */
    List<Store> stores;
    ArrayAdapter<String> storeNames;
    Dialog optionsDialog;
    AsyncTask<?, ?, ?> locationTask;
    ProgressDialog progressDialog;
    MultiThirdPartySSOModel thirdPartyModel;
    /**
     * thirdPartySignUp is fixed in onCreate. thirdPartyDialogShowing tells the page client which
     * dialog to close. pageLoaded lets only the first finished page count.
     */
    boolean thirdPartySignUp, thirdPartyDialogShowing, pageLoaded;
    Dialog thirdPartyDialog;
    /** The third-party page, and the Bundle its state is saved into once it has loaded. */
    WebView stateManager;
    Bundle stateData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isSignedInMenuEnabled = false;
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.signup_activity_design1, frameLayout);
        // The API client is shared across screens, so it is built only when none exists yet.
        if (AppUtil.sPxAPI == null) {
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
        }
        firstNameField = (EditText) findViewById(R.id.first_name);
        lastNameField = (EditText) findViewById(R.id.last_name);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        favoriteStoreField = (EditText) findViewById(R.id.favorite_store);

        storeNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // The rows come from storeNames, which stays empty until a store load succeeds, so no row
        // can be picked before stores is set.
        optionsDialog = new AlertDialog.Builder(this).setTitle(R.string.signup_favorite_store)
                .setAdapter(storeNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row position; it matches the stores index because
                        // showStores adds names in list order.
                        favoriteStoreField.setText(stores.get(which).getName());
                        favoriteStoreCode = stores.get(which).getCode();
                    }
                }).create();
        favoriteStoreField.setOnClickListener(new FavoriteStoreClickListener(this));
        // No store load starts unless this request succeeds; LastLocationListener then picks the
        // kind of load.
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnSuccessListener(this, new LastLocationListener(this));

        List<MultiThirdPartySSOModel> models = MultiThirdPartApiDataHandler.GetInstance()
                .getMultiThirdPartySSOModelsRemoveDeplicateAndNull();
        // Needs both the resource flag and at least one configured model, so whenever this is true
        // thirdPartyModel is non-null, which SignUpTask relies on.
        thirdPartySignUp = getResources().getBoolean(R.bool.is_third_party_sso_enabled) && !models.isEmpty();
        thirdPartyModel = models.isEmpty() ? null : models.get(0);

        findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favourite store is optional. Each required field is checked trimmed, so a
                // value of only spaces fails, and the message names the first empty field by its
                // hint.
                for (EditText field : new EditText[] {firstNameField, lastNameField, emailField, passwordField}) {
                    if (TextUtils.isEmpty(field.getText().toString().trim())) {
                        AppUtil.showToast(SignUpActivityDesign1.this,
                                getString(R.string.signup_field_required, field.getHint()), false);
                        return;
                    }
                }
                // A new task on each click, since an AsyncTask can be executed only once.
                new SignUpTask().execute();
            }
        });
    }

    /** The stores of the group within the distance of the point, nearest first; an exception on failure. */
    Object loadStores(double latitude, double longitude, double distance) {
        try {
            return AppUtil.sPxAPI.nearbyLocations(this, latitude, longitude, distance, null,
                    getString(R.string.signup_store_group_code));
        } catch (Exception e) {
            // Returned rather than thrown, so the background task can pass it to showStores on the
            // UI thread.
            return e;
        }
    }

    @SuppressWarnings("unchecked")
    void showStores(Object result) {
        if (result instanceof Exception) {
            // On failure the store list keeps whatever it held before.
            AppUtil.showToast(this, AppUtil.mapError(this, ((Exception) result).getMessage()), false);
            return;
        }
        stores = (List<Store>) result;
        // Cleared before refilling so the adapter never keeps names from an earlier load out of
        // step with stores.
        storeNames.clear();
        for (Store store : stores) {
            storeNames.add(store.getName());
        }
    }

    /** Loads the stores near the given fix. */
    class LocationTask extends AsyncTask<Location, Void, Object> {

        final Location location;

        LocationTask(Location location) {
            this.location = location;
        }

        @Override
        protected Object doInBackground(Location... params) {
            // The fix comes from the constructor, not from execute(), which LastLocationListener
            // calls with no arguments; the radius is the resource signup_store_distance.
            return loadStores(location.getLatitude(), location.getLongitude(),
                    getResources().getInteger(R.integer.signup_store_distance));
        }

        @Override
        protected void onPostExecute(Object result) {
            showStores(result);
        }
    }

    /** With no fix: all the stores of the group. */
    class FallbackLocationTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            // A centre of 0,0 with a radius of ANYWHERE covers the whole earth, so every store of
            // the group comes back.
            return loadStores(0, 0, ANYWHERE);
        }

        @Override
        protected void onPostExecute(Object result) {
            showStores(result);
        }
    }

    /**
     * Creates the account and signs it in; with third-party sign-up, also asks for the partner's grant.
     * Returns the grant, an exception when the sign-up is refused, or null when it is done.
     */
    class SignUpTask extends AsyncTask<Void, Void, Object> {

        /**
         * Read when the task is built on the UI thread, because the views must not be touched from
         * doInBackground; the password is sent untrimmed.
         */
        final String firstName = firstNameField.getText().toString().trim();
        final String lastName = lastNameField.getText().toString().trim();
        final String email = emailField.getText().toString().trim();
        final String password = passwordField.getText().toString();

        @Override
        protected void onPreExecute() {
            if (!AppUtil.isConnected(SignUpActivityDesign1.this)) {
                AppUtil.notConnectedToast(SignUpActivityDesign1.this);
                // Cancelling here still lets AsyncTask call doInBackground, hence its isCancelled
                // check; onPostExecute is then skipped, so no progress dialog is needed.
                cancel(true);
                return;
            }
            progressDialog = AppUtil.showProgressDialog(SignUpActivityDesign1.this, R.string.loading_title_label,
                    R.string.loading_title_label, this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                // createAccount and signIn share one try, so a failure in either returns the
                // exception and skips the grant. For example, if signIn fails after createAccount
                // succeeded, the mapped error is shown and the form stays open.
                AppUtil.sPxAPI.createAccount(SignUpActivityDesign1.this, firstName, lastName, email, password,
                        favoriteStoreCode);
                GuestAuthenticationFields fields = new GuestAuthenticationFields();
                fields.setUsername(email);
                fields.setPassword(password);
                AppUtil.sPxAPI.signIn(SignUpActivityDesign1.this, null, fields);
            } catch (Exception e) {
                return e;
            }
            try {
                // Only the authorizationGrant string of the reply is kept. With third-party
                // sign-up off the result is null and home opens directly.
                return thirdPartySignUp ? AppUtil.sPxAPI.requestAuthGrant(SignUpActivityDesign1.this,
                        thirdPartyModel.getClientId(), thirdPartyModel.getClientSecret()).getString("authorizationGrant") : null;
            } catch (Exception e) {
                // The account is made and signed in all the same; the partner's page waits for a later sign-in.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // A grant leaves the progress dialog up; loadThirdPartyPage or the page client closes
            // it later.
            if (result instanceof String) {
                loadThirdPartyPage((String) result);
                return;
            }
            progressDialog.dismiss();
            if (result instanceof Exception) {
                AppUtil.showToast(SignUpActivityDesign1.this,
                        AppUtil.mapError(SignUpActivityDesign1.this, ((Exception) result).getMessage()), false);
            } else {
                finishSignUp();
            }
        }
    }

    /** Loads the partner's page for the new guest; its client (ThirdPartyPageClient) saves the state and finishes the sign-up. */
    void loadThirdPartyPage(String grant) {
        MultiThirdPartApiDataHandler handler = MultiThirdPartApiDataHandler.GetInstance();
        String template = thirdPartyModel.getLoggedUrl();
        // Each XXX, in any letter case, becomes the grant; for example, a template ending in
        // token=xxx with grant abc ends in token=abc.
        String url = template.replaceAll("(?i)XXX", grant);
        // The session is registered under the template first, so the lookup by that same template
        // finds it and attaches the filled-in page URL.
        handler.putMultiThirdPartyApi(thirdPartyModel.getClientId(), thirdPartyModel.getClientSecret(), template,
                MultiThirdPartApiStatus.PROGRESS);
        handler.updateMultiThirdPartyKey(handler.findMultiThirdPartyKeyByRequestAuthGrantUrl(template), url);
        // With the animation available, thirdPartyDialog replaces the progress dialog, and nulling
        // progressDialog stops the page client from dismissing it again.
        if (AppUtil.isGifAvaialble(this)) {
            progressDialog.dismiss();
            progressDialog = null;
            thirdPartyDialog = AppUtil.showValidSelectionDialog(this);
            thirdPartyDialog.show();
            thirdPartyDialogShowing = true;
        }
        stateData = new Bundle();
        // Reset for each load so the page client handles one finished page per call.
        pageLoaded = false;
        // Built on the application context, so it holds no reference to this activity; it is never
        // added to a layout.
        stateManager = new WebView(getApplicationContext());
        stateManager.getSettings().setJavaScriptEnabled(true);
        stateManager.getSettings().setDomStorageEnabled(true);
        stateManager.setWebViewClient(new ThirdPartyPageClient(this));
        stateManager.loadUrl(url);
        handler.putMultiThirdPartyApi(thirdPartyModel.getClientId(), template, stateManager);
    }

    /** The guest is signed up and signed in: the drawer shows the name, and home opens. */
    void finishSignUp() {
        AppUtil.saveStringToPrefs(this, "userFirstName", firstNameField.getText().toString().trim());
        AppUtil.saveStringToPrefs(this, "userLastName", lastNameField.getText().toString().trim());
        navigationCommons(HOME_POSITION, HOME_ACTION_SCREEN);
        finish();
    }

    static final class LastLocationListener implements OnSuccessListener<Location> {
        final SignUpActivityDesign1 activity;

        LastLocationListener(SignUpActivityDesign1 activity) {
            this.activity = activity;
        }

        @Override
        public final void onSuccess(Location location) {
            // Got last known location. In some rare situations this can be null, or a fix at 0,0 (no fix).
            if (location == null || Math.abs(location.getLatitude()) <= 0.1 && Math.abs(location.getLongitude()) <= 0.1) {
                activity.locationTask = activity.new FallbackLocationTask().execute();
            } else {
                activity.locationTask = activity.new LocationTask(location).execute();
            }

        }
    }

    static final class FavoriteStoreClickListener implements View.OnClickListener {
        final SignUpActivityDesign1 activity;

        FavoriteStoreClickListener(SignUpActivityDesign1 activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View v) {
            // Shows whatever storeNames holds at that moment, which is empty until stores load.
            activity.optionsDialog.show();
        }
    }

    static final class ThirdPartyPageClient extends WebViewClient {
        final SignUpActivityDesign1 activity;

        ThirdPartyPageClient(SignUpActivityDesign1 activity) {
            this.activity = activity;
        }

        @Override
        public final void onPageFinished(WebView webview, final String url) {
            super.onPageFinished(webview, url);
            // onPageFinished can fire more than once, for example on redirects, and the flag lets
            // only the first call schedule the finish.
            if (!activity.pageLoaded) {
                activity.pageLoaded = true;
                // The page gets 2500 ms after loading before its state is saved; this Handler is
                // created on the thread running this callback.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // thirdPartyDialogShowing is true only when loadThirdPartyPage swapped in
                        // thirdPartyDialog; otherwise the progress dialog may still be showing.
                        if (activity.thirdPartySignUp && activity.thirdPartyDialogShowing) {
                            activity.thirdPartyDialog.dismiss();
                        } else {
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                            }
                        }
                        // Writes into the Bundle created in loadThirdPartyPage.
                        activity.stateManager.saveState(activity.stateData);
                        // The lookup uses the finished page's URL. A session is marked SUCCESS
                        // with the saved state only when one matches, but the sign-up finishes
                        // either way.
                        MultiThirdPartyKey multiThirdPartyKey = MultiThirdPartApiDataHandler.GetInstance().findMultiThirdPartyKeyByWebUrl(url);
                        if (multiThirdPartyKey != null) {
                            MultiThirdPartApiDataHandler.GetInstance().putMultiThirdPartyApi(multiThirdPartyKey, MultiThirdPartApiStatus.SUCCESS, activity.stateData);
                        }
                        activity.finishSignUp();
                    }
                }, 2500);
            }
        }
    }
}
