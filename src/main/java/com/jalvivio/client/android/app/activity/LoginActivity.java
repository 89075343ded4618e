/*
 * Runs the login screen: it builds a username and password form sized from the screen metrics,
 * updates the login button's enabled state on each edit, and submits the credentials through
 * SignInTask on a background thread. The sign-in result, together with the account status string
 * read back from the shared API object in AppUtil.sPxAPI, decides between an error toast, a
 * redirect to a card or sign-up screen, and the success path. On success, chained AsyncTasks may
 * link an external account, sign in to SSO, request Olo or third-party auth grants and an Olo
 * access token, and preload logged-in pages into off-screen WebViews whose saved state is recorded
 * in MultiThirdPartApiDataHandler. The tasks share the activity's progress or selection dialog,
 * the currentTask slot, the webView field and its once-only load flag, and several success routes
 * end by opening the package's HomeActivity.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toolbar;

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
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends DrawerActivity {

    /**
     * Sign-up prompt, which carries a clickable span, and the forgot-password link; both get
     * padding from the screen-size margins and take the secondary typeface when it loads.
     */
    TextView registerPromptView,forgotPasswordView;

    /**
     * Login submit control, a TextView used as a button; updateLoginButton switches its enabled
     * state and its background drawable together.
     */
    private TextView loginButton;

    /**
     * Row that holds the password field; only its margins and padding are set here.
     */
    private LinearLayout passwordRow;

    /**
     * Credential inputs; textWatcher is attached to both, so any edit in either one re-runs
     * updateLoginButton.
     */
    EditText usernameView,passwordView;

    /**
     * The task last started through this slot, kept so the forgot-password link can cancel it; the
     * sign-in and SSO tasks set it back to null when they finish or are cancelled, and a finishing
     * task may store the next one here.
     */
    AsyncTask<?, ?, ?> currentTask;

    /**
     * Progress dialog used when the selection dialog is not; the first task's onPreExecute creates
     * it lazily and every dismissal sets it to null, so the null check is what stops a second
     * dialog from opening.
     */
    ProgressDialog progressDialog;

    /**
     * Set true just before each sign-in task starts; a PxException result with it true shows the
     * invalid-input toast and resets it to false, while false sends that result to the card or
     * sign-up routing.
     */
    Boolean submitted = false;

    /**
     * Read from resources in onCreate; when true the username must be a valid email address,
     * otherwise it must be at least six characters.
     */
    private boolean emailAsUsernameEnabled = false;

    /**
     * Result of the last emailValidator call made by updateLoginButton.
     */
    boolean emailValid;

    /**
     * Username and password text copied once in onCreate, before the user has typed anything.
     */
    public String userNamefield,userPasswordfield;

    /**
     * When userAccessToken is non-null, the login click adds userID, this token and the configured
     * external identifier to the sign-in fields; integrationId is passed to editExternalAccounts.
     */
    public String userAccessToken,userID,integrationId;

    /**
     * Off-screen WebView that preloads a logged-in page; it is created on the success paths and
     * loaded by the grant or access-token tasks.
     */
    WebView webView;
    /**
     * State of the preloaded page, saved from webView after it loads and stored with the matching
     * third-party key.
     */
    Bundle savedState;
    /**
     * webPageLoaded makes each WebView client act only on its first onPageFinished and is reset to
     * false before every new client is attached; designOneEnabled picks which forgot-password
     * screen opens.
     */
    boolean webPageLoaded = false, signInRefreshEnabled,designOneEnabled;

    boolean secondaryFlag = false,pendingFlag = false;

    /**
     * width and height are the display size in pixels, captured at the start of onCreate; all
     * padding and margins on the form are fractions of them.
     */
    protected int orientation,height,width;
    /**
     * Drawable looked up by name for the form background; it stays null when that resource does
     * not exist.
     */
    Drawable backgroundDrawable = null;

    /**
     * Only afterTextChanged acts, re-checking the login button once each edit is applied to either
     * field.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateLoginButton();
        }
    };

    //font related variable declaration
    String primaryFontName,secondaryFontName,headerFontName;
    Typeface primaryTypeface,secondaryTypeface,headerTypeface;
    InputStream primaryFontStream,secondaryFontStream,headerFontStream;
    /**
     * Custom loading dialog built in onCreate; every task shows or dismisses it in place of
     * progressDialog only when both showsSelectionDialog and gifAvailable are true.
     */
    Dialog selectionDialog;
    boolean gifAvailable;
    boolean showsSelectionDialog;

    /**
     * Applies the header typeface to the login button and title when isOloEnabled, otherwise the
     * primary one. onCreate calls it after the primary font and again after the header font loads,
     * so the header-font call comes last and sets the final typeface.
     */
    private void applyTypefaces(){
        if(isOloEnabled){
            loginButton.setTypeface(headerTypeface);
            titleTextView.setTypeface(headerTypeface);
        }else{
            loginButton.setTypeface(primaryTypeface);
            titleTextView.setTypeface(primaryTypeface);
        }

    }

    /**
     * Recomputes the button state from the current text; it runs once from onCreate and then after
     * every edit through textWatcher. The background resource is swapped with the enabled flag so
     * the button's look matches whether a tap will submit.
     */
    private void updateLoginButton() {
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString().trim();
        emailValid = emailValidator(username);
     // Both trimmed fields must be non-empty. For example, with email mode off, "user01" with any
     // password enables the button and "user" does not; with email mode on, "user01" fails because
     // emailValidator rejects it.
     if (!username.equals("") && !password.equals("") && ((username.length() >= 6 && !emailAsUsernameEnabled) || (emailAsUsernameEnabled && emailValid) )) {
             loginButton.setEnabled(true);
             loginButton.setBackgroundResource(R.drawable.button_primary_color_bg);
        } else {
             loginButton.setEnabled(false);
            loginButton.setBackgroundResource(R.drawable.button_low_contrast_color_bg);

        }
    }

    public boolean emailValidator(String email)
    {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Builds the form in this order: screen size, inherited title bar and drawer setup, view
     * lookup, background, listeners, size-based margins, the sign-up span, click handlers, the
     * username mode, and last the fonts. Later steps change views set up by earlier ones, such as
     * the button state at the username-mode step.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen size in pixels from the default display; every margin set below is derived from
        // these two values.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        // The login screen keeps the navigation drawer locked closed and, just below, hides its
        // toggle icon.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        LayoutInflater inflater = (LayoutInflater) LoginActivity.this.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The login layout is inflated without a parent and then added to the inherited
        // frameLayout at index 0, ahead of its existing children.
        View loginView = inflater.inflate(R.layout.login_activity, null, false);

        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.new_register_primary_color)));
        btn_drawerIcon.setVisibility(View.GONE);
        ((Toolbar)actionBarView.getParent()).setContentInsetsAbsolute(0, 0);
        // Title text, colours and header background use the inherited title views; the title text
        // is the fixed word Login rather than a resource.
        titleTextView.setText("Login");
        titleTextView.setTextColor(getResources().getColor(R.color.high_contrast_color));
        headerView.setBackgroundColor(ContextCompat.getColor(this, R.color.new_register_primary_color));
        frameLayout.addView(loginView, 0);

        // Build-time switches read from resources: designOneEnabled chooses the forgot-password
        // screen, and signInRefreshEnabled is only read here.
        designOneEnabled =  getResources().getBoolean(R.bool.is_design1_enabled);
        signInRefreshEnabled =  getResources().getBoolean(R.bool.is_Signin_refresh_enabled);

        ImageView loginHeader = (ImageView) findViewById(R.id.img_login);
        registerPromptView = (TextView) findViewById(R.id.donthave);
        usernameView = (EditText) findViewById(R.id.username);
        passwordView = (EditText) findViewById(R.id.password);
        forgotPasswordView = (TextView) findViewById(R.id.txt_forgot_password);
        LinearLayout emailPasswordLayout = (LinearLayout) findViewById(R.id.llemailandpwd);
        passwordRow = (LinearLayout) findViewById(R.id.llpassword);

        loginButton = (TextView) findViewById(R.id.txtLogin);
        // getIdentifier returns 0 when no drawable has this name, and getDrawable(0) then throws
        // Resources.NotFoundException, so a missing image falls back to the plain background
        // colour.
        try {
            Resources res = getResources();
            int resourceId = res.getIdentifier("login_screen_bg_img", "drawable",
                    getPackageName());
            backgroundDrawable = res.getDrawable(resourceId);
            emailPasswordLayout.setBackgroundDrawable(backgroundDrawable);
        } catch (Resources.NotFoundException e) {
            emailPasswordLayout.setBackgroundColor(getResources().getColor(R.color.background_color));
        }

        // Attached before the first updateLoginButton call so the initial state and every later
        // edit follow the same rule.
        usernameView.addTextChangedListener(textWatcher);
        passwordView.addTextChangedListener(textWatcher);
        updateLoginButton();
        // Span laid over the sign-up words of the prompt; a tap opens SignUpActivityDesign1.
        ClickableSpan clickableSpan = new ClickableSpan() {  //signup
            @Override
            public void onClick(View widget) {
                Intent enroll_intent = new Intent(LoginActivity.this,
                        SignUpActivityDesign1.class);
                startActivity(enroll_intent);
            }
        };
        // Touching a field makes it focusable again; returning false leaves the touch unconsumed,
        // so the EditText still places the cursor and handles the touch as usual.
        usernameView.setOnTouchListener(new View.OnTouchListener() {

          @Override
          public boolean onTouch(View v, MotionEvent event) {
           usernameView.setFocusable(true);
           usernameView.setFocusableInTouchMode(true);
           return false;
          }
        });

     passwordView.setOnTouchListener(new View.OnTouchListener() {

          @Override
          public boolean onTouch(View v, MotionEvent event) {
           passwordView.setFocusable(true);
           passwordView.setFocusableInTouchMode(true);
           return false;
          }
       });
         // Margins scale with the display. For example, a 1080 by 1920 screen gives marginSide =
         // (int)(1080 * 0.0153) = 16 and marginTopBottom = (int)(1920 * 0.0089) = 17, so the
         // username field gets a top margin of 8 * 17 = 136 pixels.
         int marginSide= (int) (width*.0153);
        int marginTopBottom= (int) (height*.0089);
        //adding dynamic width and height to UI elements
        LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) loginHeader.getLayoutParams();
        loginHeader.setLayoutParams(logoParams);

        LinearLayout.LayoutParams emailPasswordLayoutParams = (LinearLayout.LayoutParams) emailPasswordLayout.getLayoutParams();

        // The form is padded with twice each margin on three sides and nothing at the bottom.
        emailPasswordLayout.setPadding(marginSide*2, marginTopBottom*2, marginSide*2, 0);
        emailPasswordLayout.setLayoutParams(emailPasswordLayoutParams);

        LinearLayout.LayoutParams newaccParams = (LinearLayout.LayoutParams) registerPromptView.getLayoutParams();

        registerPromptView.setPadding(marginSide, marginTopBottom, 0, 0);
        registerPromptView.setLayoutParams(newaccParams);
        // isOloEnabled, an inherited flag, switches the prompt to the high-contrast text colour.
        if(isOloEnabled){
            registerPromptView.setTextColor(getResources().getColor(R.color.high_contrast_color));
        }else{
            registerPromptView.setTextColor(getResources().getColor(R.color.low_contrast_color));
        }
        LinearLayout.LayoutParams usernameParams = (LinearLayout.LayoutParams) usernameView.getLayoutParams();
        usernameView.setPadding(marginSide*2, marginTopBottom*2, 0, marginTopBottom*2);
        usernameParams.setMargins(0, marginTopBottom*8, 0, marginTopBottom);
        usernameView.setLayoutParams(usernameParams);

        LinearLayout.LayoutParams pwdParams = (LinearLayout.LayoutParams) passwordRow.getLayoutParams();

        pwdParams.setMargins(0, marginTopBottom*2, 0, 0);
        passwordRow.setPadding(0, marginTopBottom, 0, 0);

        passwordRow.setLayoutParams(pwdParams);

        LinearLayout.LayoutParams pwdViewParams = (LinearLayout.LayoutParams) passwordView.getLayoutParams();
        passwordView.setPadding(marginSide*2, marginTopBottom, 0, marginTopBottom);
        pwdViewParams.setMargins(0, marginTopBottom, 0, 0);
        passwordView.setLayoutParams(pwdViewParams);

        LinearLayout.LayoutParams forParams = (LinearLayout.LayoutParams) forgotPasswordView.getLayoutParams();
        forgotPasswordView.setPadding(marginSide, 0, marginSide, 0);
        forgotPasswordView.setLayoutParams(forParams);

        RelativeLayout.LayoutParams loginparams = (RelativeLayout.LayoutParams) loginButton.getLayoutParams();
        loginparams.setMargins(0, marginTopBottom*2, 0, marginTopBottom*2);
        loginButton.setPadding(marginSide, marginTopBottom, marginSide, marginTopBottom);
        loginButton.setLayoutParams(loginparams);

        //Adding clickable text to the Sign up textview
        String str_dont_have_txt = getString(R.string.don_t_have_a_garbanzo_account) + " " + getString(R.string.sign_up_login);
        // The clickable range is the first occurrence of the sign-up text inside the combined
        // prompt. For example, a 20-character lead-in plus the joining space puts start at 21 and
        // end at 21 plus the length of the sign-up text.
        String clickPart = getString(R.string.sign_up_login);
        final int start = str_dont_have_txt.indexOf(clickPart);
        int end = start + clickPart.length();

        SpannableString spannableString = new SpannableString(str_dont_have_txt);
        spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        registerPromptView.setText(spannableString);
        // A transparent highlight keeps the tap from flashing a selection colour;
        // LinkMovementMethod is what delivers taps to the ClickableSpan.
        registerPromptView.setHighlightColor(Color.TRANSPARENT);
        registerPromptView.setMovementMethod(LinkMovementMethod.getInstance());
        // The link disables itself on tap so a second tap cannot open the screen twice; onResume
        // makes it clickable again when the user comes back.
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                forgotPasswordView.setClickable(false);
                // Cancelling with interruption means the running task's onCancelled runs instead
                // of onPostExecute, so its result neither toasts nor navigates.
                if (currentTask != null) {
                    currentTask.cancel(true);
                    currentTask = null;
                }
                Intent forget_password = null;
                EditText usernameInput = null;
                //With Design1, the forgot password screen is ForgotPasswordActivityDesign1
                if(designOneEnabled){
                    usernameInput = (EditText) findViewById(R.id.username);
                    forget_password = new Intent(LoginActivity.this,
                            ForgotPasswordActivityDesign1.class);
                }else {
                    usernameInput = (EditText) findViewById(R.id.username);
                    forget_password = new Intent(LoginActivity.this,
                            ResetPassword.class);
                }

               // The typed username is handed to the reset screen as the "username" extra,
               // whichever screen was chosen.
               forget_password.putExtra("username", usernameInput.getText().toString());
                startActivity(forget_password);
            }
        });

        // Both branches of the "fromfb" check build the same fields: username and password only
        // when the trimmed username is non-empty, and the external account values only when
        // userAccessToken is set. Either way a new SignInTask starts and replaces currentTask.
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if(AppUtil.getBoolToPrefs(getApplicationContext(), "fromfb")){
                GuestAuthenticationFields fields = new GuestAuthenticationFields();
                // A blank username leaves username and password unset on the fields sent to
                // sign-in.
                if (usernameView.getText().toString().trim().length() > 0) {
                    fields.setUsername(AppUtil.getEditTextValue(LoginActivity.this,
                            R.id.username));
                    fields.setPassword(AppUtil.getEditTextValue(LoginActivity.this,
                            R.id.password));
                }

                if (userAccessToken != null) {
                    fields.setExternalAccountCode(userID);
                    fields.setExternalIdentifier(getResources().getString(
                            R.string.external_identifier));
                    fields.setExternalAccessToken(userAccessToken);
                }
                submitted = true;
                currentTask = new SignInTask(fields).execute();
            }else {
                    GuestAuthenticationFields fields = new GuestAuthenticationFields();
                    if (usernameView.getText().toString().trim().length() > 0) {
                        fields.setUsername(AppUtil.getEditTextValue(LoginActivity.this,
                                R.id.username));
                        fields.setPassword(AppUtil.getEditTextValue(LoginActivity.this,
                                R.id.password));
                    }

                    if (userAccessToken != null) {
                        fields.setExternalAccountCode(userID);
                        fields.setExternalIdentifier(getResources().getString(
                                R.string.external_identifier));
                        fields.setExternalAccessToken(userAccessToken);
                    }
                    submitted = true;
                    currentTask = new SignInTask(fields).execute();
                }
            }
        });
        // Read after updateLoginButton has already run once in onCreate with this flag still at
        // its default of false.
        emailAsUsernameEnabled = getResources().getBoolean(R.bool.is_email_as_username_enabled);

        // In email mode the hint asks for an email address; in username mode the button is enabled
        // here whatever the fields hold, and the next edit re-applies the rule in
        // updateLoginButton.
        if (emailAsUsernameEnabled) {
            usernameView.setHint(getResources().getString(R.string.email_address_label));
        } else {
            loginButton.setEnabled(true);
            loginButton.setBackgroundResource(R.drawable.button_primary_color_bg);
        }

        /**
         * Set the character style to default to show as hint.
         */
        userNamefield = usernameView.getText().toString();
        userPasswordfield = passwordView.getText().toString();
        // The default typeface and a password transformation are set together; if a secondary font
        // loads below, it replaces this typeface.
        passwordView.setTypeface(Typeface.DEFAULT);
        passwordView.setTransformationMethod(new PasswordTransformationMethod());

        // gifAvailable and showsSelectionDialog together decide, in every task, between
        // selectionDialog and progressDialog; showsSelectionDialog reads the same resource as
        // designOneEnabled.
        gifAvailable = AppUtil.isGifAvaialble(this);
        showsSelectionDialog = getResources().getBoolean(R.bool.is_design1_enabled);
        /** Get the custom dialog for showing login progress */
        selectionDialog = AppUtil.showValidSelectionDialog(this);

        // An empty font name skips its block below and leaves that typeface null.
        headerFontName = getString(R.string.header_font);
        primaryFontName = getResources().getString(R.string.primary_font);
        secondaryFontName = getResources().getString(R.string.secondary_font);

        // Each stream is opened only to check that the asset exists, and closed at once. A missing
        // or unreadable font is printed and skipped.
        AssetManager am = getResources().getAssets();

        if(!TextUtils.isEmpty(primaryFontName)){
            try {
                primaryFontStream = am.open(primaryFontName);
                if(primaryFontStream != null){
                    primaryFontStream.close();
                    primaryTypeface = Typeface.createFromAsset(getAssets(), primaryFontName);
                    applyTypefaces();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(!TextUtils.isEmpty(secondaryFontName)) {
            try {
                secondaryFontStream = am.open(secondaryFontName);
                if (secondaryFontStream != null) {
                    secondaryFontStream.close();
                    secondaryTypeface = Typeface.createFromAsset(getAssets(), secondaryFontName);
                    // The secondary font goes to both inputs and both links, replacing the default
                    // typeface set on the password field above.
                    usernameView.setTypeface(secondaryTypeface);
                    passwordView.setTypeface(secondaryTypeface);
                    registerPromptView.setTypeface(secondaryTypeface);
                    forgotPasswordView.setTypeface(secondaryTypeface);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(!TextUtils.isEmpty(headerFontName)) {
            try {
                headerFontStream = am.open(headerFontName);
                if (headerFontStream != null) {
                    headerFontStream.close();
                    headerTypeface = Typeface.createFromAsset(getAssets(), headerFontName);
                    applyTypefaces();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * ExternalAccountTask to edit external accounts.
     */
    private final class ExternalAccountTask extends AsyncTask<Void, Void, Object> {

        /**
         * One external account entry, filled in onPreExecute with the stored user ID and the
         * configured integration name, then sent as a one-element list.
         */
        ArrayList<ExternalAccount> externalAccounts = new ArrayList<ExternalAccount>();
        ExternalAccount externalAccount = new ExternalAccount();

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            String fbUserId = null;
            // If reading the "user_ID" preference throws, the stack trace is printed and the
            // account code is set to null.
            try {
                fbUserId = AppUtil.getStringToPrefs(LoginActivity.this, "user_ID").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            externalAccount.setAccountCode(fbUserId);
            externalAccount.setIntegration(getResources().getString(R.string.external_identifier));
            externalAccounts.add(externalAccount);

        }

        @Override
        protected final Object doInBackground(Void... params) {

            try {
                // Adds the entry through the shared API with the "add" action; each failure type
                // is only printed and the task returns null in every case, so nothing is shown to
                // the user.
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
        protected final void onPostExecute(final Object result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Closes whichever loading dialog is in use when the screen pauses; progressDialog is set to
     * null so the next task builds a fresh one.
     */
    protected void onPause() {
        super.onPause();
        if (showsSelectionDialog && gifAvailable) {
            selectionDialog.dismiss();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    protected void onResume() {
        super.onResume();
        forgotPasswordView.setClickable(true);
    }

    /**
     * Background sign-in for the submitted fields. onPreExecute checks connectivity, shows a
     * loading dialog and picks the card template code; doInBackground returns either the API
     * result or the thrown exception; onPostExecute reads that object and the API's account status
     * to pick a toast, a redirect or the success path.
     */
    final class SignInTask extends AsyncTask<Void, Void, Object> {

        /**
         * The fields are fixed at construction; cardTemplateCode is set in onPreExecute and stays
         * null when the server option matches none of the first three server URLs.
         */
        private final GuestAuthenticationFields fields;
        private String cardTemplateCode;

        public SignInTask(final GuestAuthenticationFields fields) {
            this.fields = fields;
            // Each new task replaces the shared AppUtil.sPxAPI with a fresh API object; the later
            // SSO, Olo and external account tasks all call through whatever is stored there.
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(LoginActivity.this);
        }

        public SignInTask(final JalvivioAPI api, final GuestAuthenticationFields fields) {
            this.fields = fields;
            AppUtil.sPxAPI = api;
        }

        /**
         * Exceptions are returned rather than thrown so onPostExecute can branch on their type; a
         * task already cancelled returns null without calling the API.
         */
        private Object signIn() {
            try {
                if (!isCancelled()) {
                    return AppUtil.sPxAPI.signIn(
                            LoginActivity.this, cardTemplateCode, fields);

                } else {
                    return null;
                }
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected final Object doInBackground(Void... params) {
            return signIn();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Without a connection the task cancels itself after the toast, so onCancelled, not
            // onPostExecute, closes out and clears currentTask.
            if (!AppUtil.isConnected(LoginActivity.this)) {
                AppUtil.showToast(
                        LoginActivity.this,
                        getResources().getString(
                                R.string.not_connected), true);
                this.cancel(true);
            } else {
                if (showsSelectionDialog && gifAvailable) {
                    selectionDialog.show();
                } else {
                    // Only one progress dialog exists at a time, and a task that finds one already
                    // set reuses it. It cannot be closed by back or outside taps, so only a task
                    // callback or onPause dismisses it.
                    if (progressDialog == null) {
                        progressDialog = AppUtil.showProgressDialog(LoginActivity.this,
                                R.string.loading_title_label, R.string.loading_title_label,
                                this);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }
                }
                // Check which option of server selection is selected
                String option = PreferenceManager.getDefaultSharedPreferences(
                        LoginActivity.this).getString(
                        "server_key",
                        getString(R.string.server_selection_default));

                // The server preference is matched against server_url by position, and the same
                // index is taken from card_template_code. For example, an option equal to
                // server_url[1] gives card_template_code[1]. server_url needs three entries unless
                // an earlier one matches, and card_template_code needs the matched index.
                String[] card_code_list = getResources().getStringArray(
                        R.array.card_template_code);

                String[] server_url_list = getResources().getStringArray(
                        R.array.server_url);

                if (option.equals(server_url_list[0])) {
                    cardTemplateCode = card_code_list[0];

                } else if (option.equals(server_url_list[1])) {
                    cardTemplateCode = card_code_list[1];

                } else if (option.equals(server_url_list[2])) {
                    cardTemplateCode = card_code_list[2];
                }
            }
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            if (showsSelectionDialog && gifAvailable) {
                selectionDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            currentTask = null;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The loading dialog closes first, whatever the outcome.
            super.onPostExecute(result);
            if (showsSelectionDialog && gifAvailable) {
                selectionDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            // message stays empty unless the status string names INVALID_STATUS or SUCCESS; it
            // drives the terminated and suspended toasts below.
            String message="";
            // The status string is parsed as comma-separated "key":"value" pairs, with quotes
            // stripped. For example, "status":"SUCCESS","x":"y","state":"SUSPENDED" gives status
            // = SUCCESS and message = SUSPENDED, taken from the third pair. It must have at least
            // two pairs for INVALID_STATUS and three for SUCCESS, each with a colon, or the index
            // lookups throw.
            String accountStatus = AppUtil.sPxAPI.returnAccountStatus();
            if (accountStatus != null && !accountStatus.isEmpty()) {
                String status = accountStatus.split(",")[0].split(":")[1].replace("\"",
                        "");
                if(status.toUpperCase().equals("INVALID_STATUS")){
                    String reason = accountStatus.split(",")[1].split(":")[1];
                    message = reason.replace("\"", "");

                }else if(status.toUpperCase().equals("SUCCESS")){
                    String reason = accountStatus.split(",")[2].split(":")[1];
                    message = reason.replace("\"", "");
                }
            }
            // For a PxException, the submitted flag chooses between the invalid-input toast and
            // routing by configuration: with plastic cards on and reverse enrolment off the user
            // goes to AddCard, with reverse enrolment on and plastic cards off to
            // SignUpActivityDesign1, and with both flags equal nothing opens.
            if (result instanceof PxException) {
                ((PxException) result).getResponse().contains("authentication.no_matching_guests");
                if (submitted) {
                    AppUtil.showToast(
                            LoginActivity.this,
                            getResources().getString(
                                    R.string.invalid_user_input), false);
                    submitted = false;
                } else {
                    if(!getResources().getBoolean(R.bool.is_reverse_enroll_enabled) && getResources().getBoolean(R.bool.is_plastic_card_enabled)) {
                        if(!getResources().getBoolean(R.bool.is_reverse_enroll_enabled)) {
                            Intent intent = new Intent(LoginActivity.this, AddCard.class);
                            startActivity(intent);
                        }
                    }else if(getResources().getBoolean(R.bool.is_reverse_enroll_enabled) && !getResources().getBoolean(R.bool.is_plastic_card_enabled)){
                        if(!getResources().getBoolean(R.bool.is_plastic_card_enabled)) {
                            Intent intent = new Intent(LoginActivity.this, SignUpActivityDesign1.class);
                            startActivity(intent);
                        }
                    }
                }

            }
            // Each returned authentication method's required fields are displayed through
            // AppUtil.displayFields, then a toast asks for more details.
            if (result instanceof PxInsufficientAuthInfoException) {
                List<AuthenticationMethod> authenticationMethods = ((PxInsufficientAuthInfoException) result)
                        .getAuthenticationMethods();

                // A null method list skips the field display but still shows the toast.
                if (authenticationMethods != null) {
                    for (AuthenticationMethod authenticationMethod : authenticationMethods) {
                        AppUtil.displayFields(LoginActivity.this,
                                authenticationMethod.getRequiredFields());
                    }
                }
                AppUtil.showToast(LoginActivity.this,
                        LoginActivity.this.getString(R.string.more_auth_fields_required), false);

            } else if (result instanceof PxInvalidInputsException) {
                // Invalid inputs show the same toast as a PxException with submitted set.
                AppUtil.showToast(
                        LoginActivity.this,
                        getResources().getString(
                                R.string.invalid_user_input), false);
            } else if (!(result instanceof Exception)) {
                // A TERMINATED or SUSPENDED reason adds a toast; the success steps below run in
                // either case.
                if(message != ""){
                    if(message.toUpperCase().equals("TERMINATED")){
                        AppUtil.showToast(
                                LoginActivity.this,"Your account has been terminated", false);
                    }else if(message.toUpperCase().equals("SUSPENDED")){
                        AppUtil.showToast(
                                LoginActivity.this,"Your account has been suspended", false);
                    }

                }
                // The result is cast to AccountInformation; its isRegistered flag later chooses
                // between sign-up and the home flow.
                AccountInformation accountInformation = (AccountInformation) result;

                final Resources resources = getResources();

                String clientId = "", clientSecret = "";

                //Clear the stored external account profile
                if(AppUtil.getStringToPrefs(getApplicationContext(), "user_AccessToken") != null){
                    // When an external access token is stored, each cached external profile field
                    // is cleared to null.
                    AppUtil.saveStringToPrefs(LoginActivity.this, "user_Email", null);
                    AppUtil.saveStringToPrefs(LoginActivity.this, "user_externalIdentifier", null);
                    AppUtil.saveStringToPrefs(LoginActivity.this, "user_FirstName", null);
                    AppUtil.saveStringToPrefs(LoginActivity.this, "user_Name", null);
                    AppUtil.saveStringToPrefs(LoginActivity.this, "user_Lastname", null);
                    AppUtil.saveStringToPrefs(LoginActivity.this, "user_Birthday", null);
                    AppUtil.saveStringToPrefs(LoginActivity.this, "user_Location", null);
                    AppUtil.saveStringToPrefs(LoginActivity.this, "user_Address", null);

                }

                // A login started from the "fromfb" flow also links the external account in the
                // background; that task is not kept in currentTask.
                if(AppUtil.getBoolToPrefs(getApplicationContext(), "fromfb")){
                    new ExternalAccountTask().execute();
                }

                // savedState starts empty for this login; the page-load callbacks replace it with
                // a WebView's saved state.
                savedState = new Bundle();
                // Preload the third party SSO pages
                if (getResources().getBoolean(R.bool.is_third_party_sso_enabled) && getResources().getBoolean(R.bool.is_thirdparty_sso_preload_enabled)) {
                    // The first loop marks every de-duplicated model PROGRESS, using its logged
                    // URL or, when that is empty, its non-logged URL. The second loop starts one
                    // auth-grant task per de-duplicated model with that same URL.
                    if (!MultiThirdPartApiDataHandler.GetInstance().getMultiThirdPartySSOModelsRemoveDeplicateAndNull().isEmpty()){
                        for (MultiThirdPartySSOModel multiThirdPartySSOModel : MultiThirdPartApiDataHandler.GetInstance().getMultiThirdPartySSOModelsRemoveDeplicateAndNull()) {
                            String url = TextUtils.isEmpty(multiThirdPartySSOModel.getLoggedUrl()) ? multiThirdPartySSOModel.getNonLoggedUrl(): multiThirdPartySSOModel.getLoggedUrl();
                            MultiThirdPartApiDataHandler.GetInstance().putMultiThirdPartyApi(multiThirdPartySSOModel.getClientId(), multiThirdPartySSOModel.getClientSecret(), url, MultiThirdPartApiStatus.PROGRESS);
                        }
                        for (MultiThirdPartySSOModel multiThirdPartySSOModel : MultiThirdPartApiDataHandler.GetInstance().getMultiThirdPartySSOModelsRemoveDeplicateAndNull()) {
                            new ThirdPartyAuthGrantTask(multiThirdPartySSOModel.getClientId(), multiThirdPartySSOModel.getClientSecret(), TextUtils.isEmpty(multiThirdPartySSOModel.getLoggedUrl()) ? multiThirdPartySSOModel.getNonLoggedUrl() : multiThirdPartySSOModel.getLoggedUrl()).execute();
                        }
                    }
                }

                // Plain SSO runs only when Olo configuration is off, and the Olo grant only when
                // it is on. Each assignment replaces currentTask, so only the latest task can be
                // cancelled from the forgot-password link.
                if (resources.getBoolean(R.bool.is_sso_configured) && !resources.getBoolean(R.bool.is_olo_configuration_enabled)) {
                    currentTask = new SsoSignInTask(fields).execute();
                }
                // The Olo grant starts only if validateOloUrl accepts the configured Olo URLs,
                // redirect URI and client ID; that task, directly or through OloAccessTokenTask,
                // opens HomeActivity.
                if(resources.getBoolean(R.bool.is_olo_configuration_enabled) && AppUtil.validateOloUrl(LoginActivity.this,false,getResources().getBoolean(R.bool.is_olo_configuration_enabled), getResources().getString(R.string.olo_loggedin_url),getResources().getString(R.string.olo_non_loggedin_url),getResources().getString(R.string.olo_redirect_uri),getResources().getString(R.string.olo_sso_client_id))){
                    savedState = new Bundle();
                    clientId = getResources().getString(R.string.olo_sso_client_id);
                    clientSecret = getResources().getString(R.string.olo_sso_client_secret);
                    currentTask = new OloAuthGrantTask(clientId, clientSecret).execute();
                }

                // An account that is not registered goes to sign-up instead of the home flow; the
                // SSO and Olo tasks started above keep running.
                if (!accountInformation.isRegistered()) {
                    Intent intent = new Intent(LoginActivity.this, SignUpActivityDesign1.class);
                    startActivity(intent);
                } else {
                    /** Remove the last printed card numbers **/
                    AppUtil.saveStringToPrefs(LoginActivity.this, "loc_printed_card_number", null);
                    AppUtil.saveStringToPrefs(LoginActivity.this, "printed_card_number", null);

                    // Cached card numbers and the corporate check-in value from any earlier
                    // session are cleared before the home flow.
                    AppUtil.saveStringToPrefs(LoginActivity.this, "corporate_checkin", null);

                    if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                        // With third-party SSO on, a fresh off-screen WebView with JavaScript and
                        // DOM storage is created here; it loads nothing by itself, and a later
                        // grant or token task may load a logged-in URL into it.
                        webView = new WebView(getApplicationContext());
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setDomStorageEnabled(true);

                        // Reset before the client is attached so the first page finish on this
                        // WebView is handled.
                        webPageLoaded = false;
                        webView.setWebViewClient(new WebViewClient() {

                            @Override
                            public void onPageStarted(final WebView view, final String url,
                                                      final Bitmap favicon) {
                                super.onPageStarted(view, url, favicon);

                            }

                            @Override
                            public void onPageFinished(final WebView view, final String url) {
                                super.onPageFinished(view, url);

                                // Only the first finished page is handled; later page finishes,
                                // such as after redirects, do nothing more.
                                if (!webPageLoaded) {
                                    webPageLoaded = true;
                                    // onPageFinished runs on the main thread, so this Handler
                                    // posts back there; after 2500 ms the dialog is closed, the
                                    // page state is saved and the keyboard is hidden.
                                    new Handler().postDelayed(new Runnable() {

                                        public void run() {
                                            // This method will be executed once the task delayed
                                            if (showsSelectionDialog && gifAvailable) {
                                                selectionDialog.dismiss();
                                            } else {
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                    progressDialog = null;
                                                }
                                            }
                                            savedState = new Bundle();
                                            webView.saveState(savedState);
                                            // The finished URL is mapped back to a third-party
                                            // key; when one matches, its status becomes SUCCESS
                                            // with the saved state attached, and when none matches
                                            // nothing is recorded.
                                            MultiThirdPartyKey multiThirdPartyKey = MultiThirdPartApiDataHandler.GetInstance().findMultiThirdPartyKeyByWebUrl(url);
                                            if (multiThirdPartyKey != null) {
                                                MultiThirdPartApiDataHandler.GetInstance().putMultiThirdPartyApi(multiThirdPartyKey, MultiThirdPartApiStatus.SUCCESS, savedState);
                                            }
                                            // Any open soft keyboard is hidden using whichever
                                            // view currently has focus.
                                            View focus = getCurrentFocus();
                                            if (focus != null) {
                                                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                mgr.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                            }
                                        }
                                    }, 2500);

                                }
                            }
                        });
                    }
                    // Olo without SSO builds the same once-only WebView, but only after
                    // validateOloUrl, called here with true as its second argument, accepts the
                    // Olo settings.
                    if (!resources.getBoolean(R.bool.is_sso_configured) && resources.getBoolean(R.bool.is_olo_configuration_enabled)) {
                        if(AppUtil.validateOloUrl(LoginActivity.this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled), getResources().getString(R.string.olo_loggedin_url),getResources().getString(R.string.olo_non_loggedin_url),getResources().getString(R.string.olo_redirect_uri),getResources().getString(R.string.olo_sso_client_id))){
                            webView = new WebView(getApplicationContext());
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.getSettings().setDomStorageEnabled(true);

                            webPageLoaded = false;
                            webView.setWebViewClient(new WebViewClient() {

                                @Override
                                public void onPageStarted(final WebView view, final String url,
                                                          final Bitmap favicon) {
                                    super.onPageStarted(view, url, favicon);

                                }

                                @Override
                                public void onPageFinished(final WebView view, final String url) {
                                    super.onPageFinished(view, url);

                                    if (!webPageLoaded) {
                                        webPageLoaded = true;
                                        new Handler().postDelayed(new Runnable() {

                                            public void run() {
                                                if (showsSelectionDialog && gifAvailable) {
                                                    selectionDialog.dismiss();
                                                } else {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                        progressDialog = null;
                                                    }
                                                }
                                                savedState = new Bundle();
                                                webView.saveState(savedState);
                                                MultiThirdPartyKey multiThirdPartyKey =  MultiThirdPartApiDataHandler.GetInstance().findMultiThirdPartyKeyByWebUrl(url);
                                                if(multiThirdPartyKey != null) {
                                                    MultiThirdPartApiDataHandler.GetInstance().putMultiThirdPartyApi(multiThirdPartyKey, MultiThirdPartApiStatus.SUCCESS, savedState);
                                                }
                                                View focus = getCurrentFocus();
                                                if (focus != null) {
                                                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    mgr.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                }
                                            }
                                        }, 2500);

                                    }
                                }
                            });
                        }
                    }

                    Intent intent;
                    // Without Olo the home screen opens at once; with Olo it comes from the Olo
                    // grant chain when that was started above. The "fromfb" flag is cleared before
                    // leaving, and the login screen finishes only when is_home_screen_enabled is
                    // set.
                    if (!getResources().getBoolean(R.bool.is_olo_configuration_enabled)) {
                        if (getResources().getBoolean(R.bool.is_home_screen_enabled)) {
                            AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
                            if(isOloEnabled || designOneEnabled){
                                // The home screen is started by an action string made from the
                                // package name plus ".HomeActivity", so an activity must declare
                                // that action for the intent to resolve.
                                intent = new Intent(getPackageName() + ".HomeActivity");
                            }else{
                                intent = new Intent(getPackageName() + ".HomeActivity");
                            }
                            startActivity(intent);
                            finish();
                        } else {
                            AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
                            intent = new Intent(getPackageName() + ".HomeActivity");
                            startActivity(intent);
                        }
                    }
                }
            } else if (message != "" || !(result instanceof PxException)) {
                // This is an exception result with a status reason, or one that is no PxException.
                // Reasons other than TERMINATED and SUSPENDED show the exception's own message
                // mapped through AppUtil.mapError.
                if (message.toUpperCase().equals("TERMINATED")) {
                    AppUtil.showToast(
                            LoginActivity.this,"Your account has been terminated", false);
                } else if (!message.toUpperCase().equals("SUSPENDED")) {
                    AppUtil.showToast(
                            LoginActivity.this,
                            AppUtil.mapError(LoginActivity.this,
                                    ((Exception) result).getMessage()), false);
                } else {
                    AppUtil.showToast(
                            LoginActivity.this,"Your account has been suspended", false);
                }
            }
            currentTask = null;
        }
    }

    /**
     * WebView client for the third-party preload WebViews; navigations stay inside the same view
     * because shouldOverrideUrlLoading loads the URL itself and returns true.
     */
    public class WebViewController extends WebViewClient {

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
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
     * Requests an auth grant with the Olo client credentials. A PxException comes back as the
     * result for a toast; any other failure is printed and leaves authGrantResponse null, which
     * onPostExecute treats as no grant.
     */
    private final class OloAuthGrantTask extends AsyncTask<Void, Void, Object> {
        String clientId, clientSecret;
        JSONObject authGrantResponse = null;
        OloAuthGrantTask(final String clientId, final String clientSecret) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }

        private Object requestOloAuthGrant() {
            try {
                authGrantResponse = AppUtil.sPxAPI.requestAuthGrant(getApplicationContext(), clientId, clientSecret);
            } catch (Resources.NotFoundException e){
                e.printStackTrace();
            }catch (PxException px) {
                return px;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return authGrantResponse;
        }

        @Override
        protected final Object doInBackground(final Void... params) {
            return requestOloAuthGrant();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(LoginActivity.this)) {
                AppUtil.showToast(
                        LoginActivity.this,
                        getResources().getString(
                                R.string.not_connected), true);
                this.cancel(true);
            } else {
                if (showsSelectionDialog && gifAvailable) {
                    selectionDialog.show();
                } else {
                    if (progressDialog == null) {
                        progressDialog = AppUtil.showProgressDialog(LoginActivity.this,
                                R.string.loading_title_label, R.string.loading_title_label,
                                this);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }

            }
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            if (showsSelectionDialog && gifAvailable) {
                selectionDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            currentTask = null;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            super.onPostExecute(result);
            // currentTask is freed first so the access-token task started below can take the slot.
            currentTask = null;

            // After a PxException authGrantResponse is still null, because the assignment never
            // ran, so the no-grant branch below also runs and the home screen opens.
            if (result instanceof PxException) {
                if (showsSelectionDialog && gifAvailable) {
                    selectionDialog.dismiss();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                AppUtil.showToast(LoginActivity.this, ((PxException) result).getMessage(), false);
            }
            // With a grant and third-party SSO, the stored refresh token for the current card is
            // loaded into the existing webView; without third-party SSO, the grant leads to
            // OloAccessTokenTask, which opens the home screen itself.
            if (null != authGrantResponse) {
                if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)){
                    PxDatabase database = new PxDatabase(getApplicationContext());
                    // The card number held by the shared API after sign-in is the key for the
                    // refresh-token lookup in PxDatabase.
                    String cardNumber = AppUtil.sPxAPI.getCardNumber();
                    String refreshToken = database.getThirdPartyRefreshToken(cardNumber);
                    String loadUrl ="", loggedInUrl = "" ;
                     loggedInUrl = getResources().getString(R.string.third_party_sso_loggedin_url);
                     // "XXX" in the configured URL is replaced case-insensitively with the stored
                     // refresh token. For example, .../sso?t=XXX becomes .../sso?t=<token>. Without
                     // a WebView (an unregistered account) or a stored token nothing loads.
                     if (webView != null && refreshToken != null) {
                         loadUrl = loggedInUrl.replaceAll("(?i)"+"XXX", refreshToken);
                         webView.loadUrl(loadUrl);
                     }
                } else {
                    // The dialog stays open here, since OloAccessTokenTask shows none of its own
                    // and closes this one when it finishes.
                    currentTask = new OloAccessTokenTask(getResources().getString(R.string.olo_sso_client_id), getResources().getString(R.string.olo_sso_client_secret)).execute();
                }
            }else{
                if (showsSelectionDialog && gifAvailable) {
                    selectionDialog.dismiss();
                }else{
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }

            }
            // Without a grant, or with third-party SSO, no OloAccessTokenTask follows to open the
            // home screens, so they open here as it would open them.
            if (null == authGrantResponse || getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
                startActivity(new Intent(getPackageName() + ".HomeActivity"));
                if (getResources().getBoolean(R.bool.is_home_screen_enabled)) {
                    finish();
                }
            }

        }
    }

    /**
     * Signs in to the SSO service with the same sign-in fields, the configured SSO client ID and
     * secret and the "account_read user_read" scope. Any failure is swallowed and the result is
     * always null, so onPostExecute only closes the dialog and frees currentTask.
     */
    private final class SsoSignInTask extends AsyncTask<Void, Void, Object> {
        private String cardTemplateCode;
        public GuestAuthenticationFields mFields;
        public SsoSignInTask(final GuestAuthenticationFields fields) {
            this.mFields = fields;
        }

        private Object signInSso() {
            try {
                 AppUtil.sPxAPI.signInSSO(LoginActivity.this, cardTemplateCode, mFields, getString(R.string.sso_client_id), getString(R.string.sso_client_secret), "account_read user_read");
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected final Object doInBackground(final Void... params) {
            return signInSso();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(LoginActivity.this)) {
                AppUtil.showToast(
                        LoginActivity.this,
                        getResources().getString(
                                R.string.not_connected), true);
                this.cancel(true);
            } else {
                if (showsSelectionDialog && gifAvailable) {
                    selectionDialog.show();
                } else {
                    if (progressDialog == null) {
                        progressDialog = AppUtil.showProgressDialog(LoginActivity.this,
                                R.string.loading_title_label, R.string.loading_title_label,
                                this);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
                // Picks cardTemplateCode by the same server_url index matching as
                // SignInTask.onPreExecute.
                String option = PreferenceManager.getDefaultSharedPreferences(
                        LoginActivity.this).getString(
                        "server_key",
                        getString(R.string.server_selection_default));

                String[] card_code_list = getResources().getStringArray(
                        R.array.card_template_code);

                String[] server_url_list = getResources().getStringArray(
                        R.array.server_url);

                if (option.equals(server_url_list[0])) {
                    cardTemplateCode = card_code_list[0];

                } else if (option.equals(server_url_list[1])) {
                    cardTemplateCode = card_code_list[1];

                } else if (option.equals(server_url_list[2])) {
                    cardTemplateCode = card_code_list[2];
                }
            }
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            if (showsSelectionDialog && gifAvailable) {
                selectionDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            currentTask = null;
        }


        @Override
        protected final void onPostExecute(final Object result) {
            super.onPostExecute(result);
            if (showsSelectionDialog && gifAvailable) {
                selectionDialog.dismiss();
            } else {
                // Here the dialog is dismissed and set to null only while it is showing; a dialog
                // already hidden keeps its reference.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            currentTask = null;

        }

    }

    /**
     * Exchanges the Olo client credentials, redirect URI and card template code for an Olo access
     * token. It shows no dialog of its own and closes whichever one is open when it finishes; its
     * result is the token, a returned PxException, or null after any other failure.
     */
    private final class OloAccessTokenTask extends AsyncTask<Void, Void, Object> {
        private String cardTemplateCode,oloAccessToken,clientId,clientSecret,redirectUri;
        public OloAccessTokenTask(String clientId,String clientSecret) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            // The redirect URI is read from resources when the task is constructed.
            this.redirectUri = getResources().getString(R.string.olo_redirect_uri);
        }

        private Object fetchOloAccessToken() {
            try {
                oloAccessToken = AppUtil.sPxAPI.oloSSOAccessToken(LoginActivity.this, clientId, clientSecret, redirectUri, cardTemplateCode);
            } catch (PxException e){
                // A PxException is returned for onPostExecute to show; other exceptions are
                // dropped and leave oloAccessToken null.
                return e;
            } catch (Exception e) {
            }
            return oloAccessToken;
        }

        @Override
        protected final Object doInBackground(final Void... params) {
            return fetchOloAccessToken();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(LoginActivity.this)) {
                AppUtil.showToast(
                        LoginActivity.this,
                        getResources().getString(
                                R.string.not_connected), true);
                this.cancel(true);
            } else {

                // Picks cardTemplateCode by the same index matching as the sign-in tasks; unlike
                // them, this step shows no dialog.
                String option = PreferenceManager.getDefaultSharedPreferences(
                        LoginActivity.this).getString(
                        "server_key",
                        getString(R.string.server_selection_default));

                String[] card_code_list = getResources().getStringArray(
                        R.array.card_template_code);

                String[] server_url_list = getResources().getStringArray(
                        R.array.server_url);

                if (option.equals(server_url_list[0])) {
                    cardTemplateCode = card_code_list[0];

                } else if (option.equals(server_url_list[1])) {
                    cardTemplateCode = card_code_list[1];

                } else if (option.equals(server_url_list[2])) {
                    cardTemplateCode = card_code_list[2];
                }
            }
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            if (showsSelectionDialog && gifAvailable) {
                selectionDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            currentTask = null;
        }


        @Override
        protected final void onPostExecute(final Object result) {
            super.onPostExecute(result);
            if (showsSelectionDialog && gifAvailable) {
                selectionDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            currentTask = null;
            // A PxException shows its message, a token is stored and preloaded, and a null token
            // skips both; the home screen opens in all three cases.
            if (result instanceof PxException) {
                AppUtil.showToast(LoginActivity.this, ((PxException) result).getMessage(), false);
            }else if (oloAccessToken != null) {
                //Store the Olo access token for later use
                AppUtil.updateOloAccessToken(LoginActivity.this, oloAccessToken);

                // Reuses the WebView from the sign-in success path when there is one, keeping its
                // client; otherwise it builds one with the same once-only page-finish handling.
                if (webView == null) {
                    webView = new WebView(getApplicationContext());
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);

                    webPageLoaded = false;
                    webView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageStarted(final WebView view, final String url,
                                                  final Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);

                        }

                        @Override
                        public void onPageFinished(final WebView view, final String url) {
                            super.onPageFinished(view, url);

                            if (!webPageLoaded) {
                                webPageLoaded = true;
                                new Handler().postDelayed(new Runnable() {
                                    // This method will be executed once the task delayed
                                    public void run() {
                                        if (showsSelectionDialog && gifAvailable) {
                                            selectionDialog.dismiss();
                                        } else {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            }
                                        }
                                        savedState = new Bundle();
                                        webView.saveState(savedState);
                                        MultiThirdPartyKey multiThirdPartyKey =  MultiThirdPartApiDataHandler.GetInstance().findMultiThirdPartyKeyByWebUrl(url);
                                        if(multiThirdPartyKey != null) {
                                            MultiThirdPartApiDataHandler.GetInstance().putMultiThirdPartyApi(multiThirdPartyKey, MultiThirdPartApiStatus.SUCCESS, savedState);
                                        }
                                        View focus = getCurrentFocus();
                                        if (focus != null) {
                                            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            mgr.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                        }
                                    }
                                }, 2500);
                            }
                        }
                    });
                }
                if ( getResources().getBoolean(R.bool.is_third_party_sso_enabled)){
                    String loggedInUrl ="";
                    PxDatabase database = new PxDatabase(getApplicationContext());
                    String cardNumber = AppUtil.sPxAPI.getCardNumber();
                    String refreshToken = database.getThirdPartyRefreshToken(cardNumber);
                    // The page URL is built by appending the stored refresh token and a fixed
                    // lifetime. For example, a base URL B and a token T give
                    // B?code=T&expires_in=300.
                    loggedInUrl = getResources().getString(R.string.third_party_sso_loggedin_url)+"?code=";
                    loggedInUrl = loggedInUrl + refreshToken + "&expires_in=300";
                    webView.loadUrl(loggedInUrl);  //Loading third party URL

                }else{
                    // The Olo page is loaded with the access token in the X-Olo-ExternalToken
                    // request header, not in the URL.
                    Map<String, String> extraHeaders = new HashMap<String, String>();

                   extraHeaders.put("X-Olo-ExternalToken", oloAccessToken);
                   webView.loadUrl(getResources().getString(R.string.olo_loggedin_url), extraHeaders);

                }
            }

            //Intent the user to home screens
            Intent intent;
            // Runs after every outcome of this task; the login screen also finishes when
            // is_home_screen_enabled is set.
            if (getResources().getBoolean(R.bool.is_home_screen_enabled)) {
                AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
                if(isOloEnabled || designOneEnabled){
                    intent = new Intent(getPackageName() + ".HomeActivity");
                }else{
                    intent = new Intent(getPackageName() + ".HomeActivity");
                }
                startActivity(intent);
                finish();
            } else {
                AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
                intent = new Intent(getPackageName() + ".HomeActivity");
                startActivity(intent);
            }

        }

    }

    /**
     * Requests an auth grant for one third-party SSO model and, with third-party SSO enabled,
     * loads that model's URL with the grant substituted into a new WebView registered with
     * MultiThirdPartApiDataHandler. The preload loop starts one of these per model, and they share
     * the activity's dialog and webView field.
     */
    private final class ThirdPartyAuthGrantTask extends AsyncTask<Void, Void, Object> {
        String clientId, clientSecret ,loggedUrl;
        JSONObject authGrantResponse = null;

        /**
         * loggedUrl is the model's logged URL, or its non-logged URL when that is empty, and may
         * hold the XXX placeholder.
         */
        ThirdPartyAuthGrantTask(final String clientId, final String clientSecret,String loggedUrl) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.loggedUrl  =  loggedUrl;
        }

        /**
         * Same result rule as the Olo grant: a PxException is returned, and other failures leave
         * authGrantResponse null.
         */
        private Object requestThirdPartyAuthGrant() {
            try {
                authGrantResponse = AppUtil.sPxAPI.requestAuthGrant(getApplicationContext(), clientId, clientSecret);

            } catch (Resources.NotFoundException e){
                e.printStackTrace();
            }catch (PxException px) {
                return px;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return authGrantResponse;
        }

        @Override
        protected final Object doInBackground(final Void... params) {
            return requestThirdPartyAuthGrant();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(LoginActivity.this)) {
                AppUtil.showToast(
                        LoginActivity.this,
                        getResources().getString(
                                R.string.not_connected), true);
                this.cancel(true);
            } else {
                if (showsSelectionDialog && gifAvailable) {
                    selectionDialog.show();
                } else {
                    // Several of these tasks may start together; only the first creates a progress
                    // dialog, and the rest find it already set.
                    if (progressDialog == null) {
                        progressDialog = AppUtil.showProgressDialog(LoginActivity.this,
                                R.string.loading_title_label, R.string.loading_title_label,
                                this);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            currentTask = null;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            super.onPostExecute(result);
            currentTask = null;

            if (result instanceof PxException) {
                if (showsSelectionDialog && gifAvailable) {
                    selectionDialog.dismiss();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                AppUtil.showToast(LoginActivity.this, ((PxException) result).getMessage(), false);
            }
            // With a grant, the page load happens only when third-party SSO is enabled.
            if (null != authGrantResponse) {

                if( getResources().getBoolean(R.bool.is_third_party_sso_enabled)){


                    PxDatabase database = new PxDatabase(getApplicationContext());
                    String cardNumber = AppUtil.sPxAPI.getCardNumber();
                    database.getThirdPartyRefreshToken(cardNumber);
                    String originalUrl = null;
                    // The key is found by the URL as configured, before the placeholder is
                    // replaced, and is then updated to the substituted URL.
                    MultiThirdPartyKey multiThirdPartyKey = MultiThirdPartApiDataHandler.GetInstance().findMultiThirdPartyKeyByRequestAuthGrantUrl(loggedUrl);
                    if (this.loggedUrl != null&& this.authGrantResponse != null) {
                         try{
                            originalUrl = this.loggedUrl;
                            // The authorizationGrant field replaces every XXX, matched
                            // case-insensitively. For example, a URL ending in ?g=XXX with a grant
                            // of G1 becomes ?g=G1. A response without that field throws
                            // JSONException, which is printed, and the URL stays unchanged.
                            this.loggedUrl =  this.loggedUrl.replaceAll("(?i)"+"XXX", this.authGrantResponse.getString("authorizationGrant"));
                         }catch (JSONException e){
                             e.printStackTrace();
                         }

                    }

                    if(multiThirdPartyKey != null) {
                        MultiThirdPartApiDataHandler.GetInstance().updateMultiThirdPartyKey(multiThirdPartyKey, loggedUrl);
                    }
                    // Each task creates its own WebView and stores it in the shared webView field,
                    // so the field holds the last one created; WebViewController keeps redirects
                    // inside it.
                    webView = new WebView(getApplicationContext());
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.setWebViewClient(new WebViewController());
                    webView.loadUrl(loggedUrl);
                    // The WebView is recorded under the client ID and the URL as configured, with
                    // the placeholder still in it.
                    MultiThirdPartApiDataHandler.GetInstance().putMultiThirdPartyApi(clientId, originalUrl,webView);
                }
            }

        }

    }
}
