/*
 * Runs the sign-in screen: it lays out the username, password, Facebook login and bottom-bar
 * buttons, and signs the guest in with typed credentials, a Facebook access token, or both. Button
 * clicks and the Facebook graph callback build GuestAuthenticationFields and start SignInTask,
 * which calls the shared AppUtil.sPxAPI client off the main thread. A successful sign-in fans out
 * into follow-up tasks that link the Facebook account, run SSO sign-in, fetch auth grants, load
 * hidden WebViews and open HomeActivity. The tasks share currentTask, one loading dialog, the
 * webView field and preference keys such as fromfb and the user_* profile entries.
 */
package com.jalvivio.client.android.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.AuthenticationMethod;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.common.MultiThirdPartApiDataHandler;
import com.jalvivio.client.android.app.common.MultiThirdPartApiStatus;
import com.jalvivio.client.android.app.common.MultiThirdPartyKey;
import com.jalvivio.client.android.app.common.MultiThirdPartySSOModel;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.dialog.BottomSheetComponent;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLogin extends DrawerActivity {

    /**
     * Bundle key for pendingAction: onSaveInstanceState writes pendingAction.name() under it, and
     * onCreate turns the saved name back into the enum with PendingAction.valueOf.
     */
    private final String pendingActionKey = "com.jalvivio.client.android.app.activity.SocialLogin:PendingAction";
    /**
     * Loading dialog used instead of progressDialog whenever design1Enabled and gifAvailable are
     * both true. Each place that shows or dismisses loading UI (the tasks, onPause and the WebView
     * runnable) chooses between the two with that same test, so changing the test in one place but
     * not the others can leave a dialog on screen.
     */
    Dialog validSelectionDialog;
    public EditText userName;
    public EditText passWord;
    public Button btn;
    CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private ProfileTracker profileTracker;
    /**
     * Profile values copied from the Facebook SDK's current Profile by the profile-copy blocks in
     * the login callbacks and in profileTracker. They are written to the user_* preference keys
     * only while userAccessToken is non-null.
     */
    public String userFirstName;
    public String userLastname;
    /**
     * Facebook access token from the latest successful login. While it is non-null, every sign-in
     * built on this screen adds it, with userID as the external account code and the
     * external_identifier resource, to the guest fields.
     */
    public String userAccessToken;
    public String externalCode;
    public String externalIdentifier;
    /**
     * Set to the client_id string by the profile-copy blocks and passed by ExternalAccountTask to
     * editExternalAccounts. It stays null until one of those blocks has run.
     */
    public String integrationId;
    public String userFullName;
    public String userNamefield;
    public String userPasswordfield;
    public TextView txtForgot;
    public String userBirthday;
    public String userLocation;
    public String userAddress;
    /**
     * Facebook user id read from the graph response in onCompleted. It is sent as the external
     * account code and stored under user_ID, and after a successful sign-in also under a key made
     * from fbId_usercard- plus the card number.
     */
    public String userID;
    public TextView orAboveFB;
    public TextView noUserFound;
    boolean isSignedIn;
    LinearLayout bottomBar;
    /**
     * Default loading dialog. Tasks create it only while it is null, so overlapping tasks share
     * one instance; whoever dismisses it sets it back to null, so the next task builds a fresh
     * one.
     */
    ProgressDialog progressDialog;
    LoginButton facebookLoginButton;
    WebView webView;
    /**
     * Filled by WebView.saveState in setupWebView's delayed runnable and handed to the data
     * handler with a SUCCESS status. SignInTask.onPostExecute assigns a new Bundle before any
     * WebView setup, so the runnable finds it non-null.
     */
    Bundle webViewState;
    /**
     * Set to true just before a sign-in button click starts SignInTask. When the result is a
     * PxException, the invalid-input toast is shown and the flag is cleared. Only that path clears
     * it, and the Facebook graph-callback sign-in does not set it.
     */
    boolean invalidInputPending = false;
    boolean design1Enabled;
    boolean gifAvailable;
    /**
     * Request code passed to requestPermissions for the location permission request in onCreate.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;
    /**
     * Handle to the task this screen started most recently. The forgot-password click cancels it,
     * onSaveInstanceState persists it when it is a SignInTask, and tasks set it to null when they
     * finish or are cancelled. Several tasks can run at once, but only the last one assigned is
     * held here.
     */
    AsyncTask<?, ?, ?> currentTask;
    private ToggleButton homeToggleButton;
    /**
     * Static, so it is shared by every instance. When it is true, onCreate skips the permission
     * check once and resets it to false.
     */
    private static boolean permissionsHandled;
    boolean permissionCheckEnabled = true;
    /**
     * Reset by setupWebView and set by the first onPageFinished, so the 2.5 s completion runnable
     * is posted once per WebView built there.
     */
    boolean webViewLoaded = false;
    private boolean facebookLinkingShown = false;
    boolean linkingInProgress = false;
    /**
     * Location permissions checked one by one in onCreate; any of them not yet granted are
     * requested together.
     */
    String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Hides the soft keyboard when a touch that starts with an EditText focused ends outside the
     * focused view. The check maps the raw screen position into the view's parent coordinates: x =
     * rawX + left - screenX. For a view at screen x 100, with left 20 and right 220, an ACTION_UP
     * at rawX 50 gives x = -30, which is less than 20, so the keyboard hides; rawX 150 gives 70,
     * which is inside.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        View focusedViewBeforeTouch = getCurrentFocus();

        // The event is dispatched first, so any focus change the touch causes has already happened
        // when focus is read again below.
        boolean ret = super.dispatchTouchEvent(ev);

        if (focusedViewBeforeTouch instanceof EditText) {

            View focusedView = getCurrentFocus();

            if (focusedView != null) {

                int[] coordinates = new int[2];
                focusedView.getLocationOnScreen(coordinates);

                float x = ev.getRawX() + focusedView.getLeft() - coordinates[0];
                float y = ev.getRawY() + focusedView.getTop() - coordinates[1];

                if (ev.getAction() == MotionEvent.ACTION_UP
                        && (x < focusedView.getLeft()
                        || x >= focusedView.getRight()
                        || y < focusedView.getTop() || y > focusedView
                        .getBottom())) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The keyboard is hidden through the window's current focus token; with no
                    // window or no focused view, nothing is hidden.
                    if (getWindow() != null
                            && getWindow().getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                                .getWindowToken(), 0);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Share-result callback registered on shareDialog through the same callbackManager as the
     * login button. A cancel does nothing, an error shows the SDK message, and a success shows a
     * dialog only when the result carries a post id.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new
            FacebookCallback<Sharer.Result>() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    showMessage(getString(R.string.error), error.getMessage());
                }

                @Override
                public void onSuccess(Sharer.Result result) {
                    if (result.getPostId() != null) {
                        String title = getString(R.string.success);
                        String id = result.getPostId();
                        String alertMessage = getString(R.string.successfully_posted_post, id);
                        showMessage(title, alertMessage);
                    }
                }

                private void showMessage(String title, String message) {
                    new AlertDialog.Builder(SocialLogin.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            };

    /**
     * Forwarding to callbackManager is how the Facebook SDK delivers login and share results to
     * the callbacks registered in onCreate. Without this call those callbacks are not invoked.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After the default back handling, finishAffinity also finishes the activities below this one
     * in the task that share its affinity, so pressing back leaves the app instead of returning to
     * an earlier screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishAffinity();
    }

    /**
     * Portrait orientation is requested again on every configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the superclass's onCreate reads false.
        isSignedInMenuEnabled = false;
        super.onCreate(savedInstanceState);

        // The permission pass: each permission that is not yet granted goes into the request list,
        // and each one already granted saves locationalreadygranted=true. Example: coarse granted
        // and fine denied saves the flag and requests fine only. When both are granted, no request
        // is made.
        if (!permissionsHandled) {
            // check if there is already an allowed permission.
            List<String> permissionsNeeded = new ArrayList<>();
            for (String permission : requiredPermissions) {
                //PERMISSION_GRANTED:0. DENIED:-1
                int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(permission);
                } else {
                    AppUtil.saveBoolToPrefs(getApplicationContext(), "locationalreadygranted", true);
                }
            }
            if (!permissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                        MULTIPLE_PERMISSIONS);
            }
        } else {
            // Consumes the static flag, so only the next creation skips the check and later ones
            // check again.
            permissionsHandled = false;
        }

        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added at index 0 of the inherited frameLayout, so it sits
        // beneath views added to that frame later; the findViewById calls below depend on that
        // addView having run.
        final View rootView = inflater.inflate(R.layout.social_login, null, false);

        // The inherited al view is hidden when the navigation-drawer flag is on. Either way it
        // gets a transparent background below, together with the action bar, and the title text is
        // cleared.
        if (getResources().getBoolean(R.bool.order_takeout_navigation_drawer_enable)) {
            al.setVisibility(View.GONE);
        } else {
            al.setVisibility(View.VISIBLE);
        }

        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color
                .transparent_color)));
        titleTextView.setText("");
        al.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_color));
        frameLayout.addView(rootView, 0);

        userName = (EditText) findViewById(R.id.username);
        passWord = (EditText) findViewById(R.id.password);
        orAboveFB = (TextView) findViewById(R.id.or);
        noUserFound = (TextView) findViewById(R.id.no_user_found);

        isSignedIn = (AppUtil.sPxAPI != null) && (AppUtil.sPxAPI.isSignedIn());

        bottomBar = (LinearLayout) findViewById(R.id.bottombar);

        if (getResources().getBoolean(R.bool.is_email_as_username_enabled)) {
            userName.setHint(getResources().getString(R.string.email_address_label));
        }

        // The same tab_pref value is written again in onResume, so it is restored each time this
        // screen comes back to the front.
        AppUtil.saveStringToPrefs(this, "tab_pref", "1");

        // These two strings are read once at creation, before the user types; sign-in reads the
        // EditTexts directly instead.
        userNamefield = userName.getText().toString();
        userPasswordfield = passWord.getText().toString();
        // The typeface is set to the default before the password transformation is applied, so the
        // masked text uses the default typeface.
        passWord.setTypeface(Typeface.DEFAULT);
        passWord.setTransformationMethod(new PasswordTransformationMethod());

        facebookLoginButton = (LoginButton) findViewById(R.id.login_button);
        // With Facebook sign-in enabled, fromfb is reset to false. If a Facebook token was stored
        // earlier, the cached profile keys are cleared; user_AccessToken and user_ID themselves
        // are left as they are.
        if (getResources().getBoolean(R.bool.isFacebookSignInEnabled)) {
            facebookLoginButton.setVisibility(View.VISIBLE);
            orAboveFB.setVisibility(View.VISIBLE);
            AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
            if (AppUtil.getStringToPrefs(getApplicationContext(), "user_AccessToken") != null) {
                AppUtil.saveStringToPrefs(this, "user_Email", null);
                AppUtil.saveStringToPrefs(this, "user_externalIdentifier", null);
                AppUtil.saveStringToPrefs(this, "user_FirstName", null);
                AppUtil.saveStringToPrefs(this, "user_Name", null);
                AppUtil.saveStringToPrefs(this, "user_Lastname", null);
                AppUtil.saveStringToPrefs(this, "user_Birthday", null);
                AppUtil.saveStringToPrefs(this, "user_Location", null);
                AppUtil.saveStringToPrefs(this, "user_Address", null);
            }
        }

        txtForgot = (TextView) findViewById(R.id.forgot_password);
        txtForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any running task is cancelled before the reset screen opens, so its completion
                // does not act on this screen in the background. The username typed so far is
                // passed on as the username extra.
                if (currentTask != null) {
                    currentTask.cancel(true);
                    currentTask = null;
                }
                EditText userName = (EditText) findViewById(R.id.username);
                Intent intentResetPassword = new Intent(SocialLogin.this, ResetPassword.class);
                intentResetPassword.putExtra("username", userName.getText().toString());
                startActivity(intentResetPassword);
            }
        });

        btn = (Button) findViewById(R.id.homebtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches start the HomeActivity action built from the package name, with
                // REORDER_TO_FRONT. That flag brings an existing instance forward instead of
                // stacking a new one.
                if (getResources().getBoolean(R.bool.order_takeout_navigation_drawer_enable)) {
                    Intent homePage = new Intent(getPackageName() + ".HomeActivity").addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(homePage);
                } else {
                    startActivity(new Intent(getPackageName() + ".HomeActivity").addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            }
        });
        // Same view id as btn above, read as a ToggleButton. It is shown pressed and made
        // non-clickable after the listener is set.
        homeToggleButton = (ToggleButton) findViewById(R.id.homebtn);
        homeToggleButton.setPressed(true);
        homeToggleButton.setClickable(false);

        btn = (Button) findViewById(R.id.locationbtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SocialLogin.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });

        // Choosing the bottom-bar buttons: third-party SSO enabled shows the SSO button.
        // Otherwise, with the rewards button disabled, the olo button is shown if that
        // configuration is on, and the embedded-browser button if not. With rewards enabled,
        // neither is wired.
        boolean isSSOSupportEnable = getResources().getBoolean(R.bool.is_third_party_sso_enabled);

        if (isSSOSupportEnable) {
            btn = (Button) findViewById(R.id.btnThirdPartySso);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bottom-bar index comes from a string resource parsed as an int and is
                    // used to look up the SSO model. The model's URLs and client id are validated,
                    // with the literal string "null" as the redirect argument. OloSSO then opens
                    // with that index under the MultiThiredParySsoApiPositionArg extra.
                    int position = AppUtil.parseInt(getResources().getString(R.string.bottom_bar_third_party_sso_index_position));
                    MultiThirdPartySSOModel model = MultiThirdPartApiDataHandler.GetInstance().
                            findMultiThirdPartySSOModelByPosition(position);

                    boolean isOloValid = AppUtil.validateOloUrl(SocialLogin.this, true, getResources().getBoolean(R.bool.is_third_party_sso_enabled),
                            model.getLoggedUrl(),model.getNonLoggedUrl(),"null",model.getClientId());
                    if (isOloValid) {
                        Intent oloSSO = new Intent(SocialLogin.this, OloSSO.class);
                        oloSSO.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        oloSSO.putExtra("MultiThiredParySsoApiPositionArg", position);
                        startActivity(oloSSO);
                    }
                }
            });

        } else if (!getResources().getBoolean(R.bool.is_bottombar_rewards_button_enabled)) {
            btn = (Button) findViewById(R.id.embeddedbrowserbtn);
            boolean isEmbeddedBrowserEnabled = getResources().getBoolean(R.bool.embedded_browser_enabled);
            boolean isOloSSOEnabled = getResources().getBoolean(R.bool.is_olo_configuration_enabled);
            Button oloBtn = (Button) findViewById(R.id.olossobtn);
            // The olo button takes precedence: when its configuration is on, the embedded-browser
            // button is neither shown nor wired here.
            if (isOloSSOEnabled) {
                oloBtn.setVisibility(View.VISIBLE);
                oloBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isOloValid = AppUtil.validateOloUrl(SocialLogin.this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled),
                                getResources().getString(R.string.olo_loggedin_url), getResources().getString(R.string.olo_non_loggedin_url), getResources().getString(R.string.olo_redirect_uri), getResources().getString(R.string.olo_sso_client_id));
                        if (isOloValid) {
                            Intent oloSSO = new Intent(SocialLogin.this, OloSSO.class);
                            oloSSO.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(oloSSO);
                        }
                    }
                });
            } else if (isEmbeddedBrowserEnabled) {
                btn.setVisibility(View.VISIBLE);                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With multi-SSO configured, MultiSSO opens without URL validation.
                        // Otherwise EmbeddedBrowser opens only if URLValidation.validateUrl
                        // returns true.
                        URLValidation urlValidation = new URLValidation(SocialLogin.this);
                        boolean isMultiSsoConfigured = getResources().getBoolean(R.bool.is_multisso_configured);
                        if (isMultiSsoConfigured) {
                            startActivity(new Intent(SocialLogin.this, MultiSSO.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                        } else {
                            if (urlValidation.validateUrl())
                                startActivity(new Intent(SocialLogin.this, EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                        }
                    }
                });
            }

        }

		/*Hide the accountbtn button*/
        btn = (Button) findViewById(R.id.accountbtn);
        btn.setVisibility(View.GONE);

        btn = (Button) findViewById(R.id.signin_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches build the same fields and start the same task. The fromfb flag
                // matters only later, in SignInTask.onPostExecute, where it triggers
                // ExternalAccountTask. Credentials are added only when the trimmed username is
                // non-empty, and external-account data only when a Facebook token is held.
                // Example: an empty username plus a token sends external data only.
                if (AppUtil.getBoolToPrefs(getApplicationContext(), "fromfb")) {
                    GuestAuthenticationFields fields = new GuestAuthenticationFields();
                    if (userName.getText().toString().trim().length() > 0) {
                        fields.setUsername(AppUtil.getEditTextValue(SocialLogin.this, R.id.username));
                        fields.setPassword(AppUtil.getEditTextValue(SocialLogin.this, R.id.password));
                    }
                    if (userAccessToken != null) {
                        fields.setExternalAccountCode(userID);
                        fields.setExternalIdentifier(getResources().getString(R.string.external_identifier));
                        fields.setExternalAccessToken(userAccessToken);
                    }
                    invalidInputPending = true;
                    // The one-argument SignInTask constructor replaces AppUtil.sPxAPI with a new
                    // client before execute runs.
                    currentTask = new SignInTask(fields).execute();

                } else {
                    GuestAuthenticationFields fields = new GuestAuthenticationFields();
                    if (userName.getText().toString().trim().length() > 0) {
                        fields.setUsername(AppUtil.getEditTextValue(SocialLogin.this, R.id.username));
                        fields.setPassword(AppUtil.getEditTextValue(SocialLogin.this, R.id.password));
                    }
                    if (userAccessToken != null) {
                        fields.setExternalAccountCode(userID);
                        fields.setExternalIdentifier(getResources().getString(R.string.external_identifier));
                        fields.setExternalAccessToken(userAccessToken);
                    }
                    invalidInputPending = true;
                    currentTask = new SignInTask(fields).execute();

                }
                // The keyboard is hidden after the task has started. The task's onPreExecute has
                // already run inside execute, so the loading UI is already on screen.
                View view = SocialLogin.this.getCurrentFocus();

                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        btn = (Button) findViewById(R.id.create_account);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting account creation drops the cached Facebook profile entries when a
                // Facebook token was stored.
                if (AppUtil.getStringToPrefs(getApplicationContext(), "user_AccessToken") != null) {
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Email", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_externalIdentifier", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_FirstName", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Name", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Lastname", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Birthday", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Location", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Address", null);
                }

                // Enrollment routing. When the reverse-enroll and plastic-card flags are equal
                // (both on or both off), a bottom sheet offers position 0 for AddCard and position
                // 1 for SignUpActivityDesign1 with IS_SIGNEDIN false. Reverse-enroll on with
                // plastic off goes straight to sign-up. Plastic on with reverse-enroll off goes to
                // AddCard.
                if ((getResources().getBoolean(R.bool.is_reverse_enroll_enabled) && getResources().getBoolean(R.bool.is_plastic_card_enabled))
                        || (!getResources().getBoolean(R.bool.is_reverse_enroll_enabled) && !getResources().getBoolean(R.bool.is_plastic_card_enabled))) {

                    ArrayList<String> signInOrOpenAnAccountArrayList = new ArrayList<>();
                    signInOrOpenAnAccountArrayList.add(getString(R.string.signin_frontpage_button));
                    signInOrOpenAnAccountArrayList.add(getString(R.string.join_button));

                    final BottomSheetComponent bottomSheetComponent = new BottomSheetComponent(SocialLogin.this, signInOrOpenAnAccountArrayList);
                    final BottomSheetDialog dialog = bottomSheetComponent.createListBottomSheet();

                    bottomSheetComponent.setOnItemClickListener(new BottomSheetComponent.OnItemClickListener() {
                        @Override
                        public void onItemClick(String item, int position) {
                            if (position == 0) {
                                startActivity(new Intent(SocialLogin.this, AddCard.class));
                            } else if (position == 1) {
                                Intent intent = new Intent(SocialLogin.this, SignUpActivityDesign1.class);
                                intent.putExtra(DrawerActivity.IS_SIGNEDIN, false);
                                startActivity(intent);
                            }
                            dialog.dismiss();
                        }

                        @Override
                        public void onSetTextValue(TextView txtview, int position, SpannableString item) {
                            // The popup text colour is applied as a span over the whole item, from
                            // 0 to its length, before the text is set.
                            item.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.poptextcolor)), 0, item.length(), 0);
                            txtview.setText(item);
                        }
                    });

                    dialog.show();

                } else if (getResources().getBoolean(R.bool.is_reverse_enroll_enabled)) {
                    if (!getResources().getBoolean(R.bool.is_plastic_card_enabled)) {
                        startActivity(new Intent(SocialLogin.this, SignUpActivityDesign1.class));
                    }
                } else {
                    startActivity(new Intent(SocialLogin.this, AddCard.class));
                }
            }
        });

        // Detects the soft keyboard from layout changes. heightDiff is the root view height minus
        // the visible frame height. Example: a root of 1920 px with 1860 px visible gives 60, so
        // the bar shows if enabled; with the keyboard up and 1100 px visible it gives 820, so the
        // bar hides. The 100 threshold is in raw pixels and is not scaled by density.
        final View activityRootView = findViewById(R.id.social_login);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        activityRootView.getWindowVisibleDisplayFrame(r);
                        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);

                        if (getResources().getBoolean(R.bool.is_bottombar_button_enabled) && heightDiff <= 100) {
                            bottomBar.setVisibility(View.VISIBLE);
                        } else {
                            bottomBar.setVisibility(View.GONE);
                        }
                    }
                });

        // These two values decide which loading UI every task uses. The dialog is built once here
        // and shown or dismissed again by each task.
        gifAvailable = AppUtil.isGifAvaialble(SocialLogin.this);
        design1Enabled = getResources().getBoolean(R.bool.is_design1_enabled);
        validSelectionDialog = AppUtil.showValidSelectionDialog(SocialLogin.this);

        // Two seconds after creation, any Facebook SDK session is logged out through
        // disconnectFromFacebook, so a token left from an earlier visit does not carry over.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    disconnectFromFacebook();
                }
            }
        }, 2000);

        // Read permissions the login button asks for. Email, birthday and location are optional
        // grants, so their graph fields can be absent.
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email",
                "user_birthday", "user_location"));
        // One CallbackManager serves both the login callback and shareDialog. It must exist before
        // those registrations and before onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton.setEnabled(true);
        // Each click disables the button and registers the login callback. The success, cancel and
        // error paths each re-enable the button when they finish.
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLoginButton.setEnabled(false);
                facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The token is kept only when the result carries one; otherwise
                        // userAccessToken keeps its earlier value.
                        if (loginResult != null && loginResult.getAccessToken() != null && loginResult.getAccessToken().getToken() != null) {
                            userAccessToken = loginResult.getAccessToken().getToken();
                        }
                        // The graph request runs asynchronously. Its callback stores the email and
                        // id, hides the Facebook button and starts the sign-in that combines any
                        // typed credentials with the token.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // A failed request answers with no object: nothing to sign in with.
                                        if (object == null) {
                                            AppUtil.showToast(SocialLogin.this, getString(R.string.unknown_error), false);
                                            return;
                                        }

                                        String user_Email;

                                        // optString returns an empty string for an absent key, so
                                        // the email, id, birthday, hometown and address values are
                                        // empty rather than null when the response lacks them.
                                        user_Email = object.optString("email");
                                        AppUtil.saveStringToPrefs(getApplicationContext(), "user_Email", user_Email);

                                        userID = object.optString("id");
                                        AppUtil.saveStringToPrefs(SocialLogin.this, "user_ID", userID);
                                        userBirthday = object.optString("birthday");
                                        userLocation = object.optString("hometown");
                                        userAddress = object.optString("address");

                                        facebookLoginButton.setVisibility(View.GONE);
                                        orAboveFB.setVisibility(View.GONE);

                                        // Builds the same fields as the sign-in button, but
                                        // invalidInputPending is not set here, so a PxException
                                        // from this sign-in goes through the enrollment and
                                        // linking branch of onPostExecute.
                                        GuestAuthenticationFields fields = new GuestAuthenticationFields();
                                        if (userName.getText().toString().trim().length() > 0) {
                                            fields.setUsername(AppUtil.getEditTextValue(SocialLogin.this, R.id.username));
                                            fields.setPassword(AppUtil.getEditTextValue(SocialLogin.this, R.id.password));
                                        }
                                        if (userAccessToken != null) {
                                            fields.setExternalAccountCode(userID);
                                            fields.setExternalIdentifier(getResources().getString(R.string.external_identifier));
                                            fields.setExternalAccessToken(userAccessToken);
                                        }
                                        currentTask = new SignInTask(fields).execute();
                                    }
                                });
                        // executeAsync returns at once, so the code below runs before onCompleted.
                        // The userID, birthday, location and address values saved there are
                        // whatever values those fields held before this request.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email,gender,birthday,picture");
                        request.setParameters(parameters);
                        request.executeAsync();


                        // The pending action is read and reset to NONE before anything else;
                        // neither named action does any work in the switch.
                        PendingAction previouslyPendingAction = pendingAction;
                        pendingAction = PendingAction.NONE;

                        switch (previouslyPendingAction) {
                            case POST_PHOTO:
                                break;
                            case POST_STATUS_UPDATE:
                                break;
                        }

                        // Profile copy: it runs only when the SDK holds a token and a current
                        // Profile. Fields are filled from the profile, and the user_* keys are
                        // written only while userAccessToken is non-null. The same block runs in
                        // onCancel, onError and profileTracker.
                        boolean hasAccessToken = AccessToken.getCurrentAccessToken() != null;


                        final Profile profile = Profile.getCurrentProfile();
                        if (hasAccessToken && profile != null) {
                            integrationId = getString(R.string.client_id);
                            externalIdentifier = getResources().getString(R.string.external_identifier);
                            userFullName = profile.getName();
                            userFirstName = profile.getFirstName();
                            userLastname = profile.getLastName();
                            if (userAccessToken != null) {
                                facebookLoginButton.setVisibility(View.GONE);
                                orAboveFB.setVisibility(View.GONE);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_AccessToken", userAccessToken);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_externalIdentifier", externalIdentifier);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_FirstName", userFirstName);

                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_ID", userID);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Name", userFullName);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Lastname", userLastname);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Birthday", userBirthday);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Location", userLocation);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Address", userAddress);
                            }
                        }

                        facebookLoginButton.setEnabled(true);

                    }

                    @Override
                    public void onCancel() {
                        // The cancelled dialog appears only when an action was pending, and that
                        // action is then cleared.
                        if (pendingAction != PendingAction.NONE) {
                            showCancelledDialog();
                            pendingAction = PendingAction.NONE;
                        }

                        boolean hasAccessToken = AccessToken.getCurrentAccessToken() != null;
                        final Profile profile = Profile.getCurrentProfile();
                        if (hasAccessToken && profile != null) {
                            integrationId = getString(R.string.client_id);
                            externalIdentifier = getResources().getString(R.string.external_identifier);
                            userFullName = profile.getName();
                            userFirstName = profile.getFirstName();
                            userLastname = profile.getLastName();
                            if (userAccessToken != null) {
                                facebookLoginButton.setVisibility(View.GONE);
                                orAboveFB.setVisibility(View.GONE);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_AccessToken", userAccessToken);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_externalIdentifier", externalIdentifier);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_FirstName", userFirstName);

                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_ID", userID);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Name", userFullName);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Lastname", userLastname);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Birthday", userBirthday);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Location", userLocation);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Address", userAddress);
                            }
                        }

                        facebookLoginButton.setEnabled(true);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Only an authorization failure with a pending action shows the cancelled
                        // dialog; other errors go straight to the profile copy and re-enable the
                        // button.
                        if (pendingAction != PendingAction.NONE && exception instanceof FacebookAuthorizationException) {
                            showCancelledDialog();
                            pendingAction = PendingAction.NONE;
                        }
                        boolean hasAccessToken = AccessToken.getCurrentAccessToken() != null;
                        final Profile profile = Profile.getCurrentProfile();
                        if (hasAccessToken && profile != null) {
                            integrationId = getString(R.string.client_id);
                            externalIdentifier = getResources().getString(R.string.external_identifier);
                            userFullName = profile.getName();
                            userFirstName = profile.getFirstName();
                            userLastname = profile.getLastName();
                            if (userAccessToken != null) {
                                facebookLoginButton.setVisibility(View.GONE);
                                orAboveFB.setVisibility(View.GONE);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_AccessToken", userAccessToken);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_externalIdentifier", externalIdentifier);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_FirstName", userFirstName);

                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_ID", userID);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Name", userFullName);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Lastname", userLastname);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Birthday", userBirthday);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Location", userLocation);
                                AppUtil.saveStringToPrefs(SocialLogin.this, "user_Address", userAddress);
                            }
                        }
                        facebookLoginButton.setEnabled(true);
                    }

                    // Shows a non-blocking alert whose only button just closes it.
                    private void showCancelledDialog() {
                        new AlertDialog.Builder(SocialLogin.this)
                                .setTitle(R.string.cancelled)
                                .setMessage(R.string.permission_not_granted)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                });
            }
        });

        // The share dialog uses the login's callbackManager, so the single forwarding call in
        // onActivityResult serves both flows.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(
                callbackManager,
                shareCallback);

        if (savedInstanceState != null) {

            // Restoring a saved sign-in: the client is read back from the bundle, and a SignInTask
            // is rebuilt with the two-argument constructor, which keeps that client rather than
            // making a new one. The rebuilt task is stored in currentTask; it is not executed
            // here.
            if (savedInstanceState.containsKey("task")) {
                String task = savedInstanceState.getString("task");
                GuestAuthenticationFields fields = (GuestAuthenticationFields)
                        savedInstanceState.getSerializable("fields");
                AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys
                        .PXCONTEXT_EXTRA);
                if (task.equals("SignInTask")) {
                    currentTask = new SignInTask(AppUtil.sPxAPI, fields);
                }
            }

            // onSaveInstanceState writes this key every time, so valueOf receives the name of an
            // enum constant.
            pendingAction = PendingAction.valueOf(savedInstanceState.getString(pendingActionKey));
        }

        // A client is created only if none was restored or left over, so later sign-in code finds
        // one.
        if (AppUtil.sPxAPI == null) {
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(SocialLogin.this);
        }
        // Constructing a ProfileTracker starts it, and onDestroy stops it. When the SDK's current
        // profile changes, it runs the same profile copy as the login callbacks and clears any
        // pending action.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile currentProfile) {
                boolean hasAccessToken = AccessToken.getCurrentAccessToken() != null;
                final Profile profile = Profile.getCurrentProfile();
                if (hasAccessToken && profile != null) {
                    integrationId = getString(R.string.client_id);
                    externalIdentifier = getResources().getString(R.string.external_identifier);
                    userFullName = profile.getName();
                    userFirstName = profile.getFirstName();
                    userLastname = profile.getLastName();
                    if (userAccessToken != null) {
                        facebookLoginButton.setVisibility(View.GONE);
                        orAboveFB.setVisibility(View.GONE);
                        AppUtil.saveStringToPrefs(SocialLogin.this, "user_AccessToken", userAccessToken);
                        AppUtil.saveStringToPrefs(SocialLogin.this, "user_externalIdentifier", externalIdentifier);
                        AppUtil.saveStringToPrefs(SocialLogin.this, "user_FirstName", userFirstName);

                        AppUtil.saveStringToPrefs(SocialLogin.this, "user_ID", userID);
                        AppUtil.saveStringToPrefs(SocialLogin.this, "user_Name", userFullName);
                        AppUtil.saveStringToPrefs(SocialLogin.this, "user_Lastname", userLastname);
                        AppUtil.saveStringToPrefs(SocialLogin.this, "user_Birthday", userBirthday);
                        AppUtil.saveStringToPrefs(SocialLogin.this, "user_Location", userLocation);
                        AppUtil.saveStringToPrefs(SocialLogin.this, "user_Address", userAddress);
                    }
                }

                PendingAction previouslyPendingAction = pendingAction;
                pendingAction = PendingAction.NONE;

                switch (previouslyPendingAction) {
                    case POST_PHOTO:
                        break;
                    case POST_STATUS_UPDATE:
                        break;
                }
            }
        };
        // Optional button art is looked up by resource name. When a name is absent, getIdentifier
        // gives 0 and getDrawable throws NotFoundException. Example: add_card_button_image present
        // means that image is used and the label is cleared; absent but generic_button_image
        // present means the generic image is used and the label kept; neither present leaves the
        // layout's background.
        final Resources resources = getResources();
        boolean addCardImageEnabled = true;
        boolean signInImageEnabled = true;
        Button btnAddCard = (Button) findViewById(R.id.create_account);
        Button btnSignIn = (Button) findViewById(R.id.signin_btn);
        Drawable drawable = null;
        try {
            drawable = resources.getDrawable(resources.getIdentifier("add_card_button_image",
                    "drawable", getPackageName()));
        } catch (Resources.NotFoundException exception) {
            addCardImageEnabled = false;
        }
        if (addCardImageEnabled) {
            btnAddCard.setBackgroundDrawable(drawable);
            btnAddCard.setText("");
        } else {
            boolean genericImageFound = true;
            try {
                drawable = resources.getDrawable(resources.getIdentifier("generic_button_image",
                        "drawable", getPackageName()));
            } catch (Resources.NotFoundException exception) {
                genericImageFound = false;
            }
            if (genericImageFound) {
                btnAddCard.setBackgroundDrawable(drawable);
            }
        }

        // The drawable is reset to null, then the same fallback runs for the sign-in button with
        // sign_in_button_image.
        drawable = null;
        try {
            drawable = resources.getDrawable(resources.getIdentifier("sign_in_button_image",
                    "drawable",
                    getPackageName()));
        } catch (Resources.NotFoundException exception) {
            signInImageEnabled = false;
        }
        if (signInImageEnabled) {
            btnSignIn.setBackgroundDrawable(drawable);
            btnSignIn.setText("");
        } else {
            boolean genericImageFound = true;
            try {
                drawable = resources.getDrawable(resources.getIdentifier("generic_button_image",
                        "drawable", getPackageName()));
            } catch (Resources.NotFoundException exception) {
                genericImageFound = false;
            }
            if (genericImageFound) {
                btnSignIn.setBackgroundDrawable(drawable);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tracker started in onCreate, so profile changes no longer call back into this
        // activity after it is destroyed.
        profileTracker.stopTracking();
    }

    /**
     * Logs the Facebook SDK session out. With no current token there is nothing to log out, so it
     * returns early.
     */
    private void disconnectFromFacebook() {

        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }
        LoginManager.getInstance().logOut();
    }

    /**
     * Hides the keyboard for whichever view has focus; it does nothing when no view is focused.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Non-cancelable choice shown after a failed sign-in. SIGN IN sets fromfb to true, so the next
     * successful sign-in also runs ExternalAccountTask to link the Facebook id. SIGN UP sets it to
     * false and opens sign-up with the ISFB extra set to true.
     */
    private void showFacebookLinkingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SocialLogin.this);
        builder.setTitle(getResources().getString(R.string.facebook_linking_title));
        builder.setMessage(getResources().getString(R.string.facebook_linking_description));
        builder.setCancelable(false);
        facebookLinkingShown = true;
        builder.setPositiveButton("SIGN IN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", true);
                dialogInterface.cancel();
            }
        });
        builder.setNegativeButton("SIGN UP", new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialogInterface, int which) {
                AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
                startActivity(new Intent(SocialLogin.this, SignUpActivityDesign1.class).putExtra("ISFB", true));
                dialogInterface.cancel();
            }
        });
        builder.show();
    }

    /**
     * Builds a hidden WebView on the application context with JavaScript and DOM storage on. It
     * loads nothing itself; the Olo tasks later load URLs into the webView field. On the first
     * finished page, and 2.5 s later, it dismisses the loading UI, saves the WebView state, marks
     * the matching key SUCCESS and hides the keyboard.
     */
    private void setupWebView() {
        webView = new WebView(getApplicationContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webViewLoaded = false;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                // only the first finished page marks the third-party session as ready
                if (!webViewLoaded) {
                    webViewLoaded = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (design1Enabled && gifAvailable) {
                                validSelectionDialog.dismiss();
                            } else if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            // webViewState is the Bundle created in SignInTask.onPostExecute; it
                            // is saved before being handed to the data handler.
                            webView.saveState(webViewState);
                            // The key is found by the URL of the first finished page. If no key
                            // matches that URL, no status is written.
                            MultiThirdPartyKey multiThirdPartyKey = MultiThirdPartApiDataHandler.GetInstance().findMultiThirdPartyKeyByWebUrl(url);
                            if (multiThirdPartyKey != null) {
                                MultiThirdPartApiDataHandler.GetInstance().putMultiThirdPartyApi(multiThirdPartyKey, MultiThirdPartApiStatus.SUCCESS, webViewState);
                            }
                            hideKeyboard();
                        }
                    }, 2500);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loading UI is dismissed on pause, so it is closed when another activity, such as
        // HomeActivity, comes to the front.
        if (design1Enabled && gifAvailable) {
            validSelectionDialog.dismiss();

        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Inherited drawer position; it and tab_pref are set again on every resume.
        currentPosition = 1;
        AppUtil.saveStringToPrefs(this, "tab_pref", "1");
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a running SignInTask is saved: its marker, its fields and the shared client, which
        // are stored as Serializable so onCreate can rebuild the task. Other task types are not
        // saved.
        if (currentTask != null) {
            if (currentTask instanceof SignInTask) {
                outState.putString("task", "SignInTask");
                outState.putSerializable("fields", ((SignInTask) currentTask).fields);
                outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA,
                        AppUtil.sPxAPI);
            }
        }

        super.onSaveInstanceState(outState);
        // Written after super, under pendingActionKey, on every save.
        outState.putString(pendingActionKey, pendingAction.name());
    }

    /**
     * Action waiting on a Facebook login. The callbacks read it and reset it to NONE, and it is
     * kept across recreation through pendingActionKey.
     */
    enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }

    PendingAction pendingAction = PendingAction.NONE;

    /**
     * Signs the guest in off the main thread. doInBackground returns the API's result on success,
     * the thrown exception on failure, or null when it was cancelled first; onPostExecute branches
     * on that type.
     */
    final class SignInTask extends AsyncTask<Void, Void, Object> {
        private final GuestAuthenticationFields fields;
        private String cardTemplateCode;

        /**
         * Replaces the static client with a new one, so every later user of AppUtil.sPxAPI,
         * including tasks already running, sees the new instance.
         */
        public SignInTask(GuestAuthenticationFields fields) {
            this.fields = fields;
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(SocialLogin.this);
        }

        /**
         * Used when restoring saved state; it keeps the supplied client instead of making a new
         * one.
         */
        public SignInTask(JalvivioAPI api, GuestAuthenticationFields fields) {
            this.fields = fields;
            AppUtil.sPxAPI = api;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When offline, a toast is shown and the task cancels itself before doInBackground
            // does any work; onCancelled then cleans up the loading UI and currentTask.
            if (!AppUtil.isConnected(SocialLogin.this)) {
                AppUtil.showToast(SocialLogin.this, getResources().getString(R.string.not_connected), true);
                cancel(true);
                return;
            } else {
                if (design1Enabled && gifAvailable) {
                    validSelectionDialog.show();
                } else {
                    if (progressDialog == null) {
                        progressDialog = AppUtil.showProgressDialog(SocialLogin.this, R.string.loading_title_label, R.string.loading_title_label, this);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SocialLogin.this);
                String serverKeyValue = preferences.getString("server_key", getString(R.string.server_selection_default));
                Resources resources = getResources();
                String[] cardTemplateCodes = resources.getStringArray(R.array.card_template_code);
                String[] serverUrls = resources.getStringArray(R.array.server_url);
                // Card template choice: the server_key preference (defaulting to a resource) is
                // compared with the first three server_url entries, and a match at index i picks
                // card_template_code[i]. Example: a value equal to server_url[1] gives
                // cardTemplateCodes[1]. No match leaves cardTemplateCode null.
                if (serverKeyValue.equals(serverUrls[0])) {
                    cardTemplateCode = cardTemplateCodes[0];
                } else if (serverKeyValue.equals(serverUrls[1])) {
                    cardTemplateCode = cardTemplateCodes[1];
                } else if (serverKeyValue.equals(serverUrls[2])) {
                    cardTemplateCode = cardTemplateCodes[2];
                }
            }
        }

        /**
         * Any exception is returned as the result instead of being thrown, so onPostExecute can
         * test its type on the main thread. A task cancelled before this runs returns null.
         */
        private Object signIn() {
            try {
                if (!isCancelled()) {
                    return AppUtil.sPxAPI.signIn(SocialLogin.this, cardTemplateCode, fields);
                }
            } catch (Exception exception) {
                return exception;
            }
            return null;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return signIn();
        }

        /**
         * Cancellation closes whichever loading UI is in use and releases currentTask.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (design1Enabled && gifAvailable) {
                validSelectionDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            currentTask = null;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The loading UI is dismissed before the result is examined, on success and failure
            // alike.
            super.onPostExecute(result);
            if (design1Enabled && gifAvailable) {
                validSelectionDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            String statusCode = "";
            String accountStatus = AppUtil.sPxAPI.returnAccountStatus();

            if (accountStatus != null && !accountStatus.isEmpty()) {

                // Parses the account status as comma-separated "key":"value" pairs, with quotes
                // removed. Example: "a":"INVALID_STATUS","b":"SUSPENDED" gives type INVALID_STATUS
                // and code SUSPENDED from the second pair. For a SUCCESS type the code comes from
                // the third pair instead.
                String statusType = accountStatus.split(",")[0].split(":")[1].replace("\"", "");

                if (statusType.toUpperCase().equals("INVALID_STATUS")) {
                    statusCode = accountStatus.split(",")[1].split(":")[1];
                    statusCode = statusCode.replace("\"", "");


                } else if (statusType.toUpperCase().equals("SUCCESS")) {
                    statusCode = accountStatus.split(",")[2].split(":")[1];
                    statusCode = statusCode.replace("\"", "");
                }
            }

            // A PxException first gets this handling: the invalid-input toast if a button sign-in
            // set the flag; otherwise the same enrollment routing as create_account, with the
            // linking dialog when both flags are equal. This is a separate if, so the type chain
            // below also runs for the same result.
            if (result instanceof PxException) {
                String exceptionMessage = ((PxException) result).getResponse();
                if (exceptionMessage.contains("authentication.no_matching_guests")) {

                }
                if (invalidInputPending) {
                    AppUtil.showToast(SocialLogin.this, getResources().getString(R.string.invalid_user_input), false);
                    invalidInputPending = false;
                } else if ((getResources().getBoolean(R.bool.is_reverse_enroll_enabled) && getResources().getBoolean(R.bool.is_plastic_card_enabled))
                        || (!getResources().getBoolean(R.bool.is_reverse_enroll_enabled) && !getResources().getBoolean(R.bool.is_plastic_card_enabled))) {

                    showFacebookLinkingDialog();

                } else if (getResources().getBoolean(R.bool.is_reverse_enroll_enabled)) {
                    if (!getResources().getBoolean(R.bool.is_plastic_card_enabled)) {
                        startActivity(new Intent(SocialLogin.this, SignUpActivityDesign1.class));
                    }
                } else {
                    startActivity(new Intent(SocialLogin.this, AddCard.class));
                }
            }
            // When more authentication fields are needed, the add-card section title changes, each
            // method's required fields are displayed and a toast asks for them.
            if (result instanceof PxInsufficientAuthInfoException) {
                List<AuthenticationMethod> authenticationMethods = ((PxInsufficientAuthInfoException) result).getAuthenticationMethods();
                TextView add_card_section_title = (TextView) findViewById(R.id.add_card_section_title);
                add_card_section_title.setText(R.string.add_card_section_title_post);
                if (authenticationMethods != null) {
                    for (AuthenticationMethod method : authenticationMethods) {
                        List<String> requiredAuthFields = method.getRequiredFields();
                        AppUtil.displayFields(SocialLogin.this, requiredAuthFields);
                    }
                }
                AppUtil.showToast(SocialLogin.this, getString(R.string.more_auth_fields_required), false);
            } else if (result instanceof PxInvalidInputsException) {
                AppUtil.showToast(SocialLogin.this, getResources().getString(R.string.invalid_user_input), false);
            } else if (result instanceof Exception) {
                if (statusCode != "") {
                    if (statusCode.toUpperCase().equals("TERMINATED")) {
                        AppUtil.showToast(SocialLogin.this, "Your account has been terminated", false);
                    } else if (statusCode.toUpperCase().equals("SUSPENDED")) {
                        AppUtil.showToast(SocialLogin.this, "Your account has been suspended", false);
                    } else {
                        AppUtil.showToast(SocialLogin.this, AppUtil.mapError(SocialLogin.this, ((Exception) result).getMessage()), false);
                    }
                }
            } else {
                if (statusCode != "") {
                    if (statusCode.toUpperCase().equals("TERMINATED")) {
                        AppUtil.showToast(SocialLogin.this, "Your account has been terminated", false);
                    } else if (statusCode.toUpperCase().equals("SUSPENDED")) {
                        AppUtil.showToast(SocialLogin.this, "Your account has been suspended", false);

                    }
                }
                // Success path. It clears the cached Facebook profile entries if a token was
                // stored, links the Facebook id when fromfb is set, and starts a fresh
                // webViewState before the SSO preload below.
                AccountInformation accountInformation = (AccountInformation) result;
                final Resources resources = getResources();
                if (AppUtil.getStringToPrefs(getApplicationContext(), "user_AccessToken") != null) {
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Email", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_externalIdentifier", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_FirstName", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Name", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Lastname", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Birthday", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Location", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Address", null);
                }
                if (AppUtil.getBoolToPrefs(getApplicationContext(), "fromfb")) {
                    new ExternalAccountTask().execute();
                }
                webViewState = new Bundle();
                // Preloading runs only for third-party SSO with preload enabled and at least one
                // model. Every deduplicated model is first marked PROGRESS under its logged URL,
                // or under its non-logged URL when the logged one is empty. Then one auth-grant
                // task starts per deduplicated model, with that URL.
                if (resources.getBoolean(R.bool.is_third_party_sso_enabled) && getResources().getBoolean(R.bool.is_thirdparty_sso_preload_enabled)
                        && !MultiThirdPartApiDataHandler.GetInstance().getMultiThirdPartySSOModelsRemoveDeplicateAndNull().isEmpty()) {

                    for (MultiThirdPartySSOModel multiThirdPartySSOModel : MultiThirdPartApiDataHandler.GetInstance().getMultiThirdPartySSOModelsRemoveDeplicateAndNull()) {
                        String requestAuthGrantUrl = "";
                        if (!TextUtils.isEmpty(multiThirdPartySSOModel.getLoggedUrl())) {
                            requestAuthGrantUrl = multiThirdPartySSOModel.getLoggedUrl();
                        } else {
                            requestAuthGrantUrl = multiThirdPartySSOModel.getNonLoggedUrl();
                        }
                        MultiThirdPartApiDataHandler.GetInstance().putMultiThirdPartyApi(multiThirdPartySSOModel.getClientId(), multiThirdPartySSOModel.getClientSecret(), requestAuthGrantUrl, MultiThirdPartApiStatus.PROGRESS);
                    }

                    for (MultiThirdPartySSOModel currentSSOModel : MultiThirdPartApiDataHandler.GetInstance().getMultiThirdPartySSOModelsRemoveDeplicateAndNull()) {
                        // execute runs each task's onPreExecute on this thread right away, so each
                        // one shows or reuses the loading UI before this method continues.
                        new ThirdPartySsoAuthTask(currentSSOModel.getClientId(), currentSSOModel.getClientSecret(), TextUtils.isEmpty(currentSSOModel.getLoggedUrl()) ? currentSSOModel.getNonLoggedUrl() : currentSSOModel.getLoggedUrl()).execute();
                    }
                }
                // SSO sign-in reuses this sign-in's fields, and only when SSO is configured
                // without the olo configuration.
                if (resources.getBoolean(R.bool.is_sso_configured) && !resources.getBoolean(R.bool.is_olo_configuration_enabled)) {
                    currentTask = new SsoSignInTask(fields).execute();
                }

                webViewState = new Bundle();
                // The auth-grant task starts only when the olo configuration is on and its URLs
                // pass validation. Its onPostExecute runs after this method returns, so a WebView
                // set up further down already exists by then.
                if (resources.getBoolean(R.bool.is_olo_configuration_enabled) && AppUtil.validateOloUrl(SocialLogin.this, false, getResources().getBoolean(R.bool.is_olo_configuration_enabled),
                        getResources().getString(R.string.olo_loggedin_url), getResources().getString(R.string.olo_non_loggedin_url), getResources().getString(R.string.olo_redirect_uri), getResources().getString(R.string.olo_sso_client_id))) {
                    String oloSsoId = getResources().getString(R.string.olo_sso_client_id);
                    String oloSsoSecret = getResources().getString(R.string.olo_sso_client_secret);
                    currentTask = new OloAuthGrantTask(oloSsoId, oloSsoSecret).execute();
                }
                // An unregistered account goes to sign-up. A registered one clears the stored card
                // and check-in values and sets up the hidden WebView, either for third-party SSO
                // or for the olo configuration without SSO when its URLs validate.
                if (!accountInformation.isRegistered()) {
                    startActivity(new Intent(SocialLogin.this, SignUpActivityDesign1.class));
                } else {
                    AppUtil.saveStringToPrefs(SocialLogin.this, "loc_printed_card_number", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "printed_card_number", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "corporate_checkin", null);
                    if (resources.getBoolean(R.bool.is_third_party_sso_enabled)) {
                        setupWebView();
                    }
                    if(!resources.getBoolean(R.bool.is_sso_configured) && resources.getBoolean(R.bool.is_olo_configuration_enabled)) {
                        boolean isOloValid = AppUtil.validateOloUrl(SocialLogin.this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled),
                                getResources().getString(R.string.olo_loggedin_url),
                                getResources().getString(R.string.olo_non_loggedin_url),
                                getResources().getString(R.string.olo_redirect_uri),
                                getResources().getString(R.string.olo_sso_client_id));
                        if (isOloValid) {
                            setupWebView();
                        }
                    }
                }
                // Drops the reference to any task started above. Those tasks keep running and set
                // currentTask to null themselves when they finish.
                currentTask = null;
                // With the navigation drawer on, RetrieveUserInformationName runs; otherwise
                // HomeActivity is opened by its action name.
                if (getResources().getBoolean(R.bool.order_takeout_navigation_drawer_enable)) {
                    new RetrieveUserInformationName().execute();
                } else {
                    Intent homeActivity = new Intent(getPackageName() + ".HomeActivity");
                    startActivity(homeActivity);
                }
                try {
                    // Stores the Facebook id per card. Example: card number 123 gives the key
                    // fbId_usercard-123. A NullPointerException from this lookup is ignored, so no
                    // key is written.
                    AppUtil.saveStringToPrefs(SocialLogin.this, "fbId_usercard-" + AppUtil.sPxAPI.getCardNumber(), userID);
                } catch (NullPointerException ignore) {
                }
            }
            // Cleared for every result type, so a finished sign-in no longer counts as the current
            // task.
            currentTask = null;
        }
    }

    /**
     * Links the Facebook user id to the signed-in account. The list is built on the main thread
     * from the stored user_ID and the external_identifier resource, then sent in the background as
     * an add through editExternalAccounts with integrationId. Failures are only logged, the result
     * is always null and nothing is shown to the user.
     */
    private final class ExternalAccountTask extends AsyncTask<Void, Void, Object> {
        ArrayList<ExternalAccount> externalAccounts = new ArrayList<ExternalAccount>();
        ExternalAccount externalAccount = new ExternalAccount();

        @Override
        protected void onPostExecute(final Object result) {

            super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String user_id = null;
            try {
                // If no user_ID is stored, the toString call fails, the exception is printed and
                // the account code stays null.
                user_id = AppUtil.getStringToPrefs(SocialLogin.this, "user_ID").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            externalAccount.setAccountCode(user_id);
            externalAccount.setIntegration(getResources().getString(R.string.external_identifier));
            externalAccounts.add(externalAccount);
        }

        private Object addExternalAccount() {
            try {
                AppUtil.sPxAPI.editExternalAccounts(getApplicationContext(), integrationId, "add", externalAccounts);
            } catch (PxException e) {
                e.printStackTrace();
            } catch (PxInsufficientTokenScopeException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (PxInvalidTokenException e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected Object doInBackground(Void... params) {
            return addExternalAccount();
        }
    }

    /**
     * Signs in through the SSO client with the same fields and the account_read user_read scope.
     * It shows the same loading UI as SignInTask and finds its card template by the same
     * server-key lookup. Exceptions from signInSSO are swallowed, and the result is always null.
     */
    private final class SsoSignInTask extends AsyncTask {
        public GuestAuthenticationFields mFields;
        private String cardTemplateCode;

        public SsoSignInTask(GuestAuthenticationFields fields) {
            mFields = fields;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(SocialLogin.this)) {
                AppUtil.showToast(SocialLogin.this, getResources().getString(R.string.not_connected), true);
                cancel(true);
                return;
            } else {
                if (design1Enabled && gifAvailable) {
                    validSelectionDialog.show();
                } else {
                    if (progressDialog == null) {
                        progressDialog = AppUtil.showProgressDialog(SocialLogin.this, R.string.loading_title_label, R.string.loading_title_label, this);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SocialLogin.this);
                String serverKey = preferences.getString("server_key", getString(R.string.server_selection_default));
                Resources resources = getResources();
                String[] cardTemplateCodes = resources.getStringArray(R.array.card_template_code);
                String[] serverUrls = resources.getStringArray(R.array.server_url);
                if (serverKey.equals(serverUrls[0])) {
                    cardTemplateCode = cardTemplateCodes[0];
                } else if (serverKey.equals(serverUrls[1])) {
                    cardTemplateCode = cardTemplateCodes[1];
                } else if (serverKey.equals(serverUrls[2])) {
                    cardTemplateCode = cardTemplateCodes[2];
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                AppUtil.sPxAPI.signInSSO(SocialLogin.this, cardTemplateCode, mFields, getString(R.string.sso_client_id), getString(R.string.sso_client_secret), "account_read user_read");
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Dismissal is skipped while the activity is finishing. Example: with design1Enabled
            // and gifAvailable true and the activity finishing, control falls to the else branch,
            // whose own isFinishing check also fails, so nothing is dismissed.
            if (design1Enabled && gifAvailable && (!isFinishing())) {
                validSelectionDialog.dismiss();
            } else {
                if (!isFinishing() && progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            currentTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (design1Enabled && gifAvailable) {
                validSelectionDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            currentTask = null;
        }

    }

    /**
     * Keeps navigation inside the same WebView: each requested URL is loaded into it and true is
     * returned, so no outside browser opens.
     */
    public class WebViewController extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }
    }

    /**
     * Fetches an auth grant for one third-party SSO model and opens that model's URL in a new
     * hidden WebView. The URL is registered under the client id and the URL as it was before
     * substitution.
     */
    private final class ThirdPartySsoAuthTask extends AsyncTask<Void, Void, Object> {

        JSONObject authGrantResponse = null;
        String clientId;
        String clientSecret;
        String loggedUrl;

        ThirdPartySsoAuthTask(String clientId, String clientSecret, String loggedUrl) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.loggedUrl = loggedUrl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Offline handling and loading UI work the same way as in SignInTask; the progress
            // dialog is created only if none is showing.
            if (!AppUtil.isConnected(SocialLogin.this)) {
                AppUtil.showToast(SocialLogin.this, getResources().getString(R.string.not_connected), true);
                cancel(true);
                return;
            } else {
                if (design1Enabled && gifAvailable) {
                    validSelectionDialog.show();
                } else {
                    if (progressDialog == null) {
                        progressDialog = AppUtil.showProgressDialog(SocialLogin.this, R.string.loading_title_label, R.string.loading_title_label, this);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            }
        }

        /**
         * A PxException is returned so onPostExecute can show its message. Other exceptions are
         * printed and leave authGrantResponse null, so onPostExecute does nothing for them.
         */
        private Object fetchAuthGrant() {
            try {
                authGrantResponse = AppUtil.sPxAPI.requestAuthGrant(getApplicationContext(), clientId, clientSecret);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PxException pxException) {
                return pxException;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return authGrantResponse;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return fetchAuthGrant();
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            // currentTask is cleared as soon as the result arrives. On success the loading UI is
            // not dismissed here.
            currentTask = null;
            if (result instanceof PxException) {
                if (design1Enabled && gifAvailable) {
                    validSelectionDialog.dismiss();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                AppUtil.showToast(SocialLogin.this, ((PxException) result).getMessage(), false);
            }
            if (authGrantResponse != null) {
                if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                    PxDatabase pxDatabase = new PxDatabase(getApplicationContext());
                    String refreshToken = pxDatabase.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());
                    MultiThirdPartyKey multiThirdPartyKey = MultiThirdPartApiDataHandler.GetInstance().findMultiThirdPartyKeyByRequestAuthGrantUrl(loggedUrl);
                    String loggedUrlTemplate = null;
                    if (loggedUrl != null && authGrantResponse != null) {
                        try {
                            loggedUrlTemplate = loggedUrl;
                            // Every case-insensitive XXX in the URL is replaced with the
                            // authorizationGrant value. Example: p?g=xxx with grant G1 becomes
                            // p?g=G1. If the response lacks that key, the JSONException is printed
                            // and the unreplaced URL loads.
                            loggedUrl = loggedUrl.replaceAll("(?i)XXX", authGrantResponse.getString("authorizationGrant"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (multiThirdPartyKey != null) {
                        MultiThirdPartApiDataHandler.GetInstance().updateMultiThirdPartyKey(multiThirdPartyKey, loggedUrl);
                    }
                    // A new WebView is assigned to the shared webView field, so the WebView set up
                    // last is the one the Olo token tasks load into.
                    webView = new WebView(getApplicationContext());
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.setWebViewClient(new WebViewController());
                    webView.loadUrl(loggedUrl);
                    MultiThirdPartApiDataHandler.GetInstance().putMultiThirdPartyApi(clientId, loggedUrlTemplate, webView);
                }
            }
        }
    }

    /**
     * Requests an auth grant for the Olo client. On success it goes on to the third-party
     * logged-in page, opening home, or to the Olo token request.
     */
    private final class OloAuthGrantTask extends AsyncTask<Void, Void, Object> {

        /**
         * Grant returned by requestAuthGrant. The success branches of onPostExecute check this
         * field, not the result object, and a null value sends onPostExecute to its else branch.
         */
        JSONObject authGrantResponse = null;
        String clientId;
        String clientSecret;

        OloAuthGrantTask(String clientId, String clientSecret) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(SocialLogin.this)) {
                AppUtil.showToast(SocialLogin.this, getResources().getString(R.string.not_connected), true);
                cancel(true);
                return;
            } else {
                if (design1Enabled && gifAvailable) {
                    validSelectionDialog.show();
                } else {
                    if (progressDialog == null) {
                        progressDialog = AppUtil.showProgressDialog(SocialLogin.this, R.string.loading_title_label, R.string.loading_title_label, this);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            }
        }

        /**
         * Same error handling as ThirdPartySsoAuthTask: a PxException is returned, while other
         * failures are logged and leave the grant null.
         */
        private Object fetchAuthGrant() {
            try {
                authGrantResponse = AppUtil.sPxAPI.requestAuthGrant(getApplicationContext(), clientId, clientSecret);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PxException pxException) {
                return pxException;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return authGrantResponse;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return fetchAuthGrant();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (design1Enabled && gifAvailable) {
                validSelectionDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            currentTask = null;
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            // Cleared before branching. The OloSsoTokenTask started below becomes the next
            // currentTask.
            currentTask = null;
            if (result instanceof PxException) {
                if (design1Enabled && gifAvailable) {
                    validSelectionDialog.dismiss();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                AppUtil.showToast(SocialLogin.this, ((PxException) result).getMessage(), false);
            }
            if (authGrantResponse != null) {
                if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                    PxDatabase pxDatabase = new PxDatabase(getApplicationContext());
                    String refreshToken = pxDatabase.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());
                    // The "(?i)XXX" placeholder in the logged-in URL is replaced with the stored
                    // third-party refresh token for the current card. Without a WebView (an
                    // unregistered account) or a stored token nothing loads.
                    if (webView != null && refreshToken != null) {
                        String loggedInUrl = getResources().getString(R.string.third_party_sso_loggedin_url).replaceAll("(?i)XXX", refreshToken);
                        webView.loadUrl(loggedInUrl);
                    }
                    // No OloSsoTokenTask follows to open home, so it opens here.
                    AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
                    startActivity(new Intent(getPackageName() + ".HomeActivity"));
                } else {
                    // Without third-party SSO the grant is exchanged for an access token, using
                    // the olo client id and secret resources.
                    currentTask = new OloSsoTokenTask(getResources().getString(R.string.olo_sso_client_id),
                            getResources().getString(R.string.olo_sso_client_secret)).execute();
                }
            } else {
                // When the grant is null, the loading UI is dismissed and no further task starts.
                if (design1Enabled && gifAvailable) {
                    validSelectionDialog.dismiss();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                }
            }
        }
    }

    /**
     * Exchanges the olo client credentials, redirect URI and card template code for an access
     * token, then loads the logged-in page into the hidden WebView and opens HomeActivity. It
     * shows no loading UI of its own; on failure it dismisses the one already showing.
     */
    private final class OloSsoTokenTask extends AsyncTask<Void, Void, Object> {

        private String clientId;
        private String clientSecret;
        private String cardTemplateCode;
        private String redirectUri;
        private String oloAccessToken;

        public OloSsoTokenTask(String clientId, String clientSecret) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            redirectUri = getResources().getString(R.string.olo_redirect_uri);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Offline handling matches the other tasks; the card template is found by the same
            // server-key lookup as in SignInTask.
            if (!AppUtil.isConnected(SocialLogin.this)) {
                AppUtil.showToast(SocialLogin.this, getResources().getString(R.string.not_connected), true);
                cancel(true);
                return;
            } else {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SocialLogin.this);
                String serverKeyValue = preferences.getString("server_key", getString(R.string.server_selection_default));
                Resources resources = getResources();
                String[] cardTemplateCodes = resources.getStringArray(R.array.card_template_code);
                String[] serverUrls = resources.getStringArray(R.array.server_url);
                if (serverKeyValue.equals(serverUrls[0])) {
                    cardTemplateCode = cardTemplateCodes[0];
                } else if (serverKeyValue.equals(serverUrls[1])) {
                    cardTemplateCode = cardTemplateCodes[1];
                } else if (serverKeyValue.equals(serverUrls[2])) {
                    cardTemplateCode = cardTemplateCodes[2];
                }
            }
        }

        /**
         * Every exception, PxException included, is returned as the result, so onPostExecute
         * reports it through mapError.
         */
        private Object requestOloToken() {
            try {
                oloAccessToken = AppUtil.sPxAPI.oloSSOAccessToken(SocialLogin.this, clientId, clientSecret, redirectUri, cardTemplateCode);
            } catch (PxException pxException) {
                return pxException;
            } catch (Exception e) {
                return e;
            }
            return oloAccessToken;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return requestOloToken();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (design1Enabled && gifAvailable) {
                validSelectionDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            currentTask = null;
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            currentTask = null;
            if (result instanceof Exception) {
                if (design1Enabled && gifAvailable) {
                    validSelectionDialog.dismiss();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                AppUtil.showToast(SocialLogin.this, AppUtil.mapError(SocialLogin.this, ((Exception) result).getMessage()), false);
            } else {
                // With a token, it is stored first. With third-party SSO on, the logged-in URL
                // gets the stored refresh token and a fixed 300 expiry; example: token R gives
                // ?code=R&expires_in=300. Otherwise the olo page loads with the token in the
                // X-Olo-ExternalToken header, but only when a WebView exists.
                if (oloAccessToken != null) {
                    AppUtil.updateOloAccessToken(SocialLogin.this, oloAccessToken);
                    if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                        PxDatabase pxDatabase = new PxDatabase(getApplicationContext());
                        String refreshToken = pxDatabase.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());
                        webView.loadUrl(getResources().getString(R.string.third_party_sso_loggedin_url) + "?code=" + refreshToken + "&expires_in=300");
                    } else {
                        Map<String, String> httpHeader = new HashMap<>();
                        httpHeader.put("X-Olo-ExternalToken", oloAccessToken);
                        if (webView != null) {
                            webView.loadUrl(getResources().getString(R.string.olo_loggedin_url), httpHeader);
                        }
                    }
                    // Each branch clears fromfb and starts the HomeActivity action the same way,
                    // so the home-screen and drawer flags do not change the outcome.
                    if (getResources().getBoolean(R.bool.is_home_screen_enabled)) {
                        AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
                        if (getResources().getBoolean(R.bool.order_takeout_navigation_drawer_enable)) {
                            Intent homePage = new Intent(getPackageName() + ".HomeActivity");
                            startActivity(homePage);
                        } else {
                            startActivity(new Intent(getPackageName() + ".HomeActivity"));
                        }
                    } else {
                        AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
                        startActivity(new Intent(getPackageName() + ".HomeActivity"));
                    }
                } else {
                    // A null token with no exception only closes the loading UI, and the user
                    // stays on this screen.
                    if (design1Enabled && gifAvailable) {
                        validSelectionDialog.dismiss();
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                }
            }
        }
    }

}
