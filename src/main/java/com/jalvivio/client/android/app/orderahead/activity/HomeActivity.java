/*
 * Drives the home screen: a two-column grid of tiles read from resource arrays, a reward progress
 * image clipped by the user's point balance, and a location-based check-in whose short code is
 * shown on the check-in tile until it expires. onCreate sizes the views, calls initHomeContent and
 * then requestLocationPermissions, which leads to fetchLastLocation and NearbyStoresTask; that
 * task picks the first nearby store and may start CheckInProcess, whose reply is saved as the
 * check-in code and counted down by applytimer. Each onResume starts AccountFetchTask, which
 * chains through runningTask to MessagesFetchTask and SurveyFetchTask, plus
 * RetrieveUserInformation for the greeting and the fingerprint prompts. State is shared through
 * preferences (PreferencesManager and AppUtil) and through static fields such as gridAdapter,
 * timer and autoInterval, which outlive a single activity instance.
 */
package com.jalvivio.client.android.app.orderahead.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.SurveyDetails;
import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.activity.DrawerActivity;
import com.jalvivio.client.android.app.activity.EditAccountActivityDesign1;
import com.jalvivio.client.android.app.activity.Geofencing;
import com.jalvivio.client.android.app.activity.QrCheckinDesign1;
import com.jalvivio.client.android.app.activity.RechargeActivity;
import com.jalvivio.client.android.app.activity.RechargeActivityDesign1;
import com.jalvivio.client.android.app.activity.SurveyHomeDesign1;
import com.jalvivio.client.android.app.common.FingerprintAuth;
import com.jalvivio.client.android.app.orderahead.api.apiservice.ApiService;
import com.jalvivio.client.android.app.orderahead.R;
import com.jalvivio.client.android.app.orderahead.adapter.HomeContentGridAdapter;
import com.jalvivio.client.android.app.orderahead.api.model.CreateBasket;
import com.jalvivio.client.android.app.orderahead.helper.GridSpacingItemDecoration;
import com.jalvivio.client.android.app.orderahead.helper.PreferencesManager;
import com.jalvivio.client.android.app.orderahead.helper.Utils;
import com.jalvivio.client.android.app.orderahead.api.listeners.NetworkListener;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.CustomDialogModal;
import com.jalvivio.client.android.app.util.DialogClickListner;
import com.jalvivio.client.android.app.util.FingerprintAuthenticationDialogFragment;
import com.jalvivio.client.android.database.FingerPrintAuthetication;
import com.jalvivio.client.android.database.PxDatabase;
import com.jalvivio.client.android.json.MessageJSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends DrawerActivity implements View.OnClickListener, FingerprintAuth, NetworkListener, FingerprintAuthenticationDialogFragment.FingerPrintSuccess {
    public static final String STORE = "store";
    public static final String PROVIDER_KEY = "provider";
    public static final String PROVIDER_TOKEN_KEY = "providertoken";
    /**
     * Preference key compared with FIRST_STORE_CODE in onResume to decide on a silent check-in;
     * CheckInProcess.onPostExecute writes null here so the same store is not checked in again on
     * the next resume.
     */
    public static final String CHECKED_STORE_CODE = "CheckedStoreCode";
    public static final String FIRST_STORE_CODE = "FirstStoreCode";
    /**
     * Set true by every countdown tick and false in onFinish; onResume reads it to tell a live
     * countdown from one lost together with the static timer.
     */
    public static final String IS_TIMER_RUNNING = "IsTimerRunning";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;
    /**
     * Full drawable level: levels run from 0 to 10000, and a ClipDrawable at 10000 shows its whole
     * image while 0 shows none of it.
     */
    private static final BigDecimal maxClipLevel = BigDecimal.valueOf(10000);
    /**
     * Divisor for the reward share in updateProgressBar; initHomeContent replaces it with
     * spendMaxValue, so the default of 100 only lasts until then.
     */
    public static BigDecimal DIVISOR_PERCENT = new BigDecimal(100);
    /**
     * Static so the adapter survives a new HomeActivity instance; it is rebuilt only after
     * clearHomeAdapterInstance, logoutMethod or the IsNeedToClearAdapterObject intent extra set it
     * to null.
     */
    private static HomeContentGridAdapter gridAdapter;
    /**
     * Set in initHomeContent from the API token info and compared in NearbyStoresTask with the
     * saved "loc_printed_card_number" to decide whether to check in again.
     */
    public static String printedCardNumber;
    public static boolean is_checkin_clicked = false;
    /**
     * Static countdown for the current check-in code; onResume treats a null timer while
     * IS_TIMER_RUNNING is still true as a lost countdown and clears the code.
     */
    public static CountDownTimer timer;
    /**
     * Milliseconds until the check-in code expires, taken from the check-in reply or the
     * already-checked-in exception; applytimer counts down exactly this span.
     */
    private static long autoInterval;
    /**
     * Cached GPS state: fetchLastLocation and CheckInProcess.doInBackground recompute it, and
     * CheckInProcess uses it to choose the store and whether to write "corporate_checkin".
     */
    public boolean isGPSEnabled = false;
    /**
     * These three colors are assigned only in the until-next-reward branch of updateProgressBar
     * and are compared there against transparent to pick fallback colors.
     */
    int checkInTextColor;
    int transparentColor;
    int rewardTextColor;
    String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    FingerprintAuthenticationDialogFragment fingerprintDialog;
    Dialog loadingDialog;
    boolean isGifAvailable;
    boolean designOneEnabled;
    boolean backPressedOnce = false;
    /**
     * True while no active code is held; CheckInProcess sets it false when a short code arrives,
     * and only then, with no already-checked-in result, does it start applytimer.
     */
    Boolean isCheckInReady = false;
    /**
     * Search radius passed to nearbyLocations, parsed from the check_in_distance string in
     * initHomeContent.
     */
    double checkInDistance = 0;
    public String shortCardNumber = null;
    /**
     * Text shown on the check-in tile: the code, then the remaining time and its unit, all written
     * by CheckInProcess and by each timer tick.
     */
    String checkInCodeText = "";
    String validMinutesText = "";
    String validUnitText = "";
    SurveyDetails surveyDetails;
    Cipher cipher;
    KeyguardManager keyguardManager;
    FingerprintManager fingerprintManager;
    /**
     * Index 1 is the check-in icon that updateCheckInView restores when no code is held;
     * defaultIcons keeps the same index for non-OLO builds.
     */
    int[] oloIcons = {
            R.drawable.home_nearby_icon,
            R.drawable.home_checkin_icon,
            R.drawable.home_recent_order_icon,
            R.drawable.home_favourites_icon,
            R.drawable.home_basket_icon,
            R.drawable.home_reward_icon
    };
    int[] defaultIcons = {
            R.drawable.home_nearby_icon,
            R.drawable.home_checkin_icon,
            R.drawable.home_my_account_icon,
            R.drawable.home_refer_a_friend_icon,
            R.drawable.home_transaction_history_icon,
            R.drawable.home_reward_icon
    };
    protected static final String SELECTED_STORE_OBJECT = "SelectedStoreObject";
    /**
     * Reward target in points; 0 means not yet loaded, which is why initHomeContent and
     * updateProgressBar call loadSpendMaxValue when it is 0.
     */
    private int spendMaxValue;
    private Location lastLocation;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private List<Store> nearbyStores;
    private String locationGroupCode;
    private boolean untilNextRewardEnabled;
    private boolean rewardsProgressHidden;
    private boolean rewardsPointCalculation;
    private String spendMaxString;
    PreferencesManager preferencesManager;
    private LinearLayout defaultProgressLayout;
    private LinearLayout parentLayout;
    private LinearLayout progressContainer;
    private boolean defaultProgressbarEnabled;
    private String homeButtonFeature;
    private boolean needToClearAdapter;
    private Message surveyMessage;
    /**
     * Holds the task most recently started in the account, message and survey chain; each task
     * sets it to null or to its successor when it finishes.
     */
    private AsyncTask<Void, Void, Object> runningTask;
    private AccountInformation accountInfo;
    private ProgressDialog progressDialog;
    ImageView rewardImageView;
    ImageView progressRewardImageView;
    LinearLayout rewardSizeLayout;
    LinearLayout checkInLayout;
    TextView checkInTextView, earnRewardTextView;
    RecyclerView contentRecyclerView;
    TextView zeroPercentTextView, fiftyPercentTextView, hundredPercentTextView;
    public boolean isOloEnabled;
    private GridLayoutManager gridLayoutManager;
    int displayWidth;
    int displayHeight;
    View rootView;
    /**
     * Tiles built by initHomeContent; updateCheckInView scans it for the entry whose page is
     * "checkin".
     */
    List<HomeContentInfo> contentList;
    ApiService apiService;
    Location currentLocation;
    Date checkInTime;
    Date currentTime;
    Calendar checkInCalendar;
    Calendar nowCalendar;
    private UserInformation userInfo = null;
    private Store selectedStore = null;
    private List<Store> storeList = null;
    /**
     * Set by onResume and onPause, and copied by CheckInProcess.onPreExecute from the current
     * activity, so the task skips dialog work while the screen is paused.
     */
    private boolean activityPaused = false;
    private boolean checkInTimerRunning = false;
    private boolean checkInInProgress = false;
    /**
     * Points from which the "almost there" text replaces "you earned"; 0 turns that text off.
     */
    private int almostThereValue = 0;

    String androidId = null;

    /**
     * Uses Display.getSize and falls back to the older width and height getters when the method is
     * missing at run time.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    /**
     * update the reward badge
     *
     * @param show
     */
    private void updateRewardBadge(boolean show) {
        // show=true hides the plain reward image and sets the clip level to 10000, so the progress
        // image appears full; show=false shows the plain image and clips the progress image to
        // nothing until updateProgressBar sets the real level.
        rewardImageView.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show) {
            ((ClipDrawable) progressRewardImageView.getDrawable()).setLevel(maxClipLevel.intValue());
        } else {
            ((ClipDrawable) progressRewardImageView.getDrawable()).setLevel(0);
        }
    }

    /**
     * Collects the location permissions not yet granted; every permission already held saves
     * "locationalreadygranted" and calls fetchLastLocation, so with both granted the lookup runs
     * once per permission.
     */
    private boolean requestLocationPermissions(Activity locationActivity) {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String locationPerms : locationPermissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(locationActivity, locationPerms);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(locationPerms);
            } else {
                AppUtil.saveBoolToPrefs(getApplicationContext(), "locationalreadygranted", true);
                fetchLastLocation();
            }
        }

        // Returns false while a request is pending; the answer arrives in
        // onRequestPermissionsResult, which fetches the location and starts the geofence there.
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(locationActivity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            return false;
        }

        // The geofence starts here only when both permissions were already held.
        new Geofencing(getApplicationContext(), true).startGeofence();
        return true;
    }

    /**
     * Parses the string and formats it back with the same pattern in the default time zone, so the
     * result is the input rewritten in that zone; the time zone is set on the caller's format
     * object, and a string that does not match the pattern gives "".
     */
    private static String formatDate(String dateString, SimpleDateFormat format) {
        String formattedString = "";
        TimeZone timeZone = TimeZone.getDefault();
        format.setTimeZone(timeZone);
        try {
            formattedString = format.format(format.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedString;
    }

    /**
     * fetch the max value for points
     */
    private void loadSpendMaxValue() {
        // An empty resource gives 100; a value that is not a number leaves spendMaxValue at 0, so
        // the next caller tries again.
        try {
            String numberAsString = getString(R.string.spend_maxvalue);
            spendMaxValue = (TextUtils.isEmpty(numberAsString)) ? 100 : Integer.valueOf(numberAsString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * initialize the home content.
     */
    private void initHomeContent() {
        // Nothing is built once the activity is finishing.
        if (isFinishing()) return;

        if (getIntent() != null) {
            // An intent carrying IsNeedToClearAdapterObject=true stops the static countdown,
            // clears the saved check-in code and drops the static adapter, so a fresh adapter is
            // built below.
            needToClearAdapter = getIntent().getBooleanExtra("IsNeedToClearAdapterObject", false);
            if (needToClearAdapter) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                clearCheckInCode();
                clearHomeAdapterInstance();
            }
        }

        if (spendMaxValue == 0)
            loadSpendMaxValue();

        DIVISOR_PERCENT = BigDecimal.valueOf(spendMaxValue);

        // Each TypedArray is one tile: index 0 name, 1 icon, 2 page, 3 url, 4 target; the item
        // count resource caps how many are read.
        List<TypedArray> contents = Utils.getMultiTypedArray(this, "home_content_grid_list");
        int currentContentCount = getResources().getInteger(R.integer.home_content_grid_list_item_count);

        // A count larger than the available arrays is cut down to their number, so a mismatch in
        // resources cannot read past the list.
        if (currentContentCount > contents.size())
            currentContentCount = contents.size();

        for (int currentIndex = 0; currentIndex < currentContentCount; currentIndex++) {
            TypedArray currentContent = contents.get(currentIndex);
            String page = currentContent.getString(2);
            String name = currentContent.getString(0);
            String icon = currentContent.getString(1);
            String url = "";
            String target = "";

            // When an array is too short, whichever of url and target was read before the
            // exception is kept and the rest stay empty strings.
            try {
                url = currentContent.getString(3);
                target = currentContent.getString(4);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            HomeContentInfo homeContentInfo = new HomeContentInfo(name, icon, page, url, target);
            contentList.add(homeContentInfo);
        }

        // Two columns with 30 px spacing between items.
        gridLayoutManager = new GridLayoutManager(this, 2);
        contentRecyclerView.setLayoutManager(gridLayoutManager);
        contentRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 30, false));
        // The constructor arguments (content list, store, check-in code and validity texts) are
        // passed only when the static adapter is null; otherwise the existing instance is taken as
        // it is.
        gridAdapter = gridAdapter == null ? HomeContentGridAdapter.GetInstance(this, displayWidth, displayHeight, contentList, selectedStore, getCheckInCode(), validMinutesText, validUnitText) : HomeContentGridAdapter.GetInstance();
        contentRecyclerView.setAdapter(gridAdapter);
        contentRecyclerView.setNestedScrollingEnabled(false);
        gridAdapter.notifyDataSetChanged();
        /**
         * set the filters
         */
        if (!(preferencesManager.getBooleanValue("firstRun"))) {
            preferencesManager.setBooleanValue("firstRun", true);
            preferencesManager.setBooleanValue("filterOnlineOrderEnabled", true);
            preferencesManager.setBooleanValue("filterPickupEnabled", true);
        }

        /**
         * get current status for reward hidden and caculations
         */
        this.rewardsProgressHidden = this.getResources().getBoolean(R.bool.OloRewardsProgressValuesHide);
        this.rewardsPointCalculation = this.getResources().getBoolean(R.bool.OloRewardsPointCalculation);

        // With both flags on, the scale labels show the raw maximum and its half instead of
        // percentages.
        if (this.rewardsProgressHidden && this.rewardsPointCalculation) {
            this.spendMaxString = this.getResources().getString(R.string.spend_maxvalue);
            // Integer division means a maximum of 125 labels the
            // midpoint 62. The string must parse as an integer whenever both flags are on.
            int spendMidpoint = Integer.parseInt(this.spendMaxString);
            spendMidpoint /= 2;

            this.hundredPercentTextView.setText(this.getResources().getString(R.string.spend_maxvalue));
            this.fiftyPercentTextView.setText(String.valueOf(spendMidpoint));
        }

        // The progress image starts full and updateProgressBar clips it once the balances are
        // known.
        updateRewardBadge(true);

        // The same designOneEnabled and isGifAvailable test decides, everywhere in this class,
        // whether loadingDialog or progressDialog is the one to dismiss.
        if (designOneEnabled && isGifAvailable) {
            /**
             * show loadingdialog
             */
            loadingDialog.show();
        } else {
            progressDialog = ProgressDialog.show(this, getString(com.jalvivio.client.android.app.R.string.loading_title_label), getString(com.jalvivio.client.android.app.R.string.loading_title_label), false, false);
            progressDialog.show();
        }

        // For OLO builds without a stored auth token, a token is requested with the provider name,
        // provider token and current basket id; onResponse and onError, under the command
        // "user_get_or_create", both go on to fetch the user information.
        if (isOloEnabled && !Utils.isAuthTokenAvailable(this)) {
            JSONObject tokenRequestObject = new JSONObject();
            try {
                tokenRequestObject.put(PROVIDER_KEY, getString(R.string.provider_name));
                tokenRequestObject.put(PROVIDER_TOKEN_KEY, AppUtil.getProviderToken(this));
                tokenRequestObject.put("basketid", getBasketID());
                apiService.makeGetOrCreateTokenRequest(tokenRequestObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Creates the shared API client the first time; the tasks below all go through
        // AppUtil.sPxAPI.
        if (AppUtil.sPxAPI == null)
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);

        checkInDistance = Double.parseDouble(getResources().getString(com.jalvivio.client.android.app.R.string.check_in_distance));
        locationGroupCode = AppUtil.getLocationStoreGroupCode(this);

        checkInCalendar = Calendar.getInstance();
        nowCalendar = Calendar.getInstance();
        currentTime = nowCalendar.getTime();

        // The printed card number comes from the token info, or from the fallback token when that
        // is null; any failure leaves the previous value.
        try {
            if (AppUtil.sPxAPI.getTokenInfo() != null) {
                printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber();
            } else {
                printedCardNumber = AppUtil.sPxAPI.getTokenIfNull(this).cardNum;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a saved printed card number, no check-in can be active, so the clicked flag is
        // reset and the countdown stopped.
        if (AppUtil.getStringToPrefs(this, "printed_card_number") == null) {
            is_checkin_clicked = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        // keep initializing check-in as the default state
        isCheckInReady = true;

        // A selected store with no stored short code for its location also means the user has not
        // checked in there.
        if (selectedStore != null && AppUtil.sPxAPI.getShortCardNumberForLocation(this, selectedStore.getCode()) == null) {
            is_checkin_clicked = false;
        }

        // A saved expiry in the past clears the "checkin" preference. For example, saveCheckInTime
        // at 10:00 stores 10:10, and a call at 10:11 clears it; fetchLastLocation stores 0 when
        // GPS is on, which skips this test.
        if (AppUtil.getDateToPrefs(this, "checkintime") != 0) {
            checkInTime = new Date(AppUtil.getDateToPrefs(this, "checkintime"));
            if (currentTime.getTime() > checkInTime.getTime()) {
                AppUtil.saveStringToPrefs(this, "checkin", null);
            }
        }
    }

    /**
     * Sums the balances whose wallet code equals home_page_spend_wallet_code (0 when that string
     * is empty), then sets the texts, colors and clip level from that total.
     */
    private void updateProgressBar() {
        if (spendMaxValue == 0) {
            loadSpendMaxValue();
        }

        double spentTotal = 0;

        int walletCode = 0;
        if (!getResources().getString(com.jalvivio.client.android.app.R.string.home_page_spend_wallet_code).equalsIgnoreCase("") && getResources().getString(com.jalvivio.client.android.app.R.string.home_page_spend_wallet_code) != null) {
            walletCode = Integer.parseInt(getResources().getString(com.jalvivio.client.android.app.R.string.home_page_spend_wallet_code));
        }

        List<Balance> balances = null;
        if (accountInfo != null) {
            balances = accountInfo.getPointBalances();
        }

        if (balances != null) {
            for (Balance balance : balances) {
                if (walletCode == balance.getWalletCode())
                    spentTotal = spentTotal + balance.getBalance().doubleValue();
            }
        }

        // The total is truncated for the texts, so 12.7 points reads as 12, while the clip level
        // below uses the exact total.
        int points = (int) spentTotal;

        //First time text
        String checkInText = getResources().getString(R.string.olo_home_progress_bar_check_in_text);
        String earnRewardText = getResources().getString(R.string.olo_home_progress_bar_earn_reward_text);

        //User points gained text
        String youEarnedText = getResources().getString(R.string.olo_home_progress_bar_you_earned_text);
        String pointText = getResources().getString(R.string.olo_home_progress_bar_point_text);
        String pointsText = getResources().getString(R.string.olo_home_progress_bar_points_text);

        //User almost there text
        String almostThereText = getResources().getString(R.string.olo_home_progress_bar_almost_there_text);
        String pointsToGoText = getResources().getString(R.string.olo_home_progress_bar_points_to_go_text);
        String pointToGoText = getResources().getString(R.string.olo_home_progress_bar_point_to_go_text);

        //Until your next reward text
        String untilNextRewardText = getResources().getString(R.string.olo_home_progress_bar_until_your_next_reward_text);

        // pointsRemaining is the target minus points, so with a target of 100 and 99 points the
        // text reads "1 point," followed by the until-next-reward text; it goes negative once
        // points pass the target.
        if (untilNextRewardEnabled) {
            int pointsRemaining = spendMaxValue - points;

            checkInTextColor = ContextCompat.getColor(getApplicationContext(), R.color.theme_one_checkin_text_color);
            rewardTextColor = ContextCompat.getColor(getApplicationContext(), R.color.theme_one_checkin_reward_text_color);
            transparentColor = ContextCompat.getColor(getApplicationContext(), android.R.color.transparent);

            // A color resource set to transparent means "not themed", and the theme's primary or
            // secondary color takes its place.
            if (checkInTextColor != transparentColor && rewardTextColor != transparentColor) {
                checkInTextView.setTextColor(ContextCompat.getColor(this, R.color.theme_one_checkin_text_color));
                earnRewardTextView.setTextColor(ContextCompat.getColor(this, R.color.theme_one_checkin_reward_text_color));
            } else if (checkInTextColor == transparentColor && rewardTextColor != transparentColor) {
                checkInTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_color));
                earnRewardTextView.setTextColor(ContextCompat.getColor(this, R.color.theme_one_checkin_reward_text_color));
            } else if (checkInTextColor != transparentColor && rewardTextColor == transparentColor) {
                checkInTextView.setTextColor(ContextCompat.getColor(this, R.color.theme_one_checkin_text_color));
                earnRewardTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_color));
            } else {
                checkInTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_color));
                earnRewardTextView.setTextColor(ContextCompat.getColor(this, R.color.secondary_color));
            }

            String remainingUnitText = pointsRemaining == 1 ? pointText : pointsText;
            checkInTextView.setText(pointsRemaining + " " + remainingUnitText + ",");
            earnRewardTextView.setText(" " + untilNextRewardText);

        } else {
            // The three color fields are assigned only in the branch above, so with that flag off
            // they keep 0, compare equal, and the last case (secondary then primary) is the one
            // that applies.
            if (checkInTextColor != transparentColor && rewardTextColor != transparentColor) {
                checkInTextView.setTextColor(ContextCompat.getColor(this, R.color.theme_one_checkin_text_color));
                earnRewardTextView.setTextColor(ContextCompat.getColor(this, R.color.theme_one_checkin_reward_text_color));
            } else if (checkInTextColor == transparentColor && rewardTextColor != transparentColor) {
                checkInTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_color));
                earnRewardTextView.setTextColor(ContextCompat.getColor(this, R.color.theme_one_checkin_reward_text_color));
            } else if (checkInTextColor != transparentColor && rewardTextColor == transparentColor) {
                checkInTextView.setTextColor(ContextCompat.getColor(this, R.color.theme_one_checkin_text_color));
                earnRewardTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_color));
            } else {
                checkInTextView.setTextColor(ContextCompat.getColor(this, R.color.secondary_color));
                earnRewardTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_color));
            }
            // Text choice: 1 point gives "you earned - 1 point"; with an almost-there value of 80
            // and a target of 100, 85 points gives "almost there - 15 points to go"; 30 points
            // gives "you earned - 30 points"; 0 or less shows the first-time check-in text.
            if (points > 0) {
                if (points == 1) {
                    checkInTextView.setText(youEarnedText + " - ");
                    earnRewardTextView.setText(points + " " + pointText);
                } else if (almostThereValue != 0 && almostThereValue <= points) {
                    int pointsToGo = spendMaxValue - points;
                    if (pointsToGo == 1) {
                        checkInTextView.setText(almostThereText + " - ");
                        earnRewardTextView.setText(pointsToGo + " " + pointToGoText);
                    } else {
                        checkInTextView.setText(almostThereText + " - ");
                        earnRewardTextView.setText(pointsToGo + " " + pointsToGoText);
                    }
                } else {
                    checkInTextView.setText(youEarnedText + " - ");
                    earnRewardTextView.setText(points + " " + pointsText);
                }
            } else {
                checkInTextView.setText(checkInText);
                earnRewardTextView.setText(" " + earnRewardText);
            }
        }

        // The clip level is the complement of the earned share: a total of 25 against a divisor of
        // 100 gives 0.25 × 10000 = 2500, so the level is 10000 − 2500 = 7500; any total at or
        // above the divisor gives 0.
        updateRewardBadge(false);
        ClipDrawable progressDrawable = (ClipDrawable) progressRewardImageView.getDrawable();
        BigDecimal bigSpentTotal = BigDecimal.valueOf(spentTotal);
        BigDecimal divisionPercentage = bigSpentTotal.divide(DIVISOR_PERCENT, MathContext.DECIMAL128);
        BigDecimal multiplyPercentage = divisionPercentage.multiply(maxClipLevel);
        int newLevel = multiplyPercentage.intValue();
        if (newLevel < maxClipLevel.intValue()) {
            newLevel = maxClipLevel.intValue() - newLevel;
        } else {
            newLevel = 0;
        }
        newLevel = newLevel < 0 ? maxClipLevel.intValue() : newLevel;
        progressDrawable.setLevel(newLevel);
    }

    private void fetchLastLocation() {
        // isGPSEnabled still holds the previous value here; when GPS was not known to be on and no
        // short code is stored for the "corp" location, the corporate check-in flag is cleared.
        if (!isGPSEnabled && AppUtil.sPxAPI.getShortCardNumberForLocation(this, "corp") == null) {
            AppUtil.saveStringToPrefs(this, "corporate_checkin", null);
        }

        lastLocation = null;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPSEnabled) {
            // Turning GPS on resets the saved check-in time to 0, which makes the expiry test in
            // initHomeContent skip.
            AppUtil.saveDateToPrefs(HomeActivity.this, "checkintime", 0);
            // "locationgranted" is written by onRequestPermissionsResult and
            // "locationalreadygranted" by requestLocationPermissions; either one lets the lookup
            // run.
            if (AppUtil.getBoolToPrefs(this, "locationgranted")) {
                try {
                    lastLocation = AppUtil.getMyLastLocation(HomeActivity.this);
                    // With no cached location, the best known fix is used and a one-shot GPS
                    // listener is registered for a fresh one.
                    if (lastLocation == null) {
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        lastLocation = AppUtil.getBestLocation(HomeActivity.this, locationManager);
                        locationListener = locationListener != null ? locationListener : createLocationListener();
                        // Without either location permission the method returns before the store
                        // lookup starts.
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    }
                    // A null location makes fetchNearbyStores throw inside its try block, so the
                    // task ends with an exception and changes nothing.
                    NearbyStoresTask nearbyStoresTask = new NearbyStoresTask(lastLocation);
                    nearbyStoresTask.execute();
                } catch (Exception e) {
                }
            } else {
                if (AppUtil.getBoolToPrefs(this, "locationalreadygranted")) {
                    lastLocation = AppUtil.getMyLastLocation(HomeActivity.this);
                    if (lastLocation == null) {
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        lastLocation = AppUtil.getBestLocation(HomeActivity.this, locationManager);
                        locationListener = locationListener != null ? locationListener : createLocationListener();
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    }
                    NearbyStoresTask nearbyStoresTask = new NearbyStoresTask(lastLocation);
                    nearbyStoresTask.execute();
                }
            }
        }
    }

    private void updateCheckInView() {
        // The work is posted to the UI thread because it touches view holders, and the timer and
        // the tasks both call this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contentRecyclerView != null && contentRecyclerView.getAdapter() != null) {
                    if (gridAdapter == null)
                        return;

                    HomeContentInfo currentContent = null;

                    // Only the first tile whose page is "checkin" (any case) is updated; with no
                    // such tile nothing happens.
                    for (int currentIndex = 0; currentIndex < contentList.size(); currentIndex++) {
                        if (contentList.get(currentIndex).getPage().equalsIgnoreCase("checkin")) {
                            currentContent = contentList.get(currentIndex);
                            break;
                        }
                    }

                    if (currentContent != null) {
                        // When the adapter has no holder for that tile, the view is left as it is.
                        HomeContentGridAdapter.ViewHolder checkInViewHolder = gridAdapter.getViewHolder(currentContent);
                        if (checkInViewHolder != null) {
                            // A non-empty code shows the code panel with "valid" plus the
                            // remaining time and unit; an empty or null code shows the tile's name
                            // and check-in icon again.
                            if (!TextUtils.isEmpty(getCheckInCode()) && getCheckInCode().length() > 0) {
                                checkInViewHolder.getCheckInCodeTextView().setText(getCheckInCode());
                                checkInViewHolder.getCheckInValidityTextView().setText(getString(R.string.home_code_valid) + validMinutesText.trim() + validUnitText);
                                checkInViewHolder.getOptionsLayout().setVisibility(View.GONE);
                                checkInViewHolder.getCheckInLayout().setVisibility(View.VISIBLE);
                            } else {
                                if (isOloEnabled) {
                                    int currentIcon = oloIcons[1];
                                    checkInViewHolder.getContentTextView().setText(currentContent != null ? currentContent.getName() : "");
                                    checkInViewHolder.getContentImageView().setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, currentIcon));
                                    checkInViewHolder.getOptionsLayout().setVisibility(View.VISIBLE);
                                    checkInViewHolder.getCheckInLayout().setVisibility(View.GONE);
                                } else {
                                    int currentIcon = defaultIcons[1];
                                    checkInViewHolder.getContentTextView().setText(currentContent != null ? currentContent.getName() : "");
                                    checkInViewHolder.getContentImageView().setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, currentIcon));
                                    checkInViewHolder.getOptionsLayout().setVisibility(View.VISIBLE);
                                    checkInViewHolder.getCheckInLayout().setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private LocationListener createLocationListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The listener removes itself on the first fix, so each registration gives at most
                // one update.
                if (locationManager != null && locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                    locationListener = null;
                }
                lastLocation = location;
                // The new fix is stored through AppUtil before the background store lookup starts.
                AppUtil.updateMyLocation(HomeActivity.this, lastLocation.getLatitude(), lastLocation.getLongitude());
                // The lookup runs off the main thread, where no network call is allowed.
                new AsyncTask<Void, Void, Object>() {
                    @Override
                    protected Object doInBackground(Void... params) {
                        try {
                            nearbyStores = AppUtil.sPxAPI.nearbyLocations(HomeActivity.this, lastLocation.getLatitude(), lastLocation.getLongitude(), checkInDistance, null, locationGroupCode);
                        } catch (Exception e) {
                            return e;
                        }
                        return nearbyStores;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // storeList is replaced only when the lookup succeeded and storeList
                        // already holds at least one store.
                        if (!(result instanceof Exception) && storeList != null && storeList.size() > 0) {
                            storeList = nearbyStores;
                        }
                    }
                }.execute();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
    }

    /**
     * Starts the timer for auto checkin
     */
    public void applytimer() {
        // Cancels any earlier countdown, then counts autoInterval down in one-second ticks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(autoInterval, 1000) {
            public void onTick(long millisUntilFinished) {
                checkInTimerRunning = true;
                preferencesManager.setBooleanValue(IS_TIMER_RUNNING, true);
                long timeLeft;
                // Whole minutes are shown until less than one minute is left, then seconds: 125000
                // ms shows " 2" minutes and 45000 ms shows "45" seconds, since %2d pads to two
                // places.
                timeLeft = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                validUnitText = getString(R.string.home_code_minutes);
                if (timeLeft < 1) {
                    timeLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                    validUnitText = getString(R.string.home_code_seconds);
                }

                validMinutesText = String.format("%2d", timeLeft);
                updateCheckInView();
                isCheckInReady = true;
            }

            // At expiry the saved code and last check-in code are cleared, the running flag goes
            // false and the tile returns to its idle icon.
            public void onFinish() {
                checkInTimerRunning = false;
                checkInCodeText = "";
                Utils.clearLastCheckInCode();
                preferencesManager.setBooleanValue(IS_TIMER_RUNNING, false);
                clearCheckInCode();
                updateCheckInView();
                isCheckInReady = false;
            }
        }.start();
    }

    /**
     * logout from the app.
     */
    public void callLogout() {
        callLogOutDialog();
    }

    /**
     * check the fingerprint permission is enable or not
     */

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void checkFingerPrintEnable() {
        // Does nothing without fingerprint hardware or the USE_FINGERPRINT permission; with no
        // enrolled fingerprints it either closes an open fingerprint dialog and turns the enable
        // flag off, or offers the security settings.
        if (fingerprintManager.isHardwareDetected() && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                // CustomDialogModal.isDialogShown keeps a second modal from stacking on one
                // already visible.
                if (!CustomDialogModal.isDialogShown) {
                    if (fingerprintDialog != null && fingerprintDialog.getDialog() != null &&
                            fingerprintDialog.getDialog().isShowing()) {
                        fingerprintDialog.dismiss();
                        AppUtil.saveBoolToPrefs(this, "isEnableFingerPrint", false);
                    } else {
                        CustomDialogModal.newInstance(this, "", getResources().
                                        getString(com.jalvivio.client.android.app.R.string.finger_add_atleast_one_finger),
                                "No", "Go to Settings",
                                CustomDialogModal.DialogType.ALERTDELETE, new DialogClickListner() {
                                    @Override
                                    public void onClick(int buttonId, Dialog dialog, String text) {
                                        // The yes-button id only closes the dialog; the no-button
                                        // id opens the system security settings.
                                        if (buttonId == com.jalvivio.client.android.app.R.id.confirm_yes_btn) {
                                            dialog.dismiss();
                                            CustomDialogModal.isDialogShown = false;
                                        } else if (buttonId == com.jalvivio.client.android.app.R.id.confirm_no_btn) {
                                            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                            startActivity(intent);
                                            dialog.dismiss();
                                            CustomDialogModal.isDialogShown = false;
                                        }
                                    }
                                });
                    }
                }

            } else {
                // A device without a secure lock screen is skipped, as the fingerprint key needs
                // one.
                if (!keyguardManager.isKeyguardSecure()) {
                    return;
                }
                if (AppUtil.bottomSheetDialog != null && AppUtil.bottomSheetDialog.isShowing()) {
                    AppUtil.bottomSheetDialog.dismiss();
                }

                // Closes any open fingerprint bottom sheet, generates the key, and goes through
                // the "beforeEnable" path, which marks fingerprint as enabled and shows the
                // fingerprint dialog.
                AppUtil.generateKey();
                showFingerPrintAutheticate("beforeEnable");
            }
        }

    }

    /**
     * check the fingerprint feature is available or not
     *
     * @return boolean
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean checkFingerPrintFeature() {
        return fingerprintManager.isHardwareDetected();
    }

    /**
     * clearing the basket
     */
    public void clearBasketId() {
        // The basket id is cleared to an empty string, while clearCheckInCode writes null;
        // getCheckInCode callers test with TextUtils.isEmpty, which accepts both.
        saveBasketID("");
    }

    /**
     * clearing the checkincode
     */
    public void clearCheckInCode() {
        saveCheckInCode(null);
    }

    /**
     * clearing the home adapter instance.
     */
    @Override
    protected void clearHomeAdapterInstance() {
        // Besides the parent's cleanup, the static adapter is cleared and set to null so the next
        // initHomeContent builds a new one.
        super.clearHomeAdapterInstance();
        if (gridAdapter != null) {
            gridAdapter.clear();
            gridAdapter = null;
        }

    }

    /**
     * clearing the store id
     */
    public void clearStoreID() {
        saveStoreID("");
    }

    /**
     * dispatch the touch screen events
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The keyboard is hidden when the touch ends outside an EditText that had focus before the
        // event.
        View previousFocus = getCurrentFocus();
        boolean handled = super.dispatchTouchEvent(ev);

        if (previousFocus instanceof EditText) {
            View focusedView = getCurrentFocus();
            int screenCoords[] = new int[2];
            focusedView.getLocationOnScreen(screenCoords);
            // Converts the raw screen point into the focused view's parent coordinates: a view
            // with left 20 drawn at screen x 50, touched at raw x 40, gives x = 40 + 20 − 50 = 10,
            // which is left of 20 and so outside.
            float x = ev.getRawX() + focusedView.getLeft() - screenCoords[0];
            float y = ev.getRawY() + focusedView.getTop() - screenCoords[1];
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < focusedView.getLeft() || x >= focusedView.getRight() || y < focusedView.getTop() || y > focusedView.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }

        return handled;
    }

    /**
     * fetch the account information.
     */
    public AccountInformation getAccInfo() {
        return accountInfo;
    }

    /**
     *
     * @return checkin validity time
     */
    public long getAutoInterval() {
        return autoInterval;
    }

    /**
     * fetch the basket cost.
     */
    public String getBasketCost() {
        return preferencesManager.getStringValue("basketCost");
    }

    /**
     * fetch the basket id.
     */
    public String getBasketID() {
        return preferencesManager.getStringValue("BasketID");
    }

    /**
     * fetch the check in code
     */
    public String getCheckInCode() {
        return preferencesManager.getStringValue("CheckInCode");
    }

    /**
     * stores the check-in expiry time, ten minutes from now
     */

    public void saveCheckInTime() {
        // The expiry is now plus 10 minutes, saved as epoch
        // milliseconds under "checkintime".
        checkInCalendar = Calendar.getInstance();
        nowCalendar = Calendar.getInstance();
        checkInCalendar.add(Calendar.MINUTE, 10);
        checkInTime = checkInCalendar.getTime();
        currentTime = nowCalendar.getTime();
        AppUtil.saveDateToPrefs(HomeActivity.this, "checkintime", checkInTime.getTime());

    }

    /**
     *
     * @return stored store value
     */
    public String getStore() {
        return preferencesManager.getStringValue(STORE);
    }

    /**
     *
     * @return store code
     */
    public String getStoreCode() {
        // An empty string, not null, means no store has been selected.
        if (selectedStore != null)
            return selectedStore.getCode();

        return "";
    }

    /**
     *
     * @return store id
     */
    public String getStoreID() {
        return preferencesManager.getStringValue("StoreId");
    }

    /**
     *
     * @return selected store as store object
     */
    public Store getStoreObject() {
        // The store is kept as Base64 text of a serialized Store and is decoded through
        // Base64InputStream and ObjectInputStream; an empty value, an I/O error or an unknown
        // class gives null.
        if (TextUtils.isEmpty(preferencesManager.getStringValue(SELECTED_STORE_OBJECT))) {
            return null;
        }
        byte[] data = preferencesManager.getStringValue(SELECTED_STORE_OBJECT).getBytes();
        if (data.length == 0)
            return null;

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        Base64InputStream base64InputStream = new Base64InputStream(bis, Base64.DEFAULT);
        try {
            ObjectInputStream ois = new ObjectInputStream(base64InputStream);
            return (Store) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isCheckInTimerRunning() {
        return checkInTimerRunning;
    }

    /**
     *
     * @return GPS enabled or not
     */
    public boolean isGPSEnabled() {
        // Unlike the isGPSEnabled field, this asks the provider each time and is false until
        // fetchLastLocation has set locationManager.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    protected void logoutMethod() {
        // After the parent logs out, the static adapter is cleared so the next user's home screen
        // builds its own tiles.
        super.logoutMethod();
        if (gridAdapter != null) {
            gridAdapter.clear();
            gridAdapter = null;
        }
    }

    @Override
    public void onBackPressed() {
        // A second back press within 3 seconds resets the drawer position to home and closes every
        // activity in the task; the first only shows the hint and arms the flag.
        if (backPressedOnce) {
            currentPosition = HOME_POSITION;
            this.finishAffinity();
            return;
        }

        if (isOloEnabled) {
            Toast.makeText(this, "Tap again to exit.", Toast.LENGTH_SHORT).show();
        } else {
            AppUtil.showToast(this, "Tap again to exit.", true);
        }

        backPressedOnce = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 3000);
    }

    @Override
    public void onCancel(@Nullable FingerprintManager.CryptoObject cryptoObject, String mode) {
        // Cancelling turns the enable flag off so onResume stops prompting, and sets
        // isFingerPrintEnable so the bottom sheet in onResume is not offered again; nothing is
        // registered with the API.
        AppUtil.saveBoolToPrefs(this, "isEnableFingerPrint", false);
        AppUtil.saveBoolToPrefs(this, "isFingerPrintEnable", true);
    }

    @Override
    public void onClick(View v) {
        // The slide-menu image acts like the back key, so a first tap only shows the exit hint.
        switch (v.getId()) {
            case R.id.slideMenuImageView:
                onBackPressed();
                break;
        }
    }

    @TargetApi(23)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityPaused = false;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.activity_home, null, false);
        preferencesManager = new PreferencesManager(this);
        apiService = new ApiService(this, this, getClass().getSimpleName());
        // The display size is saved to preferences and read back into displayWidth and
        // displayHeight, which size the layout below and are passed to the grid adapter.
        Point windowSize = getDisplaySize(getWindowManager().getDefaultDisplay());
        int screenWidthSize = windowSize.x;
        int screenHeightSize = windowSize.y;


        preferencesManager.setIntValue("ScreenWidth", screenWidthSize);
        preferencesManager.setIntValue("ScreenHeight", screenHeightSize);

        displayWidth = preferencesManager.getIntValue("ScreenWidth");
        displayHeight = preferencesManager.getIntValue("ScreenHeight");

        defaultProgressbarEnabled = getResources().getBoolean(com.jalvivio.client.android.app.R.bool.is_default_progressbar_enabled);
        isOloEnabled = getResources().getBoolean(com.jalvivio.client.android.app.R.bool.order_takeout_navigation_drawer_enable);
        homeButtonFeature = getResources().getString(com.jalvivio.client.android.app.R.string.homescreen_button_feature);


        // The fingerprint objects exist only on API 23 and up; onResume guards every use of them
        // with the same version test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = getSystemService(KeyguardManager.class);
            fingerprintManager = getSystemService(FingerprintManager.class);
            cipher = AppUtil.getCipher();
        }

        // Unless the catering add-more flow is in progress, the saved catering basket, request and
        // subtotal are reset on every home screen creation.
        if (!preferencesManager.getBooleanValue("catering_add_more_clicked")) {
            Utils.saveMmCreateBasketResponse(this, new CreateBasket());
            preferencesManager.setStringValue("catering_item_request", "");
            preferencesManager.setBooleanValue("catering_add_more_clicked", false);
            Utils.clearGetSubTotal();
        }
        preferencesManager.setStringValue("order_type_selected_store_id", "");
        parentLayout = (LinearLayout) rootView.findViewById(R.id.homeActivityParentLinearLayout);
        rewardImageView = (ImageView) rootView.findViewById(R.id.homeEarnedRewardImageView);
        progressRewardImageView = (ImageView) rootView.findViewById(R.id.progressEarnedRewardImageView);
        rewardSizeLayout = (LinearLayout) rootView.findViewById(R.id.homeEarnedRewardSizeLayout);
        checkInLayout = (LinearLayout) rootView.findViewById(R.id.homeCheckInLayout);
        checkInTextView = (TextView) rootView.findViewById(R.id.homeCheckInTextView);
        earnRewardTextView = (TextView) rootView.findViewById(R.id.homeEarnRewardTextView);
        contentRecyclerView = (RecyclerView) rootView.findViewById(R.id.homeContentRecyclerView);
        zeroPercentTextView = (TextView) rootView.findViewById(R.id.homeZeroPercentRewardTextView);
        fiftyPercentTextView = (TextView) rootView.findViewById(R.id.homeFiftyPercentRewardTextView);
        hundredPercentTextView = (TextView) rootView.findViewById(R.id.homeHundredPercentRewardTextView);
        titleTextView.setTextColor(ContextCompat.getColor(this, R.color.theme_one_color_navigation_bar_text));
        defaultProgressLayout = (LinearLayout) rootView.findViewById(R.id.default_progress);

        progressContainer = (LinearLayout) rootView.findViewById(R.id.homeProgressAndGridContainerLinearLayout);

        contentList = new ArrayList<>();
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.jalvivio.client.android.app.R.color.transparent_color)));
        String userName = AppUtil.getStringToPrefs(HomeActivity.this, "userFirstName");
        if (!TextUtils.isEmpty(userName)) {
            titleTextView.setText("WELCOME, " + userName);
        } else {
            titleTextView.setText("WELCOME, USER");
            CustomDialogModal.isDialogShown = false;
        }
        CustomDialogModal.isDialogShown = false;
        if (getResources().getBoolean(R.bool.theme_one_show_notificationIcon)) {
            homeButton.setVisibility(View.VISIBLE);
            batchIcon.setVisibility(View.VISIBLE);
            homeButton.setBackgroundResource(R.drawable.messages);
        }

        untilNextRewardEnabled = getResources().getBoolean(R.bool.olo_is_until_your_next_reward_enable);
        almostThereValue = getResources().getInteger(R.integer.olo_home_progress_bar_almost_there_max_value);

        // The scale labels are shown only when the progress values flag is on; the same visibility
        // picks the reward image's share of the screen height below.
        rewardSizeLayout.setVisibility(getResources().getBoolean(R.bool.OloRewardsProgressValuesHide) ? View.VISIBLE : View.GONE);

        Utils.convertTextViewFont(this, Utils.HEADLINES_FONT_TYPE, titleTextView, zeroPercentTextView, fiftyPercentTextView, hundredPercentTextView, checkInTextView, earnRewardTextView);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationCommons(MESSAGES_POSITION, MESSAGE_ACTION_SCREEN);
            }
        });

        if (isDesignOneEnabled && !isOloEnabled) {
            parentLayout.setBackground(getResources().getDrawable(R.drawable.background));
        }
        isGifAvailable = AppUtil.isGifAvaialble(HomeActivity.this);
        designOneEnabled = getResources().getBoolean(R.bool.is_design1_enabled);
        // loadingDialog is built in every case, though only the GIF design path shows it.
        loadingDialog = AppUtil.showValidSelectionDialog(this);

        // Sizes are fractions of the saved screen size. On a 1080 x 1920 screen:
        // gridVerticalMargin = 43, gridHorizontalMargin = 26, rewardImageWidth = 939,
        // rewardSideMargin = 37 and labelSideMargin = 39 px.
        int gridVerticalMargin = (int) (displayHeight * 0.0224);
        int gridHorizontalMargin = (int) (displayWidth * 0.0247);
        int rewardImageWidth = (int) (displayWidth * 0.87);
        int rewardSideMargin = (int) (displayWidth * 0.035);
        int labelSideMargin = (int) (displayWidth * 0.037);

        // With the labels visible the reward image takes 26.1% of the height, otherwise 29.8%: 501
        // or 572 px on a 1920 px screen.
        double rewardHeightShare = rewardSizeLayout.getVisibility() == View.VISIBLE ? 0.261 : 0.298;
        int rewardImageHeight = (int) (displayHeight * rewardHeightShare);
        // The plain and progress reward images get the same size and margins so the clipped image
        // lies exactly over the plain one.
        FrameLayout.LayoutParams reward_params = (FrameLayout.LayoutParams) rewardImageView.getLayoutParams();
        reward_params.setMargins(rewardSideMargin, 0, rewardSideMargin, 0);
        reward_params.height = rewardImageHeight;
        reward_params.width = rewardImageWidth;
        rewardImageView.setLayoutParams(reward_params);

        FrameLayout.LayoutParams progressrewardparams = (FrameLayout.LayoutParams) progressRewardImageView.getLayoutParams();
        progressrewardparams.setMargins(rewardSideMargin, 0, rewardSideMargin, 0);
        progressrewardparams.height = rewardImageHeight;
        progressrewardparams.width = rewardImageWidth;
        progressRewardImageView.setLayoutParams(progressrewardparams);

        LinearLayout.LayoutParams gridParams = (LinearLayout.LayoutParams) contentRecyclerView.getLayoutParams();
        gridParams.setMargins(gridHorizontalMargin, gridVerticalMargin, gridHorizontalMargin, gridVerticalMargin);
        contentRecyclerView.setLayoutParams(gridParams);

        LinearLayout.LayoutParams rewardSizeLayoutParams = (LinearLayout.LayoutParams) rewardSizeLayout.getLayoutParams();
        rewardSizeLayoutParams.setMargins(rewardSideMargin, 0, rewardSideMargin, 0);
        rewardSizeLayout.setLayoutParams(rewardSizeLayoutParams);

        LinearLayout.LayoutParams checkInParams = (LinearLayout.LayoutParams) checkInLayout.getLayoutParams();
        checkInParams.setMargins(0, 0, 0, 0);
        checkInLayout.setLayoutParams(checkInParams);

        LinearLayout.LayoutParams leftrewardparams = (LinearLayout.LayoutParams) zeroPercentTextView.getLayoutParams();
        leftrewardparams.setMargins(labelSideMargin, 0, 0, 0);
        zeroPercentTextView.setLayoutParams(leftrewardparams);

        LinearLayout.LayoutParams rightrewardparams = (LinearLayout.LayoutParams) hundredPercentTextView.getLayoutParams();
        rightrewardparams.setMargins(0, 0, labelSideMargin, 0);
        hundredPercentTextView.setLayoutParams(rightrewardparams);

        titleTextView.setAllCaps(true);
        // Updates the security provider through Play services; a failure of either kind does not
        // stop the screen from loading.
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0);
        } catch (GooglePlayServicesNotAvailableException e) {

        }
        // initHomeContent sets up the API client, check-in distance and store group first, which
        // fetchLastLocation uses when it runs from here with permissions already held.
        initHomeContent();
        requestLocationPermissions(this);
        // The home layout goes in at index 0 of the drawer's frame, below anything the drawer
        // already placed there.
        frameLayout.addView(rootView, 0);

        // The default progress layout is shown for OLO builds, or for design one with the default
        // progress bar enabled, where the container's gravity is also cleared.
        if (isOloEnabled) {
            defaultProgressLayout.setVisibility(View.VISIBLE);
        } else if (isDesignOneEnabled && defaultProgressbarEnabled) {
            defaultProgressLayout.setVisibility(View.VISIBLE);
            progressContainer.setGravity(Gravity.NO_GRAVITY);
        } else {
            defaultProgressLayout.setVisibility(View.GONE);
        }
        preferencesManager.setStringValue("last_search_location", "");


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the location listener is released here; the static timer and adapter are not
        // touched, so a later instance finds them again.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onError(Object error, String cmd) {
        switch (cmd) {
            // Even when the token request fails, the user information is fetched with the
            // credentials already held and the service error is shown.
            case "user_get_or_create": {
                RetrieveUserInformation task = new RetrieveUserInformation();
                task.execute();
                Utils.showServiceErrorMessage(this, error);
            }
            break;
        }

    }

    @SuppressLint("HardwareIds")
    @Override
    public void onFingerPrintSuccess(@Nullable FingerprintManager.CryptoObject cryptoObject, String mode) {
        // Registers the refresh token and the device's Android ID for fingerprint login, marks
        // fingerprint as enabled, and for any SSO or OLO configuration copies the stored
        // third-party refresh token into the fingerprint slot.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AppUtil.saveBoolToPrefs(this, "isEnableFingerPrint", false);
        AppUtil.saveBoolToPrefs(this, "isFingerPrintEnable", true);
        AppUtil.saveBoolToPrefs(this, "switchaccountenable", true);
        AppUtil.sPxAPI.addFingerPrintAutheticate(getApplicationContext(), AppUtil.sPxAPI.getTokenInfo().getRefreshToken(), androidId);
        if (getResources().getBoolean(R.bool.is_sso_configured) || getResources().getBoolean(R.bool.is_olo_configuration_enabled) ||
                (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) || (getResources().getBoolean(com.jalvivio.client.android.app.R.bool.is_multisso_configured))) {
            PxDatabase pxDatabase = new PxDatabase(HomeActivity.this);
            if (pxDatabase.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber()) != null) {
                pxDatabase.setThirdPartyRefreshTokenForFinger(AppUtil.sPxAPI.getCardNumber(), pxDatabase.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber()));
            }
        }

        if (getResources().getBoolean(R.bool.show_alert_success)) {
            CustomDialogModal.newInstance(HomeActivity.this, "",
                    getResources().getString(R.string.success_alert_fingerprint),
                    "OK", CustomDialogModal.DialogType.ALERT, new DialogClickListner() {
                        @Override
                        public void onClick(int buttonId, Dialog dialog, String text) {
                            if (buttonId == com.jalvivio.client.android.app.R.id.okButton) {
                                dialog.dismiss();
                                CustomDialogModal.isDialogShown = false;

                            }
                        }

                    });
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // CheckInProcess reads this flag so it does not dismiss dialogs while the screen is in the
        // background.
        activityPaused = true;
        if (designOneEnabled && isGifAvailable) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case HomeActivity.MULTIPLE_PERMISSIONS:
                // Only the first result is examined, which is the first permission still missing:
                // coarse location when both were asked for.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtil.saveBoolToPrefs(getApplicationContext(), "locationgranted", true);
                    // permission granted fetch location back.
                    fetchLastLocation();
                    new Geofencing(getApplicationContext(), true).startGeofence();
                } else {
                    AppUtil.saveBoolToPrefs(getApplicationContext(), "locationgranted", false);
                }
            default:
                break;
        }
    }

    @Override
    public <T> void onResponse(T response, String cmd) {
        switch (cmd) {
            case "user_get_or_create": {
                try {
                    // optString gives an empty string when "authtoken" is missing, and that is
                    // saved as is; the user information is fetched after both success and a JSON
                    // error.
                    JSONObject jsonObject = new JSONObject(response.toString());
                    String authtoken = jsonObject.optString("authtoken");
                    Utils.saveAuthToken(this, authtoken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RetrieveUserInformation task = new RetrieveUserInformation();
                task.execute();
                break;
            }

        }

    }

    @Override
    protected void onResume() {
        homeButton.setClickable(true);
        homeButton.setEnabled(true);
        Utils.saveDoesShowStoreInfoScreen(false);
        preferencesManager.setStringValue("LastVisibleScreen", "Location");
        activityPaused = false;
        RetrieveUserInformation task;
        String firstStoreCode = preferencesManager.getStringValue(FIRST_STORE_CODE);
        String checkedStoreCode = preferencesManager.getStringValue(CHECKED_STORE_CODE);
        // With no countdown flagged, a matching first and checked store code triggers a silent
        // check-in unless one is already in progress; with a countdown flagged but no static
        // timer, the stale code is cleared.
        if (!preferencesManager.getBooleanValue(IS_TIMER_RUNNING)) {
            if (!TextUtils.isEmpty(firstStoreCode) && !TextUtils.isEmpty(checkedStoreCode) && firstStoreCode.equalsIgnoreCase(checkedStoreCode)) {
                if (!checkInInProgress) {
                    new CheckInProcess(false, this).execute();
                }
            }
        } else if (timer == null) {
            checkInTimerRunning = false;
            checkInCodeText = "";
            clearCheckInCode();
            updateCheckInView();
        }
        String username = AppUtil.getStringToPrefs(HomeActivity.this, "userFirstName");
        updateUserNameUI();
        if (!TextUtils.isEmpty(username)) {
            titleTextView.setText("WELCOME, " + username);
        } else {
            titleTextView.setText("WELCOME, USER");
        }
        // Redraws the progress with the account data from the last fetch; before the first fetch
        // accountInfo is null, the total is 0 and the image stays full at level 10000.
        updateProgressBar();

        // Starts the account, message and survey chain; each finished task hands runningTask to
        // the next.
        runningTask = new AccountFetchTask().execute();

        if (Utils.isAuthTokenAvailable(this) || isDesignOneEnabled) {
            task = new RetrieveUserInformation();
            task.execute();
        }
        gridAdapter.notifyDataSetChanged();
        // Fingerprint prompts for design one: a pending enable request goes straight to
        // checkFingerPrintEnable; otherwise no stored record offers the "beforeEnable" sheet, a
        // record for another card offers "afterEnable", and a record for this card turns on
        // account switching.
        if (isDesignOneEnabled) {
            if (!isSignInRefreshEnabled)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkFingerPrintFeature()) {
                        if (AppUtil.getBoolToPrefs(this, "isEnableFingerPrint")) {
                            AppUtil.generateKey();
                            checkFingerPrintEnable();
                        } else {
                            FingerPrintAuthetication fingerPrintAuthetication = AppUtil.sPxAPI.getFingerprintAutheticate(this);
                            if (fingerPrintAuthetication == null) {
                                if (!isFingerprintSheetshow && !AppUtil.getBoolToPrefs(this, "isFingerPrintEnable")) {
                                    isFingerprintSheetshow = true;
                                    AppUtil.showBottomSheetDialogFingerPrint(this, screenWidth, screenHeight, "beforeEnable");
                                }
                            } else {
                                if ((!fingerPrintAuthetication.getCardNum()
                                        .equals(AppUtil.sPxAPI.getCardNumber()))) {
                                    if (!isFingerprintSheetshow) {
                                        isFingerprintSheetshow = true;
                                        AppUtil.showBottomSheetDialogFingerPrint(this, screenWidth, screenHeight, "afterEnable");
                                    }
                                } else {
                                    if (fingerPrintAuthetication.getCardNum().equals(AppUtil.sPxAPI.getCardNumber())) {
                                        AppUtil.saveBoolToPrefs(this, "switchaccountenable", true);
                                    }
                                }
                            }
                        }
                    }
                }
        }
        // The parent's onResume runs last, after this screen's state has been refreshed.
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * save the login basket id
     *
     * @param loginbasketID
     */
    public void saveBasketID(String loginbasketID) {
        preferencesManager.setStringValue("BasketID", loginbasketID);
    }

    /**
     * save the check in code
     */
    public void saveCheckInCode(String code) {
        preferencesManager.setStringValue("CheckInCode", code);
    }

    public void saveSelectedItem(String code) {
        preferencesManager.setStringValue("SelectedItem", code);
    }

    /**
     * save the store data.
     *
     * @param storeData
     */
    public void saveStore(String storeData) {
        preferencesManager.setStringValue(STORE, storeData);
    }

    /**
     * save the store id.
     *
     * @param storeid
     */
    public void saveStoreID(String storeid) {
        preferencesManager.setStringValue("StoreId", storeid);
    }

    /**
     * enables fingerprint login, or registers the device again after enabling
     *
     * @param mode
     */
    @SuppressLint("HardwareIds")
    @TargetApi(23)
    @Override
    public void showFingerPrintAutheticate(String mode) {
        // "afterEnable" re-registers the device for the current card without a dialog; any other
        // mode marks fingerprint as enabled and shows the authentication dialog for the
        // "key_not_invalidated" key.
        if (mode.equals("afterEnable")) {
            AppUtil.saveBoolToPrefs(this, "isEnableFingerPrint", false);
            AppUtil.saveBoolToPrefs(this, "isFingerPrintEnable", true);
            AppUtil.saveBoolToPrefs(this, "switchaccountenable", true);
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            AppUtil.sPxAPI.updateFingerPrintAutheticate(getApplicationContext(), AppUtil.sPxAPI.getTokenInfo().getRefreshToken(), androidId);
        } else {
            AppUtil.saveBoolToPrefs(this, "isEnableFingerPrint", true);
            AppUtil.saveBoolToPrefs(this, "isFingerPrintEnable", true);

            AppUtil.generateKey();
            showFingerPrintDialog(cipher, "key_not_invalidated", "");
        }

    }

    /**
     * show fingerprint dialog
     *
     * @param cipher
     * @param keyname
     * @param mode
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void showFingerPrintDialog(Cipher cipher, String keyname, String mode) {
        // A cipher that initializes shows the normal fingerprint stage, closing a dialog already
        // on screen first; one that does not shows the new-fingerprint-enrolled stage instead.
        // Both are non-cancelable and use the fragment tag "myFragment".
        if (AppUtil.initCipher(cipher, keyname)) {

            // Show the fingerprint dialog.
            assert fingerprintDialog != null;
            if (fingerprintDialog != null && fingerprintDialog.getDialog() != null && fingerprintDialog.getDialog().isShowing()) {
                fingerprintDialog.dismiss();
                fingerprintDialog = new FingerprintAuthenticationDialogFragment();
                fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                fingerprintDialog.setStage(
                        FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT, mode, this);
            } else {
                fingerprintDialog = new FingerprintAuthenticationDialogFragment();
                fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                fingerprintDialog.setStage(
                        FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT, mode, this);
            }
            fingerprintDialog.setCancelable(false);
            fingerprintDialog.show(getFragmentManager(), "myFragment");
        } else {
            // The cipher could not be initialized, so show the new-fingerprint-enrolled stage
            fingerprintDialog = new FingerprintAuthenticationDialogFragment();
            fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            fingerprintDialog.setStage(
                    FingerprintAuthenticationDialogFragment.Stage.NEW_FINGERPRINT_ENROLLED, mode, this);
            fingerprintDialog.setCancelable(false);
            fingerprintDialog.show(getFragmentManager(), "myFragment");
        }

    }

    /**
     * Used to fetch all messages for the home screen UI
     */
    private final class MessagesFetchTask extends AsyncTask<Void, Void, Object> {
        JSONObject messagesJson;

        @Override
        protected Object doInBackground(Void... params) {
            try {
                List<Message> messages = new ArrayList<>();
                if (AppUtil.sPxAPI.getTokenInfo().getUsername() == null) {
                    return null;
                }
                messagesJson = AppUtil.sPxAPI.getMyMessages(HomeActivity.this.getApplicationContext(), AppUtil.sPxAPI.getTokenInfo().getUsername());
                if (messagesJson != null && messagesJson.has("messages")) {
                    JSONArray messageArray = messagesJson.getJSONArray("messages");
                    for (int i = 0; i < messageArray.length(); i++) {
                        JSONObject messageObject = messageArray.getJSONObject(i);
                        Message message = MessageJSON.fromJSON(messageObject);
                        messages.add(message);
                    }
                }
                return messages;
            } catch (PxException e) {
                return e;
            } catch (JSONException e) {
                return e;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            runningTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Only the first SURVEY_CODE message is considered: it is skipped when its code equals
            // the saved "surveyMessageCode", and the loop stops at it either way.
            if (result == null) {
                runningTask = null;
            } else if (result instanceof Exception) {
                AppUtil.showToast(HomeActivity.this, ((Exception) result).getMessage(), true);
                runningTask = null;
            } else {
                List<Message> messages = (List<Message>) result;
                if (messages.size() > 0) {
                    // surveyMessage is reset to an empty Message before the search, so a list
                    // without surveys leaves it empty.
                    surveyMessage = new Message();
                    for (int i = 0; i < messages.size(); i++) {
                        if (messages.get(i).getContextType().equals("SURVEY_CODE")) {
                            if (AppUtil.getStringToPrefs(getApplicationContext(), "surveyMessageCode") != null) {
                                if (!AppUtil.getStringToPrefs(getApplicationContext(), "surveyMessageCode").equals(String.valueOf(messages.get(i).getCode()))) {
                                    surveyMessage = messages.get(i);
                                    runningTask = new SurveyFetchTask(messages.get(i).getContextCode()).execute();
                                }
                            } else {
                                surveyMessage = messages.get(i);
                                runningTask = new SurveyFetchTask(messages.get(i).getContextCode()).execute();
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * used to fetch the survey details
     */

    private final class SurveyFetchTask extends AsyncTask<Void, Void, Object> {

        String surveyCode;

        /**
         * The code is read from the message's context code and passed to getSurveyDetails.
         */
        public SurveyFetchTask(String surveyCode) {
            this.surveyCode = surveyCode;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return fetchSurveyDetails();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            runningTask = null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            runningTask = null;
            // Failures are dropped without any message; the survey opens only when start ≤ now ≤
            // opted-in time plus auto_survey_time_duration minutes.
            if (result instanceof PxException || result instanceof Exception) {
            } else if (surveyDetails != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");


                try {
                    // The opted-in string must match "yyyy-MM-dd HH:mm:ss z", since formatDate
                    // parses it with that format; otherwise "" comes back, parsing it throws, and
                    // no survey opens.
                    Date optedInDate = sdf.parse(formatDate(surveyDetails.getOptedInDateTime(), sdf));
                    SimpleDateFormat nowFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                    String nowDateTime = nowFormat.format(new Date());
                    int surveyTime = getResources().getInteger(R.integer.auto_survey_time_duration);
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(optedInDate);
                    cal.add(Calendar.MINUTE, surveyTime);

                    SimpleDateFormat endDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                    String endDateTime = endDateFormat.format(cal.getTime());

                    SimpleDateFormat startDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                    // The start time must match "yyyy-MM-dd'T'HH:mm:ss.SSS"; all three times are
                    // then rewritten to whole seconds, so the equality tests compare at second
                    // precision.
                    String startDateValue = formatDate(surveyDetails.getStartDateTime(), dateFormat);
                    String startDateTime = startDateFormat.format(dateFormat.parse(startDateValue));

                    Date endDateTimeParseObj = sdf.parse(endDateTime);
                    Date startDateTimeParseObj = sdf.parse(startDateTime);
                    Date nowDateTimeParseObj = sdf.parse(nowDateTime);
                    // Example: opted in at 10:00 with a 30-minute duration gives an end of 10:30;
                    // at 10:15 with a start of 09:00 both tests pass and the survey screen opens.
                    if ((endDateTimeParseObj.after(nowDateTimeParseObj) || endDateTimeParseObj.equals(nowDateTimeParseObj))
                            && (startDateTimeParseObj.before(nowDateTimeParseObj) || startDateTimeParseObj.equals(nowDateTimeParseObj))) {
                        Intent surveyIntent = new Intent(HomeActivity.this, SurveyHomeDesign1.class);
                        surveyIntent.putExtra("surveyDetails", surveyDetails);
                        surveyIntent.putExtra("surveyMessage", surveyMessage);
                        surveyIntent.putExtra("screen", "surveyDashboard");
                        startActivity(surveyIntent);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // surveyDetails is set to an empty object before the fetch, so a failed fetch still
            // leaves it non-null, and the result type alone decides the outcome.
            surveyDetails = new SurveyDetails();
        }


        private Object fetchSurveyDetails() {
            try {
                surveyDetails = AppUtil.sPxAPI.getSurveyDetails(getApplicationContext(), surveyCode);
            } catch (IOException e) {
                e.printStackTrace();
                return e;
            } catch (PxException e) {
                e.printStackTrace();
                return e;
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
            return surveyDetails;
        }
    }

    /***
     * Fetches the account information used for the rewards progress
     */
    private final class AccountFetchTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            return fetchAccountInformation();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            runningTask = null;
        }

        /**
         * Executed on the UI thread
         *
         * @param result
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Results that arrive after the activity started finishing are ignored.
            if (isFinishing())
                return;

            StringBuilder debugStringBuilder = new StringBuilder();
            debugStringBuilder.append(" The result: ").append(new StringBuffer(result.toString()).toString());

            // IOException and PxException are shown as toasts (a plain Toast for OLO builds,
            // AppUtil.showToast otherwise) and end the chain; an invalid token ends it without a
            // message.
            if (result instanceof IOException) {
                if (isOloEnabled) {
                    Toast.makeText(HomeActivity.this, ((IOException) result).getMessage(), Toast.LENGTH_LONG).show();
                    runningTask = null;
                } else {
                    AppUtil.showToast(HomeActivity.this, ((Exception) result).getMessage(), true);
                    runningTask = null;
                }
            } else if (result instanceof PxException) {
                if (isOloEnabled) {
                    Toast.makeText(HomeActivity.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
                    runningTask = null;
                } else {
                    AppUtil.showToast(HomeActivity.this, ((Exception) result).getMessage(), true);
                    runningTask = null;
                }
            } else if (result instanceof PxInvalidTokenException) {
                runningTask = null;
            } else {
                // Any other result is taken as account data; a result that is not an
                // AccountInformation keeps the previous value, and the progress is redrawn and the
                // message fetch started either way.
                try {
                    accountInfo = (AccountInformation) result;
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                runningTask = null;
                updateProgressBar();
                runningTask = new MessagesFetchTask().execute();
            }
        }

        /**
         * Executed on the UI thread
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Fetch account information
         *
         * @return the account information, an exception or null
         */
        private Object fetchAccountInformation() {
            // Returns null when the task was cancelled or no API client exists; a
            // NullPointerException is returned as the result and ends up in the account-data
            // branch of onPostExecute.
            try {
                if (!isCancelled()) {
                    if (AppUtil.sPxAPI != null) {
                        return AppUtil.sPxAPI.getAccountInformation(HomeActivity.this);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (IOException e) {
                return e;
            } catch (PxException e) {
                return e;
            } catch (PxInvalidTokenException e) {
                return e;
            } catch (NullPointerException ne) {
                return ne;
            }
        }
    }

    /***
     *  A task that is used to check-in
     */
    public class CheckInProcess extends AsyncTask<Void, Void, Object> {

        // Context of this view
        private Context context;
        /**
         * When false, as in the silent check-ins from onResume and NearbyStoresTask, no toasts are
         * shown for failures.
         */
        private boolean showDialogs = false;
        String statusMessage;
        private boolean alreadyCheckedIn = false;
        private String minutesUntilExpiry;

        public CheckInProcess(boolean showDialogs, Context context) {
            this.showDialogs = showDialogs;
            this.context = context;
        }

        /***
         * Executed on the a new thread
         *
         * @param params
         * @return
         */
        @Override
        protected Object doInBackground(Void... params) {
            // Clearing "appOpen" lets NearbyStoresTask start a later automatic check-in.
            AppUtil.saveBoolToPrefs(getApplicationContext(), "appOpen", false);
            isGPSEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            try {
                // Store choice: with GPS on and a selected store, check in there and remember its
                // code; otherwise reuse the last saved check-in code as a bare store, or pass
                // null.
                if (isGPSEnabled && selectedStore != null) {
                    Utils.saveLastCheckInCode(selectedStore.getCode());
                    return AppUtil.sPxAPI.checkIn(context, selectedStore);
                } else {
                    if (Utils.isLastCheckInCodeAvailable()) {
                        Store store = new Store();
                        store.setCode(Utils.getLastCheckInCode());
                        return AppUtil.sPxAPI.checkIn(context, store);
                    } else {
                        return AppUtil.sPxAPI.checkIn(context, null);
                    }
                }
            } catch (PxAlreadyCheckedInException e) {
                    /* handled in onPostExecute **/
                return e;
            } catch (Exception ex) {
                return ex;
            }
        }

        /***
         * Executed on the UI thread
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            checkInInProgress = false;
            // Check in was cancelled, dismiss dialog
            if (showDialogs) {

                if (designOneEnabled && isGifAvailable) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        }

        /**
         * Executed on UI thread
         *
         * @param result
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The checked store code is cleared so the next onResume does not start the same
            // check-in again.
            checkInInProgress = false;

            preferencesManager.setStringValue(CHECKED_STORE_CODE, null);

            // Dialogs are dismissed only while the screen is in the foreground, and progressDialog
            // only if the activity is not destroyed.
            if (!activityPaused) {
                // Can modify the UI
                if (designOneEnabled && isGifAvailable) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        if (!isDestroyed()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                }
            }

            // The resource value "0" turns this off and any other value turns it on; it only
            // blanks the code sent to the QR screen on the already-checked-in path.
            boolean shortCodeInHeader = !(getString(com.jalvivio.client.android.app.R.string.shortcode_in_header).equalsIgnoreCase("0"));
            boolean failed = false;

            if (result != null && result instanceof CheckinReply) {

                // Check in succeeded
                CheckinReply checkInReply = (CheckinReply) result;

                // A reply with a short code clears isCheckInReady, which lets applytimer run at
                // the end of this method.
                if (checkInReply.getShortCardNumber() != null && checkInReply.getShortCardNumber().length() > 0) {
                    isCheckInReady = false;
                    if (!isGPSEnabled) {
                        shortCardNumber = checkInReply.getShortCardNumber();
                    }

                    if (checkInReply.getExpirationTime() != null && !checkInReply.getExpirationTime().equals("")) {
                        try {
                            // The pattern with a zone offset is tried first, then the one without;
                            // for example, an expiry of 12:10:00 seen at 12:00:30 gives 570000 ms
                            // and "9" minutes.
                            autoInterval = parseExpirationMinutes("yyyy-MM-dd HH:mm:ss Z", checkInReply.getExpirationTime());
                        } catch (Exception e) {
                            try {
                                autoInterval = parseExpirationMinutes("yyyy-MM-dd HH:mm:ss", checkInReply.getExpirationTime());
                            } catch (ParseException parseException) {
                                parseException.printStackTrace();
                            }
                        }
                    }
                }

                // Builds whose home button feature is not qrcheckin or barcheckin show the code on
                // the home tile; those two open the QR check-in screen with the interval, code and
                // store code.
                if (!homeButtonFeature.equalsIgnoreCase("qrcheckin") && !homeButtonFeature.equalsIgnoreCase("barcheckin")) {

                    checkInCodeText = checkInReply.getShortCardNumber();
                    validMinutesText = minutesUntilExpiry != null ? minutesUntilExpiry : "";
                    validUnitText = getString(R.string.home_code_minutes);

                    if (checkInReply != null && checkInReply.getShortCardNumber() != null) {
                        AppUtil.saveStringToPrefs(context, "loc_short_card_number", null);
                        AppUtil.saveStringToPrefs(context, "short_card_number", checkInReply.getShortCardNumber());
                        AppUtil.saveStringToPrefs(context, "printed_card_number", checkInReply.getPrintedCardNumber());
                        AppUtil.saveStringToPrefs(context, "loc_printed_card_number", null);
                        if (!isGPSEnabled) {
                            AppUtil.saveStringToPrefs(context, "corporate_checkin", "true");
                        }
                    }
                } else {
                    Intent intent = new Intent(getApplicationContext(), QrCheckinDesign1.class);
                    intent.putExtra("auto_interval", autoInterval);
                    intent.putExtra("checkincode", checkInReply.getShortCardNumber());
                    // With no selected store, the short code stands in for the group code.
                    intent.putExtra("GroupCode", selectedStore != null ? selectedStore.getCode() : checkInReply.getShortCardNumber());

                    if (checkInReply != null && checkInReply.getShortCardNumber() != null) {
                        AppUtil.saveStringToPrefs(context, "loc_short_card_number", null);
                        AppUtil.saveStringToPrefs(context, "short_card_number", checkInReply.getShortCardNumber());
                        AppUtil.saveStringToPrefs(context, "printed_card_number", checkInReply.getPrintedCardNumber());
                        AppUtil.saveStringToPrefs(context, "loc_printed_card_number", null);
                        if (!isGPSEnabled) {
                            AppUtil.saveStringToPrefs(context, "corporate_checkin", "true");
                        }
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                }
            } else if (result != null && result instanceof PxAlreadyCheckedInException) {
                // An already-checked-in result sets alreadyCheckedIn, so no countdown starts at
                // the end even when a code is shown.
                failed = true;
                alreadyCheckedIn = true;
                // fetch the expirationtime
                PxAlreadyCheckedInException alreadyCheckedInException = (PxAlreadyCheckedInException) result;
                if (alreadyCheckedInException.getShortCardNumber() != null && alreadyCheckedInException.getShortCardNumber().length() > 0) {
                    // isCheckInReady is cleared only when no countdown already exists.
                    if (timer == null) {
                        isCheckInReady = false;
                    }
                    String expirationTime = alreadyCheckedInException.getExpiration() != null ? alreadyCheckedInException.getExpiration().toString() : "";

                    // With an expiry Date the remaining time is computed from now: 300000 ms later
                    // gives "5" minutes and autoInterval = 300000.
                    if (alreadyCheckedInException.getExpiration() != null && alreadyCheckedInException.getExpiration() instanceof Date) {
                        Date expDate = alreadyCheckedInException.getExpiration();
                        Date now = new Date();
                        long diff = expDate.getTime() - now.getTime();
                        expirationTime = (diff / 1000 / 60) + "";
                        autoInterval = diff;
                    }

                    if (isGPSEnabled) {
                        AppUtil.saveStringToPrefs(context, "printed_card_number", printedCardNumber);
                    }
                    if (!isGPSEnabled) {
                        AppUtil.saveStringToPrefs(context, "corporate_checkin", "true");
                    }
                    // For qrcheckin the QR screen opens with the error message, and failed is
                    // reset so the generic error launch below does not open it a second time.
                    if (homeButtonFeature.equalsIgnoreCase("qrcheckin")) {
                        Intent intent = new Intent(getApplicationContext(), QrCheckinDesign1.class);
                        intent.putExtra("auto_interval", autoInterval);
                        intent.putExtra("checkincode", shortCodeInHeader ? "" : alreadyCheckedInException.getShortCardNumber());
                        intent.putExtra("errorhome", alreadyCheckedInException.getMessage());
                        if (alreadyCheckedInException != null && alreadyCheckedInException.getShortCardNumber() != null) {
                            AppUtil.saveStringToPrefs(context, "loc_short_card_number", null);
                            AppUtil.saveStringToPrefs(context, "short_card_number", alreadyCheckedInException.getShortCardNumber());
                            AppUtil.saveStringToPrefs(context, "loc_printed_card_number", null);
                            if (!isGPSEnabled) {
                                AppUtil.saveStringToPrefs(context, "corporate_checkin", "true");
                            }
                        }
                        startActivity(intent);
                        failed = false;
                    } else {
                        checkInCodeText = alreadyCheckedInException.getShortCardNumber();
                        validMinutesText = expirationTime;
                        validUnitText = getString(R.string.home_code_minutes);
                    } // end of else

                    AppUtil.saveStringToPrefs(context, "loc_short_card_number", null);
                    AppUtil.saveStringToPrefs(context, "short_card_number", alreadyCheckedInException.getShortCardNumber());

                } else {
                    // No code in the exception: the screen stays ready, and when dialogs are
                    // allowed, a message containing "Already checked in" is replaced by the
                    // max-limit text, while any other message is shown as it is.
                    isCheckInReady = true;
                    if (showDialogs) {
                        if (alreadyCheckedInException.getMessage().contains("Already checked in")) {
                            is_checkin_clicked = false;
                            if (!isOloEnabled) {
                                statusMessage = getResources().getString(com.jalvivio.client.android.app.R.string.max_limit_exceed_title);
                                if (!homeButtonFeature.equals("qrcheckin")) {
                                    AppUtil.showToast(HomeActivity.this, getResources().getString(com.jalvivio.client.android.app.R.string.max_limit_exceed_title), true);
                                }
                            } else {
                                Toast toast = Toast.makeText(context, getResources().getString(com.jalvivio.client.android.app.R.string.max_limit_exceed_title), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            if (!isOloEnabled) {
                                statusMessage = alreadyCheckedInException.getMessage();
                                if (!homeButtonFeature.equals("qrcheckin")) {
                                    AppUtil.showToast(HomeActivity.this, alreadyCheckedInException.getMessage(), true);
                                }
                            } else {
                                Toast toast = Toast.makeText(context, alreadyCheckedInException.getMessage(), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    // Without GPS the corporate check-in flag is removed, since no code was
                    // obtained.
                    if (!isGPSEnabled) {
                        AppUtil.saveStringToPrefs(context, "corporate_checkin", null);
                    }
                }

            } else if (result != null && result instanceof Exception) {
                // A NullPointerException result is shown as the already-checked-in text; any other
                // exception shows its own message, with toasts only when dialogs are allowed.
                Exception exception = (Exception) result;
                isCheckInReady = true;
                alreadyCheckedIn = true;
                if (showDialogs) {
                    if (result instanceof NullPointerException) {
                        if (showDialogs) {
                            is_checkin_clicked = false;
                            if (!isOloEnabled) {
                                if (!homeButtonFeature.equals("qrcheckin")) {
                                    AppUtil.showToast(HomeActivity.this, getResources().getString(com.jalvivio.client.android.app.R.string.already_checked_in_title), true);
                                }
                            } else {
                                Toast.makeText(context, getResources().getString(com.jalvivio.client.android.app.R.string.already_checked_in_title), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (!isOloEnabled) {
                            if (!homeButtonFeature.equals("qrcheckin")) {
                                AppUtil.showToast(HomeActivity.this, exception.getMessage(), true);
                            }
                        } else {
                            Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (!isGPSEnabled) {
                    AppUtil.saveStringToPrefs(context, "corporate_checkin", null);
                }
            }
            // statusMessage is set only on the no-code already-checked-in path with OLO off. In
            // every other case but the one above, which opened it with the code, the QR screen
            // receives a null error.
            if (failed) {
                if (homeButtonFeature.equals("qrcheckin")) {
                    Intent myIntent = new Intent(getApplicationContext(), QrCheckinDesign1.class);
                    myIntent.putExtra("errorhome", statusMessage);
                    startActivity(myIntent);
                }
            }
            // On failure checkInCodeText is not reassigned, so the code from an earlier check-in
            // is written back and shown again.
            saveCheckInCode(checkInCodeText);
            updateCheckInView();
            // The countdown starts only after a fresh success that returned a short code.
            if (!isCheckInReady) {
                if (!alreadyCheckedIn) {
                    applytimer();
                }

            }
        }

        /***
         * Executed on the UI thread
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // checkInInProgress keeps onResume and NearbyStoresTask from starting a second
            // check-in while this one runs.
            checkInInProgress = true;

            // The task reports to whatever activity is current, copying its paused flag when it is
            // a HomeActivity.
            Activity currentActivity = Utils.getCurrentActivity();
            if (currentActivity != null) {
                if (currentActivity instanceof HomeActivity) {
                    HomeActivity homeActivity = (HomeActivity) currentActivity;
                    activityPaused = homeActivity.activityPaused;
                }
                context = currentActivity;
            }
            // The shared progressDialog field is created only when null, so a dialog left over
            // from initHomeContent is reused.
            if (progressDialog == null) {
                progressDialog = AppUtil.showProgressDialog(context, com.jalvivio.client.android.app.R.string.checkin_title_label, com.jalvivio.client.android.app.R.string.loading_title_label, this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }

            if (designOneEnabled && isGifAvailable) {
                if (!isFinishing()) {
                    loadingDialog.show();
                }
            } else {
                if (!activityPaused && !progressDialog.isShowing())
                    progressDialog.show();
            }

            // When offline, cancel(true) makes AsyncTask call onCancelled instead of
            // onPostExecute, which clears checkInInProgress and dismisses the dialogs.
            if (!AppUtil.isConnected(context)) {
                if (isOloEnabled) {
                    AppUtil.notConnectedToast(context);
                } else {
                    AppUtil.showToast(HomeActivity.this, getResources().getString(com.jalvivio.client.android.app.R.string.not_connected), true);
                }
                cancel(true);

            }
        }

        /**
         * parse the expiration time with the given pattern
         *
         * @param timePattern
         * @param expTime
         * @return milliseconds until expiration
         * @throws ParseException
         */
        private long parseExpirationMinutes(String timePattern, String expTime) throws ParseException {
            // Returns the milliseconds from now to the parsed expiry in the device's default time
            // zone and stores the whole minutes in minutesUntilExpiry; a past expiry gives a
            // negative value.
            long diff = 0L;
            SimpleDateFormat dateFormat = new SimpleDateFormat(timePattern);
            Date expireDate = dateFormat.parse(expTime);
            diff = expireDate.getTime() - new Date().getTime();
            minutesUntilExpiry = (diff / 1000 / 60) + "";
            return diff;
        }
    }

    /**
     * Fetches the user information and updates the greeting
     */
    public class RetrieveUserInformation extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... params) {
            return getUserInformation();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (designOneEnabled && isGifAvailable) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }

        /**
         * Executed on the UI thread
         *
         * @param result
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (isFinishing())
                return;

            // Each failure type closes whichever loading dialog is in use; IOException and
            // PxException also show their message, and an invalid token shows nothing.
            if (result instanceof IOException) {
                if (designOneEnabled && isGifAvailable) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                if (isOloEnabled) {
                    Toast.makeText(HomeActivity.this, ((IOException) result).getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    AppUtil.showToast(HomeActivity.this, ((Exception) result).getMessage(), true);
                }
            } else if (result instanceof PxException) {
                if (designOneEnabled && isGifAvailable) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                if (isOloEnabled) {
                    Toast.makeText(HomeActivity.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    AppUtil.showToast(HomeActivity.this, ((Exception) result).getMessage(), true);
                }
            } else if (result instanceof PxInvalidTokenException) {
                if (designOneEnabled && isGifAvailable) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            } else {
                // The greeting uses the server first name, then the previously saved name, then
                // "USER"; the server first and last names are then saved even when empty.
                try {
                    userInfo = (UserInformation) result;
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                if (userInfo != null && result instanceof UserInformation) {
                    userInfo = (UserInformation) result;
                    String firstName = userInfo.getFields().getFirstName();
                    String lastName = userInfo.getFields().getLastName();
                    String lastUserName = AppUtil.getStringToPrefs(HomeActivity.this, "userFirstName");
                    preferencesManager.setStringValue("EmailId", userInfo.getFields().getEmail());
                    preferencesManager.setStringValue("MobileNumber", userInfo.getFields().getMobilePhone());
                    if (!TextUtils.isEmpty(firstName)) {
                        titleTextView.setText("WELCOME, " + firstName);
                    } else if (lastUserName != null && lastUserName.length() > 0) {
                        titleTextView.setText("WELCOME, " + lastUserName);
                    } else {
                        titleTextView.setText("WELCOME, USER");
                    }
                    preferencesManager.setStringValue("userFirstName", firstName);
                    preferencesManager.setStringValue("userLastName", lastName);
                    String userName = userInfo.getFields().getUsername();
                    AppUtil.setUserNameValue(HomeActivity.this, userName);

                    // The mobile number is kept only for qrcheckin builds with mobile numbers
                    // enabled, and is cleared when the server has none.
                    if (getResources().getString(R.string.homescreen_button_feature).equalsIgnoreCase("qrcheckin")) {
                        if (getResources().getBoolean(R.bool.is_mobile_number_enabled)) {
                            if (userInfo.getFields().getMobilePhone() != null && !userInfo.getFields().getMobilePhone().equals("")) {
                                AppUtil.saveStringToPrefs(HomeActivity.this, "mobile_number", userInfo.getFields().getMobilePhone());
                            } else {
                                AppUtil.saveStringToPrefs(HomeActivity.this, "mobile_number", null);
                            }
                        }

                    }

                }
                if (designOneEnabled && isGifAvailable) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                updateUserNameUI();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Offline, the task cancels itself after a toast, so onCancelled closes the loading
            // dialog; otherwise it calls getMessageApi before the fetch begins.
            if (!AppUtil.isConnected(HomeActivity.this)) {
                AppUtil.notConnectedToast(HomeActivity.this);
                cancel(true);

            } else {
                getMessageApi();
            }
        }

        private Object getUserInformation() {
            try {
                if (!isCancelled()) {
                    // The username comes from the token info, or from the fallback token when that
                    // is null.
                    return AppUtil.sPxAPI.getUserInformation(HomeActivity.this, AppUtil.sPxAPI.getTokenInfo() != null ? AppUtil.sPxAPI.getTokenInfo().getUsername() : AppUtil.sPxAPI.getTokenIfNull(HomeActivity.this).username);
                } else {
                    return null;
                }
            } catch (IOException e) {
                return e;
            } catch (PxException e) {
                return e;
            } catch (PxInvalidTokenException e) {
                return e;
            } catch (NullPointerException ne) {
                return ne;
            }

        }

    }

    /**
     * Fetches the user information before opening the recharge screen
     */
    public class RetrieveUserInformationRecharge extends AsyncTask<Void, Void, Object> {
        /**
         * This task's own dialog shadows the activity's progressDialog; onPostExecute closes both.
         */
        private ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Void... params) {
            try {
                if (!isCancelled()) {
                    return AppUtil.sPxAPI.getUserInformation(HomeActivity.this, AppUtil.sPxAPI.getTokenInfo().getUsername());
                } else {
                    return null;
                }
            } catch (IOException e) {
                return e;
            } catch (PxException e) {
                return e;
            } catch (PxInvalidTokenException e) {
                return e;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (designOneEnabled && isGifAvailable) {
                loadingDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (designOneEnabled && isGifAvailable) {
                loadingDialog.dismiss();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            if (result instanceof IOException) {
                AppUtil.showToast(HomeActivity.this, ((IOException) result).getMessage(), true);
            } else if (result instanceof PxException) {
                AppUtil.showToast(HomeActivity.this, ((PxException) result).getMessage(), true);
            } else if (result instanceof PxInvalidTokenException) {
            } else {
                // Any result other than the three exception types is cast to UserInformation,
                // which also replaces the activity's userInfo.
                UserInformation userInfo = (UserInformation) result;
                HomeActivity.this.userInfo = userInfo;
                if (designOneEnabled && isGifAvailable) {
                    loadingDialog.dismiss();
                } else {
                    if (HomeActivity.this.progressDialog != null) {
                        HomeActivity.this.progressDialog.dismiss();
                        HomeActivity.this.progressDialog = null;
                    }
                }

                // With no email, the user is sent to edit account with ENF set to "nf", and a
                // dialog explains why. The plain AlertDialog is used only when sign-in refresh,
                // design one and OLO are all off.
                if (userInfo.getFields().getEmail() == null) {
                    currentPosition = HOME_POSITION;
                    Intent intent = new Intent(HomeActivity.this, EditAccountActivityDesign1.class);
                    intent.putExtra("ENF", "nf");
                    HomeActivity.this.startActivity(intent);
                    if (!isSignInRefreshEnabled && !isDesignOneEnabled && !isOloEnabled) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                        builder.setTitle("No email found");
                        builder.setMessage("Please enter your email address here");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        CustomDialogModal.newInstance(HomeActivity.this, "No email found", "Please enter your email address here", "OK",
                                CustomDialogModal.DialogType.ALERTTITLE, new DialogClickListner() {
                                    @Override
                                    public void onClick(int buttonId, Dialog dialog, String text) {

                                    }
                                });
                    }
                } else {
                    // A verified email opens the recharge screen (the design-one variant when
                    // enabled); an unverified one offers to send a verification email; a missing
                    // verified flag goes straight to recharge.
                    if (userInfo != null && userInfo.getFields() != null && userInfo.getFields().getEmailVerified() != null) {
                        if (userInfo.getFields().getEmailVerified()) {
                            currentPosition = HOME_POSITION;
                            if (isDesignOneEnabled) {
                                HomeActivity.this.startActivity(new Intent(HomeActivity.this, RechargeActivityDesign1.class));
                            } else {
                                HomeActivity.this.startActivity(new Intent(HomeActivity.this, RechargeActivity.class));
                            }

                        } else {
                            currentPosition = HOME_POSITION;
                            // The plain AlertDialog is used only when sign-in refresh and design
                            // one are both off; otherwise the custom modal asks the same question.
                            if (!HomeActivity.this.getResources().getBoolean(com.jalvivio.client.android.app.R.bool.is_Signin_refresh_enabled) && !HomeActivity.this.getResources().getBoolean(com.jalvivio.client.android.app.R.bool.is_design1_enabled)) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);
                                alertDialogBuilder.setTitle(HomeActivity.this.getString(com.jalvivio.client.android.app.R.string.recharge_unverified_email_title));
                                alertDialogBuilder.setMessage(HomeActivity.this.getString(com.jalvivio.client.android.app.R.string.recharge_unverified_email_message));
                                alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        runningTask = new VerificationEmailTask().execute();
                                    }
                                });
                                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                if (!HomeActivity.this.isFinishing()) {
                                    alertDialog.show();
                                }
                            } else {
                                CustomDialogModal.newInstance(HomeActivity.this, HomeActivity.this.getString(com.jalvivio.client.android.app.R.string.recharge_unverified_email_title), HomeActivity.this.getString(com.jalvivio.client.android.app.R.string.recharge_unverified_email_message), "YES", "NO", CustomDialogModal.DialogType.ALERTCONFIRMATION, new DialogClickListner() {
                                    @Override
                                    public void onClick(int buttonId, Dialog dialog, String text) {
                                        if (buttonId == com.jalvivio.client.android.app.R.id.confirm_yes_btn) {
                                            runningTask = new VerificationEmailTask().execute();
                                        }
                                    }
                                });
                            }

                        }
                    } else {
                        currentPosition = HOME_POSITION;
                        if (isDesignOneEnabled) {
                            HomeActivity.this.startActivity(new Intent(HomeActivity.this, RechargeActivityDesign1.class));
                        } else {
                            HomeActivity.this.startActivity(new Intent(HomeActivity.this, RechargeActivity.class));
                        }
                    }
                }
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(HomeActivity.this)) {
                AppUtil.showToast(HomeActivity.this, getResources().getString(com.jalvivio.client.android.app.R.string.not_connected), true);

                cancel(true);
            } else {
                if (designOneEnabled && isGifAvailable) {
                    if (!isFinishing()) {
                        loadingDialog.show();
                    }
                } else {
                    // This dialog is the task's own field, not the activity's progressDialog.
                    progressDialog = AppUtil.showProgressDialog(HomeActivity.this, com.jalvivio.client.android.app.R.string.loading_title_label, com.jalvivio.client.android.app.R.string.loading_title_label, this);
                    progressDialog.show();
                }

            }
        }
    }

    /**
     * One home grid tile built from a resource array; type holds the array's "target" entry, and
     * position stays 0 unless setPosition is called.
     */
    public class HomeContentInfo {
        String name;
        String icon;
        String url;
        String type;
        String page;
        int position;

        public HomeContentInfo(String name, String icon, String page, String url, String type) {
            this.name = name;
            this.icon = icon;
            this.page = page;
            this.url = url;
            this.type = type;
        }

        public String getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public int getPosition() {
            return position;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getPage() {
            return page;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setPage(String page) {
            this.page = page;
        }
    }

    final class VerificationEmailTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            return sendVerificationEmail();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A null result shows nothing; a String result is the address the email went to and is
            // announced only when it is not empty.
            if (result == null) {
                return;
            } else if (result instanceof Exception) {
                Exception exception = (Exception) result;
                AppUtil.showToast(HomeActivity.this, exception.getMessage(), true);
            } else if (result instanceof String) {
                String emailAddress = (String) result;
                if (!emailAddress.equals("")) {
                    String msg = getString(com.jalvivio.client.android.app.R.string.recharge_unverified_email_sent_email_prefix).trim() + " " + emailAddress;
                    AppUtil.showToast(HomeActivity.this, msg, true);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(HomeActivity.this)) {
                AppUtil.showToast(HomeActivity.this, getResources().getString(com.jalvivio.client.android.app.R.string.not_connected), true);
                cancel(true);
            } else {
                // The "sending" toast appears before the request, and the address toast follows in
                // onPostExecute.
                AppUtil.showToast(HomeActivity.this, getResources().getString(com.jalvivio.client.android.app.R.string.recharge_notification_sending_email), true);
            }
        }

        private Object sendVerificationEmail() {
            try {
                // Any failure, including a missing token, is returned as the result and shown as a
                // toast.
                return AppUtil.sPxAPI.sendVerificationEmail(HomeActivity.this, AppUtil.sPxAPI.getTokenInfo().getUsername());
            } catch (Exception e) {
                return e;
            }
        }
    }

    /**
     * A task that fetches the stores near the current location to check in
     */
    private final class NearbyStoresTask extends AsyncTask<Location, Void, Object> {

        /**
         * This field shadows the activity's nearbyStores; only the task's own list is read in
         * onPostExecute.
         */
        List<Store> nearbyStores = null;

        public NearbyStoresTask(Location location) {
            // The location is stored in the activity's currentLocation field, not in the task, and
            // execute is called without parameters.
            currentLocation = location;
        }

        @Override
        protected Object doInBackground(Location... params) {
            return fetchNearbyStores();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Results after finishing, failed lookups and empty lists leave the selection as it
            // was.
            if (isFinishing()) {
                return;
            }

            if (result instanceof Exception) {
                return;
            }

            if (nearbyStores != null) {
                if (nearbyStores.size() == 0)
                    return;

                storeList = nearbyStores;

                // Select first store
                selectedStore = storeList.get(0);

                // save the selected store code
                AppUtil.saveStringToPrefs(HomeActivity.this, "store", selectedStore.getCode());

                shortCardNumber = AppUtil.sPxAPI.getShortCardNumberForLocation(HomeActivity.this, selectedStore.getCode());

                // A stored short code for this location together with a saved
                // "loc_short_card_number" marks the user as checked in; if the printed card
                // matches the saved one, the countdown is stopped and, unless "appOpen" is set, a
                // silent check-in runs when the saved code differs from the location's code.
                if (shortCardNumber != null) {
                    if (AppUtil.getStringToPrefs(HomeActivity.this, "loc_short_card_number") != null) {
                        if (timer == null) {
                            isCheckInReady = false;
                        }
                        is_checkin_clicked = true;
                        if (printedCardNumber != null && printedCardNumber.equals(AppUtil.getStringToPrefs(HomeActivity.this, "loc_printed_card_number"))) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            if (!AppUtil.getBoolToPrefs(getApplicationContext(), "appOpen")) {
                                String checkedStoreCode = AppUtil.sPxAPI.getShortCardNumberForLocation(HomeActivity.this, selectedStore.getCode());
                                if (TextUtils.isEmpty(getCheckInCode()) || !getCheckInCode().equalsIgnoreCase(checkedStoreCode)) {
                                    if (!checkInInProgress) {
                                        new CheckInProcess(false, HomeActivity.this).execute();
                                    }
                                }
                            }
                        }

                    }
                } else {
                    // No short code for this location clears the "checkin" preference and the
                    // clicked flag.
                    AppUtil.saveStringToPrefs(HomeActivity.this, "checkin", null);
                    is_checkin_clicked = false;
                }
            }
        }

        /***
         * A utility method to access API and fetch nearby stores
         */
        private Object fetchNearbyStores() {
            try {
                // Returns the list or the exception; both are also read through the task's
                // nearbyStores field in onPostExecute.
                nearbyStores = AppUtil.sPxAPI.nearbyLocations(HomeActivity.this, currentLocation.getLatitude(), currentLocation.getLongitude(), checkInDistance, null, locationGroupCode);
            } catch (Exception e) {
                return e;
            }
            return nearbyStores;
        }
    }
}
