/*
 * Runs the launch splash. onCreate resets per-session preference values, schedules
 * SavedCardCheckTask after splashDelay, and asks for a push token if none is stored.
 * SavedCardCheckTask routes to a sign-in or home screen when no card is saved; otherwise it starts
 * ExistingCardSignInTask. That task signs in with the default card and then, depending on resource
 * flags, can start ThirdPartyAuthGrantTask per SSO entry, OloAuthGrantTask (which may chain into
 * OloAccessTokenTask) and SsoSignInTask before opening a home screen. The tasks share currentTask,
 * the two loading indicators, webView and the flags read in onCreate; the five tasks other than
 * SavedCardCheckTask null currentTask when cancelled.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.common.MultiThirdPartApiDataHandler;
import com.jalvivio.client.android.app.common.MultiThirdPartApiStatus;
import com.jalvivio.client.android.app.common.MultiThirdPartyKey;
import com.jalvivio.client.android.app.common.MultiThirdPartySSOModel;
import com.jalvivio.client.android.app.orderahead.activity.HomeActivity;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;
import com.popdeem.sdk.core.PopdeemSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash_Screen extends Activity {

    /**
     * Set only when no card is saved, from whether the shared API reports a signed-in user.
     */
    Boolean signedIn;
    Dialog validSelectionDialog;
    ProgressDialog progressDialog;
    /**
     * Delay in milliseconds before the saved-card check starts.
     */
    final int splashDelay = 3000;
    private RelativeLayout splashLayout;
    /**
     * isGifAvaialbe, together with design1Flag, picks which indicator the tasks dismiss:
     * validSelectionDialog when both are true, otherwise progressDialog. pageLoading is toggled by
     * the WebViewClient that ExistingCardSignInTask installs.
     */
    boolean isGifAvaialbe, navigationDrawerEnabled, pageLoading = false, design1Enabled, fromPushNotification;
    Bundle savedBundle;
    /**
     * Holds the most recent task started through executeOnExecutor. Each task nulls it when it
     * ends or is cancelled, except OloAccessTokenTask, which clears it only on a PxException.
     */
    private AsyncTask<?, ?, ?> currentTask;
    WebView webView;
    /**
     * Kept as a field when SocialLogin is the routing target; both places that route to
     * SocialLogin assign it.
     */
    Intent socialLoginIntent;
    boolean design1Flag, signInRefreshEnabled, bottomBarEnabled = false;
    /** Runs the splash delay; what it still holds is removed when the splash is destroyed. */
    final Handler splashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splashscreen);
        splashLayout = findViewById(R.id.splashRelativeLayout);

        // Cleared on every launch, so "stopPopup" from an earlier session does not carry over.
        AppUtil.saveBoolToPrefs(getApplicationContext(), "stopPopup", false);

        bottomBarEnabled = getResources().getBoolean(R.bool.is_bottombar_button_enabled);

        signInRefreshEnabled = getResources().getBoolean(R.bool.is_Signin_refresh_enabled);

        navigationDrawerEnabled = getResources().getBoolean(R.bool.order_takeout_navigation_drawer_enable);

        design1Enabled = getResources().getBoolean(R.bool.is_design1_enabled);

        // This push flag is reset to false only after a task routes to the push target, so it
        // stays set if the splash ends some other way.
        fromPushNotification = AppUtil.getBoolToPrefs(this, "from_push_notification");

        // The drawable is cleared first so the solid white colour is what shows.
        if (getResources().getBoolean(R.bool.order_takeout_white_background_enable)) {
            splashLayout.setBackground(null);
            splashLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
        }

        // Marks the app as open and empties check-in, timer and first-store state left from a
        // previous run.
        AppUtil.saveBoolToPrefs(getApplicationContext(), "appOpen", true);
        AppUtil.saveStringToPrefs(getApplicationContext(), "CheckInCode", "");
        AppUtil.saveBoolToPrefs(getApplicationContext(), "IsTimerRunning", false);
        AppUtil.saveStringToPrefs(getApplicationContext(), "FirstStoreCode", "");

        // Builds that use the navigation drawer also drop any basket, store and suggestion values
        // from the last session.
        if(navigationDrawerEnabled) {
            AppUtil.saveStringToPrefs(getApplicationContext(), "basketID", "");
            AppUtil.saveStringToPrefs(getApplicationContext(), "StoreId", "");
            AppUtil.saveStringToPrefs(getApplicationContext(), "basketCost", "");
            AppUtil.saveStringToPrefs(getApplicationContext(), "mayWeSuggestEnabledStore", "");
            AppUtil.saveBoolToPrefs(getApplicationContext(), "IsShowBasketScreen", false);
            AppUtil.clearOloBasket(Splash_Screen.this);
        }

        AppUtil.saveBoolToPrefs(getApplicationContext(), "catering_add_more_clicked", false);
        AppUtil.saveStringToPrefs(getApplicationContext(), "selected_order_service_type", "");
        // Posted on splashHandler, so onDestroy can remove it. If the user leaves within the 3000
        // ms, the saved-card check never starts.
        splashHandler.postDelayed(new Runnable() {
            /*
             * Showing splash screen with a timer.
             */
            @Override
            public void run() {
              // Uses the thread pool rather than the serial default, so it does not queue behind
              // other tasks started with execute().
              new SavedCardCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, splashDelay);

        isGifAvaialbe = AppUtil.isGifAvaialble(this);
        // Reads the same resource as design1Enabled, into the field that the tasks use to choose
        // an indicator.
        design1Flag = getResources().getBoolean(R.bool.is_design1_enabled);
        // The tasks dismiss this dialog whenever design1Flag and isGifAvaialbe are both true.
        validSelectionDialog = AppUtil.showValidSelectionDialog(this);
        try{
            // A token is requested only when none is stored yet. FirebaseApp.getInstance throws
            // IllegalStateException when no default app is initialized, which the catch below
            // absorbs.
            if(FirebaseApp.getInstance() != null&&TextUtils.isEmpty(AppUtil.getFCMNotificationToken())) {
                if(FirebaseInstanceId.getInstance() != null) {
                    // Registering with the activity ties the listener to its lifecycle. The token
                    // is stored under INTENT_FCM_PUSH_TOKEN whenever it arrives.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(Splash_Screen.this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            AppUtil.saveStringToPrefs(Splash_Screen.this, AppConstants.INTENT_FCM_PUSH_TOKEN,instanceIdResult.getToken());

                        }
                    });
                }
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, including the delayed
        // saved-card check.
        splashHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing when no view has focus or the input service is unavailable.
     */
    private void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Signs in with the default card in the background and then fans out into the SSO, third-party
     * and Olo-flag flows before navigating.
     */
    private final class ExistingCardSignInTask extends AsyncTask<String, Void, Object>{

        /**
         * Filled in onPreExecute from the API's default card, then used for the sign-in, the guest
         * fields and the refresh-token lookup.
         */
        private String cardNumber;
        String templateCode;

        private ExistingCardSignInTask(){
        }

        /**
         * Returns the AccountInformation, null when already cancelled, or the thrown exception as
         * a value, so onPostExecute can tell failure apart by type.
         */
        private Object signInWithCard(){
            try {
                if(!isCancelled()){
                    return AppUtil.sPxAPI.signInWithExistingCard(Splash_Screen.this, cardNumber);
                }else{
                    return null;
                }
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected Object doInBackground(String... params) {
            return signInWithCard();
        }

        /**
         * Reached when onPreExecute cancels for lack of a connection. It dismisses whichever
         * indicator is in use and does not navigate.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(design1Flag && isGifAvaialbe) {
                validSelectionDialog.dismiss();
            } else if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            currentTask = null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if(design1Flag && isGifAvaialbe) {
                validSelectionDialog.dismiss();
            } else if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Intent myIntent;
            // On failure the message is toasted and the splash stays open with no navigation.
            if(result instanceof Exception){
                AppUtil.showToast(Splash_Screen.this, ((Exception) result).getMessage(), false);
                currentTask = null;
                return;
            }
            final AccountInformation accountInfo = (AccountInformation) result;
            // Unregistered card: route as when no card is saved. With signInRefreshEnabled the
            // target is always HomeActivity. Otherwise it is SignInSignUpActivityDesign1 with
            // design1Enabled, or SocialLogin without it.
            if(!accountInfo.isRegistered()){
                currentTask = null;
                if (signInRefreshEnabled && design1Enabled) {
                    myIntent = new Intent(Splash_Screen.this, HomeActivity.class);
                    startActivity(myIntent);
                } else if (!signInRefreshEnabled && !design1Enabled) {
                    socialLoginIntent = new Intent(Splash_Screen.this, SocialLogin.class);
                    startActivity(socialLoginIntent);
                } else {
                    myIntent = new Intent(Splash_Screen.this, (signInRefreshEnabled) ? HomeActivity.class : SignInSignUpActivityDesign1.class);
                    startActivity(myIntent);
                }
                finish();
                return;
            }
            // Carries the account username and printed card number for SsoSignInTask.
            final GuestAuthenticationFields guestFields = new GuestAuthenticationFields();
            guestFields.setUsername(accountInfo.getUsername());
            guestFields.setPrintedCardNumber(cardNumber);

            Resources resources = getResources();
            savedBundle = new Bundle();
            // The Popdeem token is set only when the API has a card number and the popdeem_enable
            // flag is on.
            if (AppUtil.sPxAPI.getCardNumber() != null && getResources().getBoolean(R.bool.popdeem_enable)) {
                PopdeemSDK.setThirdPartyToken(AppUtil.sPxAPI.getCardNumber());
            }
            if (resources.getBoolean(R.bool.is_third_party_sso_enabled)) {
                if (resources.getBoolean(R.bool.is_thirdparty_sso_preload_enabled)) {
                    if (!MultiThirdPartApiDataHandler.GetInstance().getMultiThirdPartySSOModelsRemoveDeplicateAndNull().isEmpty()) {
                        for (MultiThirdPartySSOModel model : MultiThirdPartApiDataHandler.GetInstance().getMultiThirdPartySSOModelsRemoveDeplicateAndNull()) {

                            String initialLoggedUrl = null;
                            if (!TextUtils.isEmpty(model.getLoggedUrl())) {
                                initialLoggedUrl = model.getLoggedUrl();
                            } else {
                                initialLoggedUrl = model.getNonLoggedUrl();
                            }
                            MultiThirdPartApiDataHandler.GetInstance().putMultiThirdPartyApi(model.getClientId(), model.getClientSecret(), initialLoggedUrl, MultiThirdPartApiStatus.PROGRESS);
                        }
                        // One grant task per deduplicated entry, with the URL it is registered
                        // under. execute() uses the serial executor, so these grant tasks run one
                        // at a time.
                        for (MultiThirdPartySSOModel model : MultiThirdPartApiDataHandler.GetInstance().getMultiThirdPartySSOModelsRemoveDeplicateAndNull()) {
                            new ThirdPartyAuthGrantTask(model.getClientId(), model.getClientSecret(), TextUtils.isEmpty(model.getLoggedUrl()) ? model.getNonLoggedUrl() : model.getLoggedUrl()).execute();
                        }
                    }
                }
            }
            if (resources.getBoolean(R.bool.is_olo_configuration_enabled)) {
                // The Olo auth grant and the WebView are set up only when validateOloUrl accepts
                // the configured URLs and client id.
                if (AppUtil.validateOloUrl(Splash_Screen.this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled), getResources().getString(R.string.olo_loggedin_url), getResources().getString(R.string.olo_non_loggedin_url), getResources().getString(R.string.olo_redirect_uri), getResources().getString(R.string.olo_sso_client_id))) {
                    // isCancelled refers to this sign-in task, so a cancelled sign-in starts no
                    // grant request.
                    if (!isCancelled()) {
                        String clientId = getResources().getString(R.string.olo_sso_client_id);
                        String clientSecret = getResources().getString(R.string.olo_sso_client_secret);
                        currentTask = new OloAuthGrantTask(clientId, clientSecret).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        currentTask = null;
                    }

                    // Created in this same main-thread callback, so it exists before
                    // OloAuthGrantTask's onPostExecute, which loads pages into it, can run.
                    webView = new WebView(Splash_Screen.this.getApplicationContext());
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    pageLoading = false;
                    // Tracks page loading in pageLoading. It is true from a page start or an
                    // allowed navigation until the next finish.
                    webView.setWebViewClient(new WebViewClient() {
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageFinished(view, url);
                            pageLoading = true;
                        }

                        public void onPageFinished(WebView webView, String url) {
                            super.onPageFinished(webView, url);
                            pageLoading = false;

                        }

                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning true stops the WebView from loading these javascript URLs.
                            // Every other URL, including autoRegister ones, is loaded by the
                            // WebView itself and marks the page as loading.
                            if (url.startsWith("javascript:mktoMunchkinFunction"))
                                return true;
                            else if (url.contains("autoRegister")) {
                                pageLoading = true;
                                return false;
                            } else {
                                pageLoading = true;
                                return false;
                            }

                        }
                    });
                }
            }
            if (resources.getBoolean(R.bool.is_sso_configured)) {
                // SSO sign-in runs only when the database holds no refresh token for this card.
                String refreshToken = new PxDatabase(Splash_Screen.this).getSingleSsoRefreshToken(cardNumber);
                if (refreshToken == null) {
                    if (!isCancelled()) {
                        currentTask = new SsoSignInTask(guestFields).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        currentTask = null;
                    }
                }
            }
            // With Olo enabled, navigation is left to the Olo tasks: OloAccessTokenTask, which starts
            // when an auth grant arrives and third-party SSO is off, or else OloAuthGrantTask.
            if (!getResources().getBoolean(R.bool.is_olo_configuration_enabled)) {
                // With boudin or the home screen flag set, drawer and design1 builds go to
                // EditAccountActivityDesign1 after a push, else to the implicit HomeActivity
                // action. Other builds open HomeActivity directly.
                if (getResources().getBoolean(R.bool.boudin) || getResources().getBoolean(R.bool.is_home_screen_enabled)) {
                    if (navigationDrawerEnabled || design1Enabled) {
                        if (fromPushNotification) {
                            startActivity(new Intent(Splash_Screen.this, EditAccountActivityDesign1.class));
                            AppUtil.saveBoolToPrefs(Splash_Screen.this, "from_push_notification", false);
                            finish();
                        } else {
                            // An implicit intent whose action is the package name plus
                            // ".HomeActivity", so it resolves to whatever activity declares that
                            // action.
                            Intent intent = new Intent(getPackageName() + ".HomeActivity");
                            startActivity(intent);
                        }
                    } else {

                        Intent intent = new Intent(Splash_Screen.this, (bottomBarEnabled) ? HomeActivity.class : HomeActivity.class);
                        if (fromPushNotification) {
                            intent = new Intent(Splash_Screen.this, HomeActivity.class);
                            AppUtil.saveBoolToPrefs(Splash_Screen.this, "from_push_notification", false);
                            finish();
                        }
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(Splash_Screen.this, HomeActivity.class);
                    startActivity(intent);
                }
            }

            currentTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Builds the shared API if no earlier task has. This runs on the main thread before
            // the card lookup needs it.
            if (AppUtil.sPxAPI == null){
                AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(Splash_Screen.this);
            }
            cardNumber = AppUtil.sPxAPI.getDefaultCardNumber(Splash_Screen.this);
            // Cancelling here means the task ends through onCancelled instead of onPostExecute,
            // and the network sign-in is not attempted.
            if(!AppUtil.isConnected(Splash_Screen.this)){
                AppUtil.showToast(Splash_Screen.this, getResources().getString(R.string.not_connected), true);
                cancel(true);
                return;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Splash_Screen.this);
            // Maps the chosen server to the template code at the same index; for example, a key
            // equal to server_url[1] selects card_template_code[1]. With no match templateCode
            // stays null, and both arrays need at least three entries unless an earlier index
            // matches.
            final String envKey = prefs.getString("server_key", getString(R.string.server_selection_default));
            final String[] templateCodes = getResources().getStringArray(R.array.card_template_code);
            final String[] serverTemplates = getResources().getStringArray(R.array.server_url);
            if (envKey.equals(serverTemplates[0])) {
                templateCode = templateCodes[0];
            } else if (envKey.equals(serverTemplates[1])) {
                templateCode = templateCodes[1];
            } else if (envKey.equals(serverTemplates[2])) {
                templateCode = templateCodes[2];
            }
        }
    }

    /**
     * Runs the SSO sign-in with the guest fields from ExistingCardSignInTask. Its only visible
     * effects are dismissing the indicator and clearing currentTask.
     */
    private final class SsoSignInTask extends AsyncTask{

        String templateCode;
        private GuestAuthenticationFields guestFields;

        public SsoSignInTask(GuestAuthenticationFields guestAuthenticationFields) {
            this.guestFields = guestAuthenticationFields;
        }

        /**
         * Any exception is swallowed and null is always returned, so onPostExecute cannot tell
         * success from failure.
         */
        private Void signInSso() {
            try {
                // Requests the account_read and user_read scopes with the SSO client id and secret
                // from resources.
                AppUtil.sPxAPI.signInSSO(Splash_Screen.this, templateCode, guestFields, Splash_Screen.this.getString(R.string.sso_client_id), Splash_Screen.this.getString(R.string.sso_client_secret), "account_read user_read");
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return signInSso();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(design1Flag && isGifAvaialbe) {
                validSelectionDialog.dismiss();
            } else if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            currentTask = null;
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            super.onPostExecute(aVoid);
            if(design1Flag && isGifAvaialbe) {
                validSelectionDialog.dismiss();
            } else if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            currentTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!AppUtil.isConnected(Splash_Screen.this)){
                AppUtil.showToast(Splash_Screen.this, getResources().getString(R.string.not_connected), true);
                cancel(true);
                return;
            }

            // Same server-to-template mapping as in ExistingCardSignInTask; templateCode must be
            // set here, before doInBackground uses it.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Splash_Screen.this);
            final String envKey = prefs.getString("server_key", getString(R.string.server_selection_default));
            final String[] templateCodes = getResources().getStringArray(R.array.card_template_code);
            final String[] serverTemplates = getResources().getStringArray(R.array.server_url);
            if (envKey.equals(serverTemplates[0])) {
                templateCode = templateCodes[0];
            } else if (envKey.equals(serverTemplates[1])) {
                templateCode = templateCodes[1];
            } else if (envKey.equals(serverTemplates[2])) {
                templateCode = templateCodes[2];
            }
        }
    }

    /**
     * Decides the first route after the splash delay, from whether a card is saved on this device.
     */
    private final class SavedCardCheckTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] objects) {

            // Creates the shared API on the worker thread if it does not exist yet;
            // ExistingCardSignInTask then reuses it.
            if(AppUtil.sPxAPI == null) {
                AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(Splash_Screen.this);
            }
            return AppUtil.sPxAPI.hasSavedCard(Splash_Screen.this);
        }

        @Override
        protected void onPostExecute(Object savedCardCheckFlag) {
            super.onPostExecute(savedCardCheckFlag);
            if(design1Flag && isGifAvaialbe) {
                validSelectionDialog.dismiss();
            } else if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The Boolean from hasSavedCard is unboxed here to choose between signing in with the
            // card and the no-card routes.
            if((boolean) savedCardCheckFlag){
                //get user info as there is saved card
                new ExistingCardSignInTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else{
                // Resets the drawer's logout flag before a route with no saved card.
                DrawerActivity.isLogout = false;
                signedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
                // Same routing as for an unregistered card. HomeActivity whenever
                // signInRefreshEnabled; otherwise SignInSignUpActivityDesign1 with design1Enabled,
                // or SocialLogin without it.
                if (signInRefreshEnabled && design1Enabled) {
                    Intent myIntent = new Intent(Splash_Screen.this, HomeActivity.class);
                    startActivity(myIntent);
                    finish();
                } else if (!signInRefreshEnabled && !design1Enabled) {
                    socialLoginIntent = new Intent(Splash_Screen.this, SocialLogin.class);
                    startActivity(socialLoginIntent);
                    finish();
                } else {
                    Intent intent = new Intent(Splash_Screen.this, (signInRefreshEnabled) ? HomeActivity.class : SignInSignUpActivityDesign1.class);
                    startActivity(intent);
                    finish();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    /**
     * Keeps every navigation inside the same WebView: shouldOverrideUrlLoading loads the URL
     * itself and returns true.
     */
    public class WebViewController extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Requests an auth grant for one third-party SSO client, then loads that client's page with
     * the grant filled in and records the WebView for it.
     */
    private final class ThirdPartyAuthGrantTask extends AsyncTask<Void, Void, Object> {

        String clientId;
        /**
         * loggedUrl starts as the URL the entry was registered under and is overwritten with the
         * grant-filled URL in onPostExecute.
         */
        String clientSecret,loggedUrl;
        JSONObject authGrant = null;

        ThirdPartyAuthGrantTask(String clientId, String clientSecret, String loggedUrl){
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.loggedUrl=loggedUrl;
        }

        /**
         * A PxException is returned as a value. Other failures are logged, and authGrant, which is
         * still null, is returned.
         */
        private Object requestAuthGrant(){
            try {
                authGrant = AppUtil.sPxAPI.requestAuthGrant(getApplicationContext(), this.clientId, this.clientSecret);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PxException e) {
                return e;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return authGrant;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            return requestAuthGrant();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            currentTask = null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Cleared first, so even the error path leaves no stale task reference.
            currentTask = null;

            if(result instanceof PxException){
                if(design1Flag && isGifAvaialbe) {
                    validSelectionDialog.dismiss();
                } else if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                AppUtil.showToast(Splash_Screen.this, ((PxException)result).getMessage(), false);
            }

            // Only a returned grant loads the page; a PxException result has none.
            if(authGrant != null) {
                if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                    PxDatabase db = new PxDatabase(getApplicationContext());
                    db.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());
                    // The lookup uses loggedUrl before the grant is put into it, since the key was
                    // registered under the original URL.
                    MultiThirdPartyKey thirdPartyKeyModel = MultiThirdPartApiDataHandler.GetInstance().findMultiThirdPartyKeyByRequestAuthGrantUrl(loggedUrl);

                    String redirectUrl = null;
                    if (loggedUrl != null && authGrant != null) {
                        try {
                            // redirectUrl keeps the template URL, while loggedUrl gets every
                            // "XXX", in any case, replaced by the grant. For example, "a?g=XXX"
                            // with grant "abc" becomes "a?g=abc".
                            redirectUrl = loggedUrl;
                            loggedUrl = loggedUrl.replaceAll("(?i)XXX", authGrant.getString("authorizationGrant"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (thirdPartyKeyModel != null) {
                        // Stores the grant-filled URL on the key found under the template URL.
                        MultiThirdPartApiDataHandler.GetInstance().updateMultiThirdPartyKey(thirdPartyKeyModel, loggedUrl);
                    }

                    webView = new WebView(getApplicationContext());
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.setWebViewClient(new WebViewController());

                    webView.loadUrl(loggedUrl);

                    // Records the WebView under the client id and the original template URL, not
                    // the filled one.
                    MultiThirdPartApiDataHandler.GetInstance().putMultiThirdPartyApi(clientId, redirectUrl, webView);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Offline, the task is cancelled; onCancelled only clears currentTask and shows
            // nothing more.
            if(!AppUtil.isConnected(Splash_Screen.this)){
                AppUtil.showToast(Splash_Screen.this, getResources().getString(R.string.not_connected), true);
                cancel(true);
            }
        }
    }

    /**
     * Fetches an Olo auth grant. On success it either loads the third-party SSO page with the
     * stored refresh token or goes on to OloAccessTokenTask; without OloAccessTokenTask it opens home.
     */
    private final class OloAuthGrantTask extends AsyncTask<Void, Void, Object> {

        String clientId;
        String clientSecret;
        JSONObject authGrant = null;

        OloAuthGrantTask(String clientId, String clientSecret){
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }

        /**
         * A PxException is returned as a value. Any other failure is logged and leaves authGrant
         * null, which onPostExecute treats as no grant.
         */
        private Object requestAuthGrant(){
            try {
                authGrant = AppUtil.sPxAPI.requestAuthGrant(getApplicationContext(), this.clientId, this.clientSecret);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PxException e) {
                return e;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return authGrant;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            return requestAuthGrant();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(design1Flag && isGifAvaialbe) {
                validSelectionDialog.dismiss();
            } else if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            currentTask = null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Cleared before a possible OloAccessTokenTask is stored in it below.
            currentTask = null;

            if(result instanceof PxException){
                if(design1Flag && isGifAvaialbe) {
                    validSelectionDialog.dismiss();
                } else if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                AppUtil.showToast(Splash_Screen.this, ((PxException)result).getMessage(), false);
            }

            String initialLoggedUrl = null;

            if(this.authGrant != null){
                if(getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                    PxDatabase db = new PxDatabase(getApplicationContext());
                    // Every "XXX" in third_party_sso_loggedin_url, in any case, is replaced by the
                    // stored refresh token. The page loads in the WebView that
                    // ExistingCardSignInTask created.
                    String refreshToken = db.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());

                    initialLoggedUrl = getResources().getString(R.string.third_party_sso_loggedin_url);
                    final String loggedInUrl = initialLoggedUrl.replaceAll("(?i)XXX", refreshToken);
                    webView.loadUrl(loggedInUrl);
                }
                else{
                    // initialLoggedUrl is reused here to carry the client id into
                    // OloAccessTokenTask.
                    initialLoggedUrl = getResources().getString(R.string.olo_sso_client_id);
                    String client_Secret = getResources().getString(R.string.olo_sso_client_secret);
                    currentTask = new OloAccessTokenTask(initialLoggedUrl, client_Secret).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else{
                if(design1Flag && isGifAvaialbe) {
                    validSelectionDialog.dismiss();
                } else if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            // No OloAccessTokenTask follows without a grant or with third-party SSO, so the splash
            // leaves for home here.
            if (authGrant == null || getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                startActivity(new Intent(getPackageName() + ".HomeActivity"));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!AppUtil.isConnected(Splash_Screen.this)){
                AppUtil.showToast(Splash_Screen.this, getResources().getString(R.string.not_connected), true);
                cancel(true);
            }
        }
    }

    /**
     * Exchanges the client credentials for an access token, stores it, loads the signed-in page in
     * webView, then navigates like ExistingCardSignInTask does when the Olo flag is off.
     */
    private final class OloAccessTokenTask extends AsyncTask<Void, Void, Object> {

        private String clientId, clientSecret, redirectUri, templateCode, accessToken;

        private OloAccessTokenTask(String clientId, String clientSecret){
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            // Read in the constructor, on the thread that creates the task, before any background
            // work starts.
            redirectUri = getResources().getString(R.string.olo_redirect_uri);
        }

        /**
         * A PxException is returned as a value. Other exceptions are ignored, so accessToken stays
         * null and is returned.
         */
        private Object fetchAccessToken(){
            try {
                // templateCode was set in onPreExecute, which runs before doInBackground.
                accessToken = AppUtil.sPxAPI.oloSSOAccessToken(Splash_Screen.this, this.clientId, this.clientSecret, redirectUri, templateCode);
            } catch (PxException e) {
                return e;
            } catch (Exception e) {
            }
            return accessToken;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            return fetchAccessToken();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(design1Flag && isGifAvaialbe) {
                validSelectionDialog.dismiss();
            } else if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            currentTask = null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // On a PxException the indicator is dismissed and a toast shown, with no navigation.
            if(result instanceof PxException){
                if(design1Flag && isGifAvaialbe) {
                    validSelectionDialog.dismiss();
                } else if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                currentTask = null;
                AppUtil.showToast(Splash_Screen.this, ((PxException)result).getMessage(), false);
                return;
            }

            // With a token, it is saved first. Third-party SSO builds then load the logged-in page
            // with the stored refresh token as code and expires_in=300; other builds send the
            // token in the X-Olo-ExternalToken header.
            if(accessToken != null){
                AppUtil.updateOloAccessToken(Splash_Screen.this, accessToken);
                if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                    PxDatabase db = new PxDatabase(getApplicationContext());
                    String refreshToken = db.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());
                    webView.loadUrl(getResources().getString(R.string.third_party_sso_loggedin_url) + "?code=" + refreshToken + "&expires_in=300");
                } else{
                    final String loggedInUrl = getResources().getString(R.string.olo_loggedin_url);
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("X-Olo-ExternalToken", accessToken);
                    webView.loadUrl(loggedInUrl, extraHeaders);
                }
            }
            // Navigation runs even when no token came back, as long as no PxException was
            // returned.
            if(!getResources().getBoolean(R.bool.boudin) && !getResources().getBoolean(R.bool.is_home_screen_enabled)) {
                startActivity(new Intent(Splash_Screen.this, HomeActivity.class));
            } else{
                if (navigationDrawerEnabled || design1Enabled) {
                    if(fromPushNotification) {
                        startActivity(new Intent(Splash_Screen.this, EditAccountActivityDesign1.class));
                        AppUtil.saveBoolToPrefs(Splash_Screen.this, "from_push_notification", false);
                        finish();
                    } else {
                        Intent intent = new Intent(getPackageName() + ".HomeActivity");
                        startActivity(intent);
                    }
                } else {

                    Intent intent = new Intent(Splash_Screen.this, (bottomBarEnabled) ? HomeActivity.class : HomeActivity.class);
                    if (fromPushNotification) {
                        intent = new Intent(Splash_Screen.this, HomeActivity.class);
                        AppUtil.saveBoolToPrefs(Splash_Screen.this, "from_push_notification", false);
                        finish();
                    }
                    startActivity(intent);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!AppUtil.isConnected(Splash_Screen.this)){
                AppUtil.showToast(Splash_Screen.this, getResources().getString(R.string.not_connected), true);
                cancel(true);
                return;
            }
            // Same server-to-template mapping as the other tasks; the result is passed to
            // oloSSOAccessToken.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Splash_Screen.this);
            final String envKey = prefs.getString("server_key", getString(R.string.server_selection_default));
            final String[] templateCodes = getResources().getStringArray(R.array.card_template_code);
            final String[] serverTemplates = getResources().getStringArray(R.array.server_url);
            if (envKey.equals(serverTemplates[0])) {
                templateCode = templateCodes[0];
            } else if (envKey.equals(serverTemplates[1])) {
                templateCode = templateCodes[1];
            } else if (envKey.equals(serverTemplates[2])) {
                templateCode = templateCodes[2];
            }
        }

    }

}
