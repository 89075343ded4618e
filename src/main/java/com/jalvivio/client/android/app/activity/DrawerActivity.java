/*
 * Provides the shared frame of the app's screens. onCreate installs the custom action bar and a
 * drawer whose entries map, through menuPositions, to drawer positions; navigationCommons turns a
 * position into an intent action and records it in the static currentPosition. The signed-in flag
 * chosen before onCreate picks both the menu strings and the positions, so the two must stay in
 * step. Three AsyncTasks call the shared AppUtil.sPxAPI client off the main thread: LogoutTask
 * forgets the session and restarts the launcher in a fresh task, RetrieveUserInformationName
 * caches the user's name in preferences and refreshes the drawer header, and MessagesTask sets the
 * badge count. The nested listeners report Curbside failures as toasts and close an error dialog
 * on OK.
 */
package com.jalvivio.client.android.app.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.curbside.sdk.CSErrorCode;
import com.curbside.sdk.CSUserSession;
import com.curbside.sdk.event.Event;
import com.curbside.sdk.event.Status;
import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.orderahead.helper.Utils;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.CustomDialogModal;
import com.jalvivio.client.android.app.util.DialogClickListner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import rx.functions.Action1;

/**
 * The base screen: the platform action bar holds the custom bar (drawer icon, title, messages button and badge),
 * and a DrawerLayout holds the screen's content frame and the drawer menu. Subclasses add their layout to
 * frameLayout after super.onCreate.
 */
public class DrawerActivity extends Activity {

    public static final String TAG = "DrawerActivity";
    /** Intent extra: whether the screen started is opened by a signed-in user. */
    public static final String IS_SIGNEDIN = "IS_SIGNEDIN";
    /** Drawer positions; home is -1, the position of no drawer entry. */
    public static final int HOME_POSITION = -1;
    /**
     * These values are compared with the entries of menuPositions, not with list indexes;
     * positions 0 and 1 are not used by this menu.
     */
    public static final int MESSAGES_POSITION = 2;
    public static final int LOGOUT_POSITION = 3;
    /** Screens open through the action "<package>.<screen>". */
    public static final String HOME_ACTION_SCREEN = "HomeActivity";
    /**
     * Example: MESSAGES_POSITION starts the action "<package>.MyMessageActivityDesign1"; if no
     * activity declares that action, startActivity throws ActivityNotFoundException.
     */
    public static final String MESSAGE_ACTION_SCREEN = "MyMessageActivityDesign1";

    /** The drawer position of the screen shown. */
    public static int currentPosition = HOME_POSITION;
    /** Set by a logout; the launcher clears it. */
    public static boolean isLogout;

    /** Read in onCreate: true builds the signed-in menu. A signed-out screen sets it false before super.onCreate. */
    protected boolean isSignedInMenuEnabled = true;
    /**
     * These flags are loaded from boolean resources in onCreate, so they stay false until
     * super.onCreate has run.
     */
    protected boolean isOloEnabled;
    protected boolean isDesignOneEnabled;
    protected boolean isSignInRefreshEnabled;
    protected boolean isFingerprintSheetshow;
    /**
     * Full display size in pixels, read once at creation, not the size of the content frame.
     */
    protected int screenWidth;
    protected int screenHeight;

    protected DrawerLayout mDrawerLayout;
    /** The content frame: each screen adds its layout here. */
    protected FrameLayout frameLayout;
    /** The custom bar view, held by the action bar's Toolbar. */
    protected View actionBarView;
    protected View headerView;
    protected View al;
    protected View btn_drawerIcon;
    protected TextView titleTextView;
    protected View homeButton;
    protected TextView batchIcon;
    ListView drawerList;
    TextView drawerUserName;
    /** The drawer position of each menu entry, in menu order. */
    int[] menuPositions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_activity);
        isOloEnabled = getResources().getBoolean(R.bool.order_takeout_navigation_drawer_enable);
        isDesignOneEnabled = getResources().getBoolean(R.bool.is_design1_enabled);
        isSignInRefreshEnabled = getResources().getBoolean(R.bool.is_Signin_refresh_enabled);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerUserName = (TextView) findViewById(R.id.drawer_user_name);

        // The bar is inflated without a parent, so its layout params come from setCustomView
        // below, which stretches it to fill the action bar.
        actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
        // getActionBar() returns null when the theme has no action bar, so this screen needs a
        // theme that provides one.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        headerView = actionBarView.findViewById(R.id.header_view);
        al = actionBarView.findViewById(R.id.al);
        btn_drawerIcon = actionBarView.findViewById(R.id.btn_drawerIcon);
        titleTextView = (TextView) actionBarView.findViewById(R.id.title_text);
        homeButton = actionBarView.findViewById(R.id.homeButton);
        batchIcon = (TextView) actionBarView.findViewById(R.id.batchIcon);
        // Takes the activity's title at this moment; the platform title is hidden, so a later
        // setTitle does not reach this view.
        titleTextView.setText(getTitle());
        // Toggles the drawer at the start edge: closes it when it is open, otherwise opens it.
        btn_drawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        // Signed out: home only. Signed in: home, messages and logout.
        menuPositions = isSignedInMenuEnabled ? new int[] {HOME_POSITION, MESSAGES_POSITION, LOGOUT_POSITION}
                : new int[] {HOME_POSITION};
        // The string array must list its entries in the order of menuPositions and be no longer
        // than it: a click reads menuPositions[index], so an extra entry would throw
        // ArrayIndexOutOfBoundsException.
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources()
                .getStringArray(isSignedInMenuEnabled ? R.array.drawer_menu_signed_in : R.array.drawer_menu_signed_out)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                // Example: when signed in, tapping index 1 gives MESSAGES_POSITION and opens the
                // messages screen; when signed out, index 0 is the only entry and falls to the
                // default, home.
                switch (menuPositions[index]) {
                    case LOGOUT_POSITION:
                        callLogOutDialog();
                        break;
                    case MESSAGES_POSITION:
                        navigationCommons(MESSAGES_POSITION, MESSAGE_ACTION_SCREEN);
                        break;
                    default:
                        navigationCommons(HOME_POSITION, HOME_ACTION_SCREEN);
                }
            }
        });
        // The header is filled from cached preferences, so no network call happens here.
        updateUserNameUI();
    }

    /** Opens the screen of a drawer position, started by its action "<package>.<actionScreen>". */
    public void navigationCommons(int position, String actionScreen) {
        // Static, so every screen in the process sees the last position chosen.
        currentPosition = position;
        startActivity(new Intent(getPackageName() + "." + actionScreen));
    }

    /** Shows the signed-in user's name, as last loaded, at the top of the drawer. */
    public void updateUserNameUI() {
        // RetrieveUserInformationName writes these keys, and LogoutTask writes null to them.
        String firstName = AppUtil.getStringToPrefs(this, "userFirstName");
        String lastName = AppUtil.getStringToPrefs(this, "userLastName");
        // Example: first name "A" with last name "B" gives "A B"; "A" with no last name gives "A";
        // a signed-out menu always shows "".
        drawerUserName.setText(isSignedInMenuEnabled && firstName != null
                ? (lastName != null ? firstName + " " + lastName : firstName) : "");
    }

    /** Loads the user's messages and shows their number on the badge. */
    public void getMessageApi() {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        new MessagesTask().execute();
    }

    /** Asks for confirmation, then logs out. */
    public void callLogOutDialog() {
        CustomDialogModal.newInstance(this, getString(R.string.logout_title), getString(R.string.logout_message),
                "YES", "NO", CustomDialogModal.DialogType.ALERTCONFIRMATION, new DialogClickListner() {
                    @Override
                    public void onClick(int id, Dialog dialog, String text) {
                        dialog.dismiss();
                        CustomDialogModal.isDialogShown = false;
                        // Only the YES button logs out; any other button just closes the dialog.
                        if (id == R.id.confirm_yes_btn) {
                            logoutMethod();
                        }
                    }
                });
    }

    /** For screens that keep a home adapter: they drop it here. The drawer keeps none. */
    protected void clearHomeAdapterInstance() {
    }

    /** Signs the user out, then opens the launcher screen again in a new task. */
    protected void logoutMethod() {
        new LogoutTask().execute();
    }

    class LogoutTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = AppUtil.showProgressDialog(DrawerActivity.this, R.string.loading_title_label,
                    R.string.loading_title_label, this);
            // Back cannot dismiss the dialog while the session is being forgotten.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The session is forgotten on this client (its tokens and the saved card); the server is not called.
            AppUtil.sPxAPI.signOut(DrawerActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            isLogout = true;
            // currentPosition goes back to home, so the relaunched screens start with no drawer
            // entry selected.
            currentPosition = HOME_POSITION;
            // Writes null over the cached names that updateUserNameUI reads.
            AppUtil.saveStringToPrefs(DrawerActivity.this, "userFirstName", null);
            AppUtil.saveStringToPrefs(DrawerActivity.this, "userLastName", null);
            // Also writes null for the order-ahead auth token and the OLO access token, so those
            // sessions end together with the loyalty one.
            Utils.saveAuthToken(DrawerActivity.this, null);
            AppUtil.updateOloAccessToken(DrawerActivity.this, null);
            // Only with the Curbside feature on: pending trips are cancelled and the tracking
            // identifier is unregistered. Their results arrive asynchronously, possibly after this
            // activity has finished, and only failures are shown, as toasts.
            if (getResources().getBoolean(R.bool.olo_curbside_feature_enabled)) {
                CSUserSession session = CSUserSession.getInstance();
                session.cancelAllTrips().subscribe(new CancelTripResultAction(DrawerActivity.this));
                session.unregisterTrackingIdentifier().subscribe(new UnregisterTrackingResultAction(DrawerActivity.this));
            }
            // The launch intent of this package; NEW_TASK together with CLEAR_TASK drops every
            // screen in the back stack, so Back cannot return to a signed-in screen.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /** Loads the signed-in user's name, then, without OLO, opens home; a failure is shown in an OK dialog. */
    public class RetrieveUserInformationName extends AsyncTask<Void, Void, Object> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // When offline, a toast is shown and cancel(true) makes AsyncTask call onCancelled
            // instead of onPostExecute, which would otherwise dismiss a progressDialog that is
            // never created on this path.
            if (!AppUtil.isConnected(DrawerActivity.this)) {
                AppUtil.notConnectedToast(DrawerActivity.this);
                cancel(true);
                return;
            }
            progressDialog = AppUtil.showProgressDialog(DrawerActivity.this, R.string.loading_title_label,
                    R.string.loading_title_label, this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Each checked failure is returned as the result instead of being thrown, so
            // onPostExecute on the main thread can tell success from failure by the result's type.
            try {
                // The username comes from the tokens this client holds in memory, set by a sign-in
                // or by a load from the database.
                return AppUtil.sPxAPI.getUserInformation(DrawerActivity.this,
                        AppUtil.sPxAPI.getTokenInfo().getUsername());
            } catch (IOException e) {
                return e;
            } catch (PxException e) {
                return e;
            } catch (PxInvalidTokenException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            progressDialog.dismiss();
            // Any returned exception shows its message, mapped through AppUtil.mapError, in an OK
            // dialog and leaves the cached name unchanged.
            if (result instanceof Exception) {
                CustomDialogModal.newInstance(DrawerActivity.this, "",
                        AppUtil.mapError(DrawerActivity.this, ((Exception) result).getMessage()), "OK",
                        CustomDialogModal.DialogType.ALERT, new DismissOnOkListener(DrawerActivity.this));
                return;
            }
            UserInformation userInformation = (UserInformation) result;
            AppUtil.saveStringToPrefs(DrawerActivity.this, "userFirstName", userInformation.getFields().getFirstName());
            AppUtil.saveStringToPrefs(DrawerActivity.this, "userLastName", userInformation.getFields().getLastName());
            updateUserNameUI();
            // As in LoginActivity, only the non-OLO configuration opens home here: with OLO the token
            // chain opens it once the OLO token is kept.
            if (!getResources().getBoolean(R.bool.is_olo_configuration_enabled)) {
                navigationCommons(HOME_POSITION, HOME_ACTION_SCREEN);
            }
        }
    }

    class MessagesTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // getMyMessages wraps I/O and token failures in PxException, so this one catch
                // covers every checked failure.
                return AppUtil.sPxAPI.getMyMessages(DrawerActivity.this, AppUtil.sPxAPI.getTokenInfo().getUsername());
            } catch (PxException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // A failure leaves the badge as it was.
            if (result instanceof JSONObject) {
                JSONArray messages = ((JSONObject) result).optJSONArray("messages");
                // Example: {"messages":[a,b,c]} shows 3; a reply without a messages array shows 0.
                batchIcon.setText(String.valueOf(messages == null ? 0 : messages.length()));
            }
        }
    }

    /**
     * Receives the result of cancelling every Curbside trip at logout.
     */
    static final class CancelTripResultAction
        implements Action1<Event>
    {

        final DrawerActivity activity;


        @Override
        public final void call(Event event)
        {
            // Only failures are reported; event.object is then cast to the CSErrorCode that is
            // formatted into the toast.
            if (event.status == Status.FAILURE)
            {
                String message = String.format("Failure in Cancel Trip to site due to: %s", (CSErrorCode) event.object);
                AppUtil.showToast(activity, message, true);
            }
        }

        CancelTripResultAction(DrawerActivity activity) {
            this.activity = activity;
        }
    }

    static final class UnregisterTrackingResultAction
        implements Action1<Event>
    {

        final DrawerActivity activity;


        @Override
        public final void call(Event event)
        {
            // As in CancelTripResultAction, a failure shows its error code in a toast, and a
            // success is silent.
            if (event.status == Status.FAILURE)
            {
                String message = String.format("Failure in Unregistering Tracking Identifier due to: %s", (CSErrorCode) event.object);
                AppUtil.showToast(activity, message, true);
            }
        }

        UnregisterTrackingResultAction(DrawerActivity activity) {
            this.activity = activity;
        }
    }

    static final class DismissOnOkListener
        implements DialogClickListner
    {

        final DrawerActivity activity;

        @Override
        public final void onClick(int id, Dialog dialog, String text)
        {
            // Only the OK button closes the dialog; a click with any other id leaves it open.
            switch (id)
            {
            default:
                return;

            case R.id.okButton:
                dialog.dismiss();
                return;
            }
        }

        DismissOnOkListener(DrawerActivity activity) {
            this.activity = activity;
        }
    }
}
