/*
 * Shows one store's detail screen: name, address, weekly opening hours, a fixed map marker, a
 * favorite star and a row of actions built from resources (call, order, directions, check-in,
 * links). onCreate reads the Store and flags from the intent, parses the comma-separated hours
 * string into DayHours for applyStoreHours, sizes every view as a fraction of the stored screen
 * size, and then calls setupActionList. Network results come back through onResponse and onError,
 * keyed by a tag string. Those callbacks drive the favorite state, basket creation and the OlO/MM
 * restaurant lookup chain: fetchRestaurantStoreNumber, getByRefResponse, makeSelectedStoreRequest
 * and navigateAfterStoreFetch. Check-in runs in CheckInTask behind the static isClicked guard and
 * ends in a dialog or in QrCheckinDesign1. The steps share vendorId, storeResponse, the
 * ApiProvider singleton's current provider and preference keys such as StoreId, storeId and
 * BasketID, so the order of calls matters.
 */
package com.jalvivio.client.android.app.orderahead.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.app.activity.QrCheckinDesign1;
import com.jalvivio.client.android.app.orderahead.ApiBase;
import com.jalvivio.client.android.app.orderahead.R;
import com.jalvivio.client.android.app.orderahead.adapter.StoreInfoActionAdapter;
import com.jalvivio.client.android.app.orderahead.api.apiservice.ApiProvider;
import com.jalvivio.client.android.app.orderahead.api.apiservice.ApiService;
import com.jalvivio.client.android.app.orderahead.api.json.CreateBasketJSON;
import com.jalvivio.client.android.app.orderahead.api.json.FavoritesJSON;
import com.jalvivio.client.android.app.orderahead.api.json.OrderServiceSelectionJSON;
import com.jalvivio.client.android.app.orderahead.api.listeners.NetworkListener;
import com.jalvivio.client.android.app.orderahead.api.model.CreateBasket;
import com.jalvivio.client.android.app.orderahead.api.model.Favorites;
import com.jalvivio.client.android.app.orderahead.api.model.OrderServiceType;
import com.jalvivio.client.android.app.orderahead.api.model.OrderServiceTypeObj;
import com.jalvivio.client.android.app.orderahead.api.model.Restaurant;
import com.jalvivio.client.android.app.orderahead.api.model.StoreHour;
import com.jalvivio.client.android.app.orderahead.api.model.StoreResponseDatabase;
import com.jalvivio.client.android.app.orderahead.base.BaseActivity;
import com.jalvivio.client.android.app.orderahead.helper.Utils;
import com.jalvivio.client.android.app.orderahead.listeners.RecyclerTouchListener;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.CustomDialogModal;
import com.jalvivio.client.android.app.util.DialogClickListner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the fixed header and action views wired in onCreate. It also
 * implements NetworkListener: ApiService is created with this activity as its listener, so every
 * request's result is delivered to onResponse or onError together with the tag string that names
 * the request.
 */
public class StoreInfoActivity extends BaseActivity implements View.OnClickListener, NetworkListener {

    /**
     * Intent extra keys. STORE carries a serializable Store. STORE_ID carries a string id, which
     * onCreate uses as the vendorId fallback and setupActionList keeps as storeIdExtra. The two
     * flag keys feed isBottomSheetApplied. CHECKED_STORE_CODE is a preference key, not an extra,
     * and is written after a successful check-in.
     */
    public static final String STORE = "store";
    public static final String STORE_ID = "storeId";
    public static final String IS_BOTTOM_SHEET_APPLIED = "isBottomsheetApplied";
    public static final String IS_SIDE_DRAWER_LOACTION_ENABLE = "isSideDrawerLocationEnable";
    public static final String CHECKED_STORE_CODE = "CheckedStoreCode";

    /**
     * Preference wrapper holding ScreenWidth and ScreenHeight, StoreId, storeId, BasketID,
     * basketCost, selected_order_service_type and the other keys that this screen reads and
     * writes.
     */
    com.jalvivio.client.android.app.orderahead.helper.PreferencesManager preferencesManager;
    Store selectedStore;
    GoogleMap googleMap;
    Bitmap scaledMarkerBitmap;
    Bitmap markerBitmap;
    List<Favorites> favorites;
    List<Restaurant> restaurants;
    List<Restaurant> filteredRestaurants;
    ApiService apiService;
    String storeIdExtra;
    BitmapDrawable markerDrawable;
    /**
     * Screen size in pixels, read from preferences in onCreate. Every margin, height and padding
     * computed there is a fixed fraction of these values, so a stored value of zero makes all
     * those sizes zero.
     */
    int screenWidth, screenHeight;
    RelativeLayout slideMenuLayout;
    ImageView slideMenuImageView;
    TextView slideMenuTitleTextView;
    ImageView slideMenuHomeImageView;
    LinearLayout storeInfoParentLinearLayout;
    FrameLayout detailLayout;
    ImageView menuBackgroundImageView;
    CardView detailContainerCardView;
    TextView storeNameTextView;
    TextView storeTypeTextView;
    ImageView favoriteImageView;
    LinearLayout actionsLayout;
    LinearLayout callLinearLayout;
    ImageView callImageView;
    TextView callTextView;
    LinearLayout orderNowLinearLayout;
    ImageView orderNowImageView;
    TextView orderNowTextView;
    LinearLayout directionsLinearLayout;
    ImageView directionsImageView;
    TextView directionsTextView;
    LinearLayout checkInLinearLayout;
    ImageView checkInImageView;
    TextView checkInTextView;
    TextView descriptionTextView;
    TextView openHoursTextView;
    LinearLayout firstHourListLayout;
    LinearLayout sundayLayout;
    TextView sundayTextView;
    LinearLayout sundayTimeMainLayout;
    TextView sundayClosedTextView;
    LinearLayout sundayTimeLayout;
    TextView sundayStartTimeTextView;
    View sundayTimeDividerTextView;
    TextView sundayEndTimeTextView;
    LinearLayout mondayLayout;
    TextView mondayTextView;
    LinearLayout mondayTimeMainLayout;
    TextView mondayClosedTextView;
    LinearLayout mondayTimeLayout;
    TextView mondayStartTimeTextView;
    View mondayTimeDividerTextView;
    TextView mondayEndTimeTextView;
    LinearLayout tuesdayLayout;
    TextView tuesdayTextView;
    LinearLayout tuesdayTimeMainLayout;
    TextView tuesdayClosedTextView;
    LinearLayout tuesdayTimeLayout;
    TextView tuesdayStartTimeTextView;
    View tuesdayTimeDividerTextView;
    TextView tuesdayEndTimeTextView;
    LinearLayout wednesdayLayout;
    TextView wednesdayTextView;
    LinearLayout wednesdayTimeMainLayout;
    TextView wednesdayClosedTextView;
    LinearLayout wednesdayTimeLayout;
    TextView wednesdayStartTimeTextView;
    View wednesdayTimeDividerTextView;
    TextView wednesdayEndTimeTextView;
    LinearLayout secondHourListLayout;
    LinearLayout thursdayLayout;
    TextView thursdayTextView;
    LinearLayout thursdayTimeMainLayout;
    TextView thursdayClosedTextView;
    LinearLayout thursdayTimeLayout;
    TextView thursdayStartTimeTextView;
    View thursdayTimeDividerTextView;
    TextView thursdayEndTimeTextView;
    LinearLayout fridayLayout;
    TextView fridayTextView;
    LinearLayout fridayTimeMainLayout;
    TextView fridayClosedTextView;
    LinearLayout fridayTimeLayout;
    TextView fridayStartTimeTextView;
    View fridayTimeDividerTextView;
    TextView fridayEndTimeTextView;
    LinearLayout saturdayLayout;
    TextView saturdayTextView;
    LinearLayout saturdayTimeMainLayout;
    TextView saturdayClosedTextView;
    LinearLayout saturdayTimeLayout;
    TextView saturdayStartTimeTextView;
    View saturdayTimeDividerTextView;
    TextView saturdayEndTimeTextView;
    FrameLayout mapLayout;
    LinearLayout mapAddressLayout;
    TextView cityTextView;
    TextView countryTextView;
    /**
     * Display strings built from selectedStore in onCreate. They start empty, so the name and
     * address views show blank text when no store came with the intent. An empty storePhone makes
     * callStore show an error toast instead of dialing.
     */
    String storeName = "";
    String storeAddress = "";
    String storeCityCountry = "";
    String storePhone = "";
    List<StoreHour> storeHours = new ArrayList<>();
    List<StoreHour> pendingStoreHours = new ArrayList<>();
    /**
     * elapsedRealtime of the last accepted tap on the order action, used for the 2000 ms debounce
     * in the action-list click handler. It is updated only when a tap gets past the debounce
     * check.
     */
    private long lastClickTime = 0;
    /**
     * Value of the homescreen_button_feature string resource. qrcode or barcode hides the check-in
     * button. qrcheckin or barcheckin send check-in results to QrCheckinDesign1. Any other value
     * shows the result in a dialog.
     */
    String homescreenButtonFeature;
    private boolean isDrawerEnabled = false;
    private boolean isSignedIn = false;
    private boolean isNativeOloEnabled = false;
    private boolean isMonkeyMediaEnabled = false;
    /**
     * Order service types parsed from storeResponse in navigateAfterStoreFetch. If that parse
     * gives an empty list, the store lookup counts as having found nothing usable.
     */
    List<OrderServiceType> orderServiceTypes = new ArrayList<>();
    /**
     * Store lookup replies, indexed by provider slot: OLO_RESTAURANT_OBJECT holds the OlO reply
     * and MM_RESTAURANT_OBJECT holds the MM reply. It is reset to an empty array before fresh
     * lookups, and on a cache hit it is replaced by the cached array.
     */
    JSONArray storeResponse = new JSONArray();
    /**
     * Never assigned, so Java gives it 0. The OlO reply therefore goes to index 0 and the MM reply
     * to index 1.
     */
    public static int OLO_RESTAURANT_OBJECT;
    public static int MM_RESTAURANT_OBJECT = 1;
    /**
     * Starts true. It is copied from the cache entry on a cache hit, reset to true before a fresh
     * lookup, and set false when an OlO reply is stored. navigateAfterStoreFetch uses it to choose
     * between the catering screen and the menu.
     */
    private boolean isCateringEnabled = true;
    LinearLayout checkInCodeContainerLinearLayout;
    TextView checkInCodeTextView,checkInCodeLabelTextView,shortCodeLableTextView;
    /**
     * Short card number from the most recent check-in result. It is passed to QrCheckinDesign1 as
     * the checkincode extra.
     */
    String checkInCode;
    /**
     * Restaurant id used for basket, favorite and menu calls. onCreate fills it from the StoreId
     * preference or from the STORE_ID extra, and later store lookups overwrite it with the id of
     * the matched restaurant.
     */
    private String vendorId;
    /**
     * Milliseconds until the current check-in expires, computed in CheckInTask and sent to
     * QrCheckinDesign1 as auto_interval. It is 0 until a check-in result carries a parseable
     * expiration.
     */
    long checkInDuration;
    boolean isDesign1Enabled;
    boolean isGifAvailable;
    /**
     * Loading dialog used in place of a ProgressDialog when isDesign1Enabled and isGifAvailable
     * are both true. It is created once in onCreate and then shown and dismissed repeatedly by the
     * dialog helpers.
     */
    Dialog validSelectionDialog;

    /**
     * Static, so the value is shared by every instance of this screen. While it is true, new
     * check-in taps here are ignored. This screen clears it when the result dialog is dismissed,
     * when the task is cancelled offline, before opening the QR screen for a running timer, and up
     * front for the qrcheckin and barcheckin features.
     */
    public static boolean isClicked;
    /**
     * Timer that hides the check-in code container when the check-in expires. It is replaced on
     * each successful check-in and cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;
    private boolean isBottomSheetApplied;
    /**
     * Value of the order_or_store_id extra, defaulting to 0. It is forwarded unchanged to
     * MenuActivity.start.
     */
    private int orderOrStoreId;
    boolean isSideDrawerLocationEnable;
    private ProgressDialog progressDialog;
    /**
     * Value of the isClickedStoreInfo extra, false when absent. When it is true, the order action
     * creates a basket for this store instead of opening the menu directly or going back.
     */
    private boolean isClickedStoreInfo;
    private RecyclerView actionsRecyclerView;
    /**
     * Actions built from resources in setupActionList. The recycler adapter and the click handler
     * both index into this same list, so a tapped position always maps to the action that was
     * drawn there.
     */
    private List<StoreInfoActionInfo> actionInfoList;

    /**
     * Packs the store and the flags into an intent and starts this screen. The isClickedStoreInfo
     * and order_or_store_id extras are not set here, so a screen opened this way reads false and 0
     * for them.
     */
    public static void start(Context context, Store store, String storeId, String vendorId, Boolean isBottomsheetApplied, boolean isSideDrawerLocationEnable) {
        Intent intent = new Intent(context, StoreInfoActivity.class);
        intent.putExtra(STORE, store);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(IS_BOTTOM_SHEET_APPLIED, isBottomsheetApplied);
        intent.putExtra("vendorID", vendorId);
        intent.putExtra(IS_SIDE_DRAWER_LOACTION_ENABLE, isSideDrawerLocationEnable);
        context.startActivity(intent);
    }

    /**
     * Builds the whole screen in one pass: reads flags and the intent, parses the hours, fills the
     * text views, sizes each view from the stored screen size, wires click listeners and fonts,
     * and finally builds the action list.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below. Every cast that follows
        // assumes the view type declared in activity_store_info, and a mismatch throws
        // ClassCastException.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_info);
        preferencesManager = new com.jalvivio.client.android.app.orderahead.helper.PreferencesManager(this);


        screenWidth = preferencesManager.getIntValue("ScreenWidth");
        screenHeight = preferencesManager.getIntValue("ScreenHeight");
        // Flags fixed by resources: drawer-style navigation, native OlO ordering and MM ordering.
        // Together they choose the title text, whether favorites are available and which provider
        // the store lookup asks.
        isDrawerEnabled = getResources().getBoolean(R.bool.order_takeout_navigation_drawer_enable);
        isNativeOloEnabled = getResources().getBoolean(R.bool.is_native_olo_enabled);
        isMonkeyMediaEnabled = getResources().getBoolean(R.bool.is_monkey_media_enabled);
        // The listener passed here is this activity, so every request made through apiService
        // reports back to onResponse or onError, tagged with the request's name.
        apiService = new ApiService(this, this, getClass().getSimpleName());
        // Sign-in state is read once at creation. Signing in or out while this screen is open does
        // not change which branches the action handlers take.
        isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
        favorites = new ArrayList<>();
        restaurants = new ArrayList<>();
        filteredRestaurants = new ArrayList<>();

        actionInfoList = new ArrayList<>();

        slideMenuLayout = (RelativeLayout) findViewById(R.id.slideMenuLayout);
        slideMenuImageView = (ImageView) findViewById(R.id.slideMenuImageView);
        slideMenuTitleTextView = (TextView) findViewById(R.id.slideMenuTitleTextView);
        slideMenuHomeImageView = (ImageView) findViewById(R.id.slideMenuHomeImageView);
        storeInfoParentLinearLayout = (LinearLayout) findViewById(R.id.storeInfoParentLinearLayout);
        detailLayout = (FrameLayout) findViewById(R.id.detailLayout);
        menuBackgroundImageView = (ImageView) findViewById(R.id.menuBackgroundImageView);
        detailContainerCardView = (CardView) findViewById(R.id.detailContainerCardView);
        storeNameTextView = (TextView) findViewById(R.id.storeNameTextView);
        storeTypeTextView = (TextView) findViewById(R.id.storeTypeTextView);
        favoriteImageView = (ImageView) findViewById(R.id.favoriteImageView);
        actionsLayout = (LinearLayout) findViewById(R.id.actionsLayout);
        callLinearLayout = (LinearLayout) findViewById(R.id.callLinearLayout);
        callImageView = (ImageView) findViewById(R.id.callImageView);
        callTextView = (TextView) findViewById(R.id.callTextView);
        orderNowLinearLayout = (LinearLayout) findViewById(R.id.orderNowLinearLayout);
        orderNowImageView = (ImageView) findViewById(R.id.orderNowImageView);
        orderNowTextView = (TextView) findViewById(R.id.orderNowTextView);
        directionsLinearLayout = (LinearLayout) findViewById(R.id.directionsLinearLayout);
        directionsImageView = (ImageView) findViewById(R.id.directionsImageView);
        directionsTextView = (TextView) findViewById(R.id.directionsTextView);
        checkInLinearLayout = (LinearLayout) findViewById(R.id.checkInLinearLayout);
        checkInImageView = (ImageView) findViewById(R.id.checkInImageView);
        checkInTextView = (TextView) findViewById(R.id.checkInTextView);
        descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        openHoursTextView = (TextView) findViewById(R.id.openHoursTextView);
        firstHourListLayout = (LinearLayout) findViewById(R.id.firstHourListLayout);
        sundayLayout = (LinearLayout) findViewById(R.id.sundayLayout);
        sundayTextView = (TextView) findViewById(R.id.sundayTextView);
        sundayTimeMainLayout = (LinearLayout) findViewById(R.id.sundayTimeMainLayout);
        sundayClosedTextView = (TextView) findViewById(R.id.sundayClosedTextView);
        sundayTimeLayout = (LinearLayout) findViewById(R.id.sundayTimeLayout);
        sundayStartTimeTextView = (TextView) findViewById(R.id.sundayStartTimeTextView);
        sundayTimeDividerTextView = findViewById(R.id.sundayTimeDividerTextView);
        sundayEndTimeTextView = (TextView) findViewById(R.id.sundayEndTimeTextView);
        mondayLayout = (LinearLayout) findViewById(R.id.mondayLayout);
        mondayTextView = (TextView) findViewById(R.id.mondayTextView);
        mondayTimeMainLayout = (LinearLayout) findViewById(R.id.mondayTimeMainLayout);
        mondayClosedTextView = (TextView) findViewById(R.id.mondayClosedTextView);
        mondayTimeLayout = (LinearLayout) findViewById(R.id.mondayTimeLayout);
        mondayStartTimeTextView = (TextView) findViewById(R.id.mondayStartTimeTextView);
        mondayTimeDividerTextView = findViewById(R.id.mondayTimeDividerTextView);
        mondayEndTimeTextView = (TextView) findViewById(R.id.mondayEndTimeTextView);
        tuesdayLayout = (LinearLayout) findViewById(R.id.tuesdayLayout);
        tuesdayTextView = (TextView) findViewById(R.id.tuesdayTextView);
        tuesdayTimeMainLayout = (LinearLayout) findViewById(R.id.tuesdayTimeMainLayout);
        tuesdayClosedTextView = (TextView) findViewById(R.id.tuesdayClosedTextView);
        tuesdayTimeLayout = (LinearLayout) findViewById(R.id.tuesdayTimeLayout);
        tuesdayStartTimeTextView = (TextView) findViewById(R.id.tuesdayStartTimeTextView);
        tuesdayTimeDividerTextView = findViewById(R.id.tuesdayTimeDividerTextView);
        tuesdayEndTimeTextView = (TextView) findViewById(R.id.tuesdayEndTimeTextView);
        wednesdayLayout = (LinearLayout) findViewById(R.id.wednesdayLayout);
        wednesdayTextView = (TextView) findViewById(R.id.wednesdayTextView);
        wednesdayTimeMainLayout = (LinearLayout) findViewById(R.id.wednesdayTimeMainLayout);
        wednesdayClosedTextView = (TextView) findViewById(R.id.wednesdayClosedTextView);
        wednesdayTimeLayout = (LinearLayout) findViewById(R.id.wednesdayTimeLayout);
        wednesdayStartTimeTextView = (TextView) findViewById(R.id.wednesdayStartTimeTextView);
        wednesdayTimeDividerTextView = findViewById(R.id.wednesdayTimeDividerTextView);
        wednesdayEndTimeTextView = (TextView) findViewById(R.id.wednesdayEndTimeTextView);
        secondHourListLayout = (LinearLayout) findViewById(R.id.secondHourListLayout);
        thursdayLayout = (LinearLayout) findViewById(R.id.thursdayLayout);
        thursdayTextView = (TextView) findViewById(R.id.thursdayTextView);
        thursdayTimeMainLayout = (LinearLayout) findViewById(R.id.thursdayTimeMainLayout);
        thursdayClosedTextView = (TextView) findViewById(R.id.thursdayClosedTextView);
        thursdayTimeLayout = (LinearLayout) findViewById(R.id.thursdayTimeLayout);
        thursdayStartTimeTextView = (TextView) findViewById(R.id.thursdayStartTimeTextView);
        thursdayTimeDividerTextView = findViewById(R.id.thursdayTimeDividerTextView);
        thursdayEndTimeTextView = (TextView) findViewById(R.id.thursdayEndTimeTextView);
        fridayLayout = (LinearLayout) findViewById(R.id.fridayLayout);
        fridayTextView = (TextView) findViewById(R.id.fridayTextView);
        fridayTimeMainLayout = (LinearLayout) findViewById(R.id.fridayTimeMainLayout);
        fridayClosedTextView = (TextView) findViewById(R.id.fridayClosedTextView);
        fridayTimeLayout = (LinearLayout) findViewById(R.id.fridayTimeLayout);
        fridayStartTimeTextView = (TextView) findViewById(R.id.fridayStartTimeTextView);
        fridayTimeDividerTextView = findViewById(R.id.fridayTimeDividerTextView);
        fridayEndTimeTextView = (TextView) findViewById(R.id.fridayEndTimeTextView);
        saturdayLayout = (LinearLayout) findViewById(R.id.saturdayLayout);
        saturdayTextView = (TextView) findViewById(R.id.saturdayTextView);
        saturdayTimeMainLayout = (LinearLayout) findViewById(R.id.saturdayTimeMainLayout);
        saturdayClosedTextView = (TextView) findViewById(R.id.saturdayClosedTextView);
        saturdayTimeLayout = (LinearLayout) findViewById(R.id.saturdayTimeLayout);
        saturdayStartTimeTextView = (TextView) findViewById(R.id.saturdayStartTimeTextView);
        saturdayTimeDividerTextView = findViewById(R.id.saturdayTimeDividerTextView);
        saturdayEndTimeTextView = (TextView) findViewById(R.id.saturdayEndTimeTextView);
        mapLayout = (FrameLayout) findViewById(R.id.mapLayout);
        mapAddressLayout = (LinearLayout) findViewById(R.id.mapAddressLayout);
        cityTextView = (TextView) findViewById(R.id.cityTextView);
        countryTextView = (TextView) findViewById(R.id.countryTextView);
        checkInCodeContainerLinearLayout = (LinearLayout) findViewById(R.id.checkInCodeContainerLinearLayout);
        checkInCodeTextView = (TextView)findViewById(R.id.checkInCodeTextView);
        checkInCodeLabelTextView = (TextView)findViewById(R.id.checkInCodeLabelTextView);
        shortCodeLableTextView = (TextView)findViewById(R.id.shortCodeLableTextView);
        actionsRecyclerView = (RecyclerView) findViewById(R.id.actionsControlRecyclerView);

        isGifAvailable = AppUtil.isGifAvaialble(this);
        isDesign1Enabled = getResources().getBoolean(R.bool.is_design1_enabled);
        // Built once up front so that displayProgressDialog, showLoadingDialog and the hide
        // methods can show and dismiss the same instance as often as needed.
        validSelectionDialog = AppUtil.showValidSelectionDialog(StoreInfoActivity.this);

        // A theme color set to the same value as transparent counts as unset, and the open-hours
        // title then falls back to primary_color. Any other value is used as given.
        if (ContextCompat.getColor(getApplicationContext(), R.color.theme_one_openhours_text_color) != ContextCompat.getColor(getApplicationContext(), android.R.color.transparent)
                ) {
            openHoursTextView.setTextColor(getResources().getColor(R.color.theme_one_openhours_text_color));
        } else {
            openHoursTextView.setTextColor(getResources().getColor(R.color.primary_color));
        }
        // The map loads asynchronously. The callback keeps the GoogleMap and draws the marker only
        // if selectedStore, which is assigned further down in onCreate, is already non-null when
        // it runs.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            // Shows the store marker once the map is ready.
            @Override
            public void onMapReady(GoogleMap googleMap) {
                StoreInfoActivity.this.googleMap = googleMap;
                if (googleMap != null && selectedStore != null) {
                    setMarker(selectedStore);
                }
            }
        });

        // The favorite star appears only in drawer mode with a signed-in user. In every other case
        // the star is hidden, the title is chosen by drawer mode alone, and the root layout gets
        // the background drawable.
        if (isDrawerEnabled && isSignedIn) {
            slideMenuTitleTextView.setText(getString(R.string.store_info_title_text));
            favoriteImageView.setVisibility(View.VISIBLE);
        } else {
            slideMenuTitleTextView.setText(isDrawerEnabled ? getString(R.string.store_info_title_text) :
                    getString(R.string.location_details_title));
            favoriteImageView.setVisibility(View.GONE);

            storeInfoParentLinearLayout.setBackground(getResources().getDrawable(R.drawable.background));
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The Store is the serialized object put in by start. If the extra is missing,
            // selectedStore stays null: the hours and address blocks below are skipped, the text
            // views keep their empty defaults and the map gets no marker.
            selectedStore = (Store) extras.getSerializable(STORE);
            isClickedStoreInfo = getIntent().getExtras().getBoolean("isClickedStoreInfo");
            orderOrStoreId = extras.getInt("order_or_store_id", 0);
            isBottomSheetApplied = getIntent().getBooleanExtra(IS_BOTTOM_SHEET_APPLIED, false);
            vendorId = getIntent().getStringExtra("vendorid");
            isSideDrawerLocationEnable = extras.getBoolean(IS_SIDE_DRAWER_LOACTION_ENABLE);
            // When the bottom sheet flag is false it takes the side drawer location flag instead,
            // so the result is true if either extra was true.
            if (!isBottomSheetApplied) {
                isBottomSheetApplied = isSideDrawerLocationEnable;
            }

            if (selectedStore != null) {
                // Hours arrive as one comma-separated string, one entry per day starting with
                // Monday. At most eight non-null entries are kept. Index 0 maps to Mon and index 6
                // to Sun; an eighth entry gets a null day, and applyStoreHours skips it.
                if (selectedStore.getHoursOfOperation() != null) {
                    List<DayHours> dayHoursList = new ArrayList<>();
                    String storeTiming = selectedStore.getHoursOfOperation();
                    String[] storeTimeArray = TextUtils.split(storeTiming, ",");
                    List<String> tempList = new ArrayList<>();
                    for (String day : storeTimeArray) {
                        if (day != null && tempList.size() < 8) {
                            tempList.add(day);
                        }
                    }
                    String[] storeTimeArrayFinal = tempList.toArray(new String[tempList.size()]);
                    String[] dateTimeArray;
                    for (int i = 0; i < storeTimeArrayFinal.length; i++) {
                        // Each entry splits on "-" into a start part and an end part. For example
                        // "8.30am-10.00pm" gives "8.30am" and "10.00pm"; an entry with no dash
                        // gives a single part.
                        dateTimeArray = TextUtils.split(storeTimeArrayFinal[i], "-");
                        DayType currentDay = null;
                        // The day comes from the entry's position, not from its text. A source
                        // string that leaves out a day therefore shifts every later entry onto the
                        // wrong weekday.
                        if (i == 0) {
                            currentDay = DayType.Mon;
                        } else if (i == 1) {
                            currentDay = DayType.Tue;
                        } else if (i == 2) {
                            currentDay = DayType.Wed;
                        } else if (i == 3) {
                            currentDay = DayType.Thu;
                        } else if (i == 4) {
                            currentDay = DayType.Fri;
                        } else if (i == 5) {
                            currentDay = DayType.Sat;
                        } else if (i == 6) {
                            currentDay = DayType.Sun;
                        }

                        // "am" is upper-cased only in the start part and "pm" only in the end
                        // part, and dots become colons. For example, "9.00am-5.00pm" becomes
                        // "9:00AM" and "5:00PM", which matches the "hh:mma" parse format. An entry
                        // with no "-" gets an empty end time, which does not parse: that day shows
                        // closed.
                        if (dateTimeArray.length > 1) {
                            dateTimeArray[0] = dateTimeArray[0].replace("am", "AM");
                            dateTimeArray[0] = dateTimeArray[0].replace(".", ":");
                            dateTimeArray[1] = dateTimeArray[1].replace("pm", "PM");
                            dateTimeArray[1] = dateTimeArray[1].replace(".", ":");
                            DayHours dayHours = new DayHours(currentDay, dateTimeArray[0], dateTimeArray[1]);
                            dayHoursList.add(dayHours);
                        } else if (dateTimeArray.length > 0) {
                            dateTimeArray[0] = dateTimeArray[0].replace("am", "AM");
                            dateTimeArray[0] = dateTimeArray[0].replace(".", ":");
                            DayHours dayHours = new DayHours(currentDay, dateTimeArray[0], "");
                            dayHoursList.add(dayHours);
                        }

                    }
                    // With fewer than seven entries, the missing trailing days are marked closed
                    // here. applyStoreHours does not touch those days, because they have no
                    // DayHours. For example, five entries cover Mon to Fri, so Saturday and Sunday
                    // show closed. With zero entries, or seven or more, no day is marked here.
                    if (storeTimeArrayFinal.length == 6) {
                        sundayClosedTextView.setVisibility(View.VISIBLE);
                    } else if (storeTimeArrayFinal.length == 5) {
                        sundayClosedTextView.setVisibility(View.VISIBLE);
                        saturdayClosedTextView.setVisibility(View.VISIBLE);
                    } else if (storeTimeArrayFinal.length == 4) {
                        sundayClosedTextView.setVisibility(View.VISIBLE);
                        saturdayClosedTextView.setVisibility(View.VISIBLE);
                        fridayClosedTextView.setVisibility(View.VISIBLE);
                    } else if (storeTimeArrayFinal.length == 3) {
                        sundayClosedTextView.setVisibility(View.VISIBLE);
                        saturdayClosedTextView.setVisibility(View.VISIBLE);
                        fridayClosedTextView.setVisibility(View.VISIBLE);
                        thursdayClosedTextView.setVisibility(View.VISIBLE);
                    } else if (storeTimeArrayFinal.length == 2) {
                        sundayClosedTextView.setVisibility(View.VISIBLE);
                        saturdayClosedTextView.setVisibility(View.VISIBLE);
                        fridayClosedTextView.setVisibility(View.VISIBLE);
                        thursdayClosedTextView.setVisibility(View.VISIBLE);
                        wednesdayClosedTextView.setVisibility(View.VISIBLE);
                    } else if (storeTimeArrayFinal.length == 1) {
                        sundayClosedTextView.setVisibility(View.VISIBLE);
                        saturdayClosedTextView.setVisibility(View.VISIBLE);
                        fridayClosedTextView.setVisibility(View.VISIBLE);
                        thursdayClosedTextView.setVisibility(View.VISIBLE);
                        wednesdayClosedTextView.setVisibility(View.VISIBLE);
                        tuesdayClosedTextView.setVisibility(View.VISIBLE);
                    }
                    // Runs after the closed flags are set, so each day that has an entry gets its
                    // final visibility from its own parse result.
                    applyStoreHours(dayHoursList);
                } else {
                    // With no hours string at all, the title and both hour columns are hidden
                    // instead of showing every day as closed.
                    openHoursTextView.setVisibility(View.GONE);
                    firstHourListLayout.setVisibility(View.GONE);
                    secondHourListLayout.setVisibility(View.GONE);
                }
            }
            // Replaces any vendorId read from the intent above. The StoreId preference, which is
            // written when a basket is created, takes priority, and the STORE_ID extra is used
            // only when that preference is empty.
            vendorId = preferencesManager.getStringValue("StoreId");
            if (selectedStore != null) {
                storeName = selectedStore.getName();
                // Address lines for the map card. For a store at 12 Main St in Springfield, US,
                // postal code 12345, these become "12 Main St, " and "Springfield, US- 12345".
                storeAddress = selectedStore.getAddress().getAddress1() + ", ";
                storeCityCountry = selectedStore.getAddress().getCity() + ", " + selectedStore.getAddress().getCountry() + "- " + selectedStore.getAddress().getPostalCode();
                storePhone = selectedStore.getAddress().getPhone();
            }
            if (vendorId.isEmpty()) {
                vendorId = getIntent().getExtras().getString(STORE_ID);
            }
        }
        storeNameTextView.setText(storeName);
        storeTypeTextView.setVisibility(View.GONE);
        cityTextView.setText(storeAddress);
        countryTextView.setText(storeCityCountry);

        homescreenButtonFeature = getString(R.string.homescreen_button_feature);
        // qrcode or barcode, compared ignoring case, hides the check-in button. An empty feature
        // string or any other value leaves it visible.
        boolean isCheckinCode = !TextUtils.isEmpty(homescreenButtonFeature) && (homescreenButtonFeature.equalsIgnoreCase("qrcode") || homescreenButtonFeature.equalsIgnoreCase("barcode"));
        checkInLinearLayout.setVisibility(isCheckinCode ? View.GONE : View.VISIBLE);

        // All sizes are fixed fractions of the stored screen size, truncated to int. On a 1080 x
        // 1920 screen the header is 172 px tall (1920 x 0.0899 = 172.6) and each action icon is
        // 106 px square (1080 x 0.0988 = 106.7).
        int SlideMenuHeight = (int) (screenHeight * 0.0899);
        int SlideMenuImageViewWidth = (int) (screenWidth * 0.037);
        int slideMenuHomeImageViewWidthHeight = (int) (screenWidth * 0.0864);
        int storeNameTextViewLeftRightMargin = (int) (screenWidth * 0.026);
        int sundayTimeDividerTextViewLeftRightMargin = (int) (screenWidth * 0.025);
        int cityTextViewTopBottomMargin = (int) (screenHeight * 0.0149);
        int coverImageHeight = (int) (screenHeight * 0.329);
        int menuBackgroundImageViewHeight = (int) (screenHeight * 0.266);
        int defaultLeftRightMargin = (int) (screenHeight * 0.0149);
        int menuListMinimumHeight = (int) (screenHeight * 0.1493);
        int detailContainerCardViewLeftRightMargin = (int) (screenWidth * 0.0247);
        int detailContainerCardViewMarginBottom = (int) (screenHeight * 0.045);
        int mapLayoutLeftRightMargin = (int) (screenWidth * 0.0494);
        int actionsImageViewWidthHeight = (int) (screenWidth * 0.0988);
        int actionsImageViewLeftRightMargin = (int) (screenWidth * 0.0185);
        int actionsImageViewTopBottomMargin = (int) (screenHeight * 0.0112);
        int sundayTimeMainLayoutHeight = (int) (screenHeight * 0.0821);
        int sundayLayoutLeftRightScreenMargin = (int) (screenWidth * 0.0185);
        int sundayTextViewPadding = (int) (screenHeight * 0.0149);
        int secondHourListLayoutLeftMargin = (int) (screenWidth * 0.1111);
        int secondHourListLayoutRightMargin = (int) (screenWidth * 0.1358);
        int mapLayoutHeight = (int) (screenHeight * 0.2612);

        // Each block reads the view's existing params, edits them and sets them back. The cast
        // must match the parent layout type in the XML, or it throws ClassCastException.
        LinearLayout.LayoutParams slideMenuLayoutParams = (LinearLayout.LayoutParams) slideMenuLayout.getLayoutParams();
        slideMenuLayoutParams.height = SlideMenuHeight;
        slideMenuLayout.setLayoutParams(slideMenuLayoutParams);

        LinearLayout.LayoutParams slideMenuImageParams = (LinearLayout.LayoutParams) slideMenuHomeImageView.getLayoutParams();
        slideMenuImageParams.setMargins(SlideMenuImageViewWidth, 0, SlideMenuImageViewWidth, 0);
        slideMenuImageParams.width = slideMenuHomeImageViewWidthHeight;
        slideMenuImageParams.height = slideMenuHomeImageViewWidthHeight;
        slideMenuHomeImageView.setLayoutParams(slideMenuImageParams);

        RelativeLayout.LayoutParams coverImageParams = (RelativeLayout.LayoutParams) detailLayout.getLayoutParams();
        coverImageParams.height = coverImageHeight;
        detailLayout.setLayoutParams(coverImageParams);

        FrameLayout.LayoutParams menuImageParams = (FrameLayout.LayoutParams) menuBackgroundImageView.getLayoutParams();
        menuImageParams.height = menuBackgroundImageViewHeight;
        menuBackgroundImageView.setLayoutParams(menuImageParams);

        LinearLayout.LayoutParams detailContainerCardViewParams = (LinearLayout.LayoutParams) detailContainerCardView.getLayoutParams();
        detailContainerCardViewParams.setMargins(detailContainerCardViewLeftRightMargin, 0, detailContainerCardViewLeftRightMargin, detailContainerCardViewMarginBottom);
        detailContainerCardView.setMinimumHeight(menuListMinimumHeight);
        detailContainerCardView.setLayoutParams(detailContainerCardViewParams);

        LinearLayout.LayoutParams storeNameTextViewParams = (LinearLayout.LayoutParams) storeNameTextView.getLayoutParams();
        storeNameTextViewParams.setMargins(storeNameTextViewLeftRightMargin, 0, storeNameTextViewLeftRightMargin, 0);
        storeNameTextView.setLayoutParams(storeNameTextViewParams);

        LinearLayout.LayoutParams storeTypeTextViewParams = (LinearLayout.LayoutParams) storeTypeTextView.getLayoutParams();
        storeTypeTextViewParams.setMargins(storeNameTextViewLeftRightMargin, 0, storeNameTextViewLeftRightMargin, 0);
        storeTypeTextView.setLayoutParams(storeTypeTextViewParams);

        LinearLayout.LayoutParams favoriteImageViewParams = (LinearLayout.LayoutParams) favoriteImageView.getLayoutParams();
        favoriteImageViewParams.setMargins(0, 0, SlideMenuImageViewWidth, 0);
        favoriteImageViewParams.width = slideMenuHomeImageViewWidthHeight;
        favoriteImageViewParams.height = slideMenuHomeImageViewWidthHeight;
        favoriteImageView.setLayoutParams(favoriteImageViewParams);

        // The four fixed action icons get the same width, height and margins, so changing one size
        // value resizes all of them together.
        FrameLayout.LayoutParams callImageViewParams = (FrameLayout.LayoutParams) callImageView.getLayoutParams();
        callImageViewParams.setMargins(actionsImageViewLeftRightMargin, actionsImageViewTopBottomMargin, actionsImageViewLeftRightMargin, actionsImageViewTopBottomMargin);
        callImageViewParams.width = actionsImageViewWidthHeight;
        callImageViewParams.height = actionsImageViewWidthHeight;
        callImageView.setLayoutParams(callImageViewParams);

        FrameLayout.LayoutParams orderNowImageViewParams = (FrameLayout.LayoutParams) orderNowImageView.getLayoutParams();
        orderNowImageViewParams.setMargins(actionsImageViewLeftRightMargin, actionsImageViewTopBottomMargin, actionsImageViewLeftRightMargin, actionsImageViewTopBottomMargin);
        orderNowImageViewParams.width = actionsImageViewWidthHeight;
        orderNowImageViewParams.height = actionsImageViewWidthHeight;
        orderNowImageView.setLayoutParams(orderNowImageViewParams);

        FrameLayout.LayoutParams directionsImageViewParams = (FrameLayout.LayoutParams) directionsImageView.getLayoutParams();
        directionsImageViewParams.setMargins(actionsImageViewLeftRightMargin, actionsImageViewTopBottomMargin, actionsImageViewLeftRightMargin, actionsImageViewTopBottomMargin);
        directionsImageViewParams.width = actionsImageViewWidthHeight;
        directionsImageViewParams.height = actionsImageViewWidthHeight;
        directionsImageView.setLayoutParams(directionsImageViewParams);

        FrameLayout.LayoutParams checkInImageViewParams = (FrameLayout.LayoutParams) checkInImageView.getLayoutParams();
        checkInImageViewParams.setMargins(actionsImageViewLeftRightMargin, actionsImageViewTopBottomMargin, actionsImageViewLeftRightMargin, actionsImageViewTopBottomMargin);
        checkInImageViewParams.width = actionsImageViewWidthHeight;
        checkInImageViewParams.height = actionsImageViewWidthHeight;
        checkInImageView.setLayoutParams(checkInImageViewParams);

        RelativeLayout.LayoutParams descriptionTextViewParams = (RelativeLayout.LayoutParams) descriptionTextView.getLayoutParams();
        descriptionTextViewParams.setMargins(SlideMenuImageViewWidth, defaultLeftRightMargin, SlideMenuImageViewWidth, 0);
        descriptionTextView.setLayoutParams(descriptionTextViewParams);

        RelativeLayout.LayoutParams openHoursTextViewParams = (RelativeLayout.LayoutParams) openHoursTextView.getLayoutParams();
        openHoursTextViewParams.setMargins(SlideMenuImageViewWidth, defaultLeftRightMargin, SlideMenuImageViewWidth, defaultLeftRightMargin);
        openHoursTextView.setLayoutParams(openHoursTextViewParams);

        RelativeLayout.LayoutParams checkInCodeContainerLinearLayoutParams = (RelativeLayout.LayoutParams) checkInCodeContainerLinearLayout.getLayoutParams();
        checkInCodeContainerLinearLayoutParams.setMargins(SlideMenuImageViewWidth, defaultLeftRightMargin, SlideMenuImageViewWidth, defaultLeftRightMargin);
        checkInCodeContainerLinearLayout.setLayoutParams(checkInCodeContainerLinearLayoutParams);

        RelativeLayout.LayoutParams firstHourListLayoutParams = (RelativeLayout.LayoutParams) firstHourListLayout.getLayoutParams();
        firstHourListLayoutParams.setMargins(0, defaultLeftRightMargin, actionsImageViewLeftRightMargin, defaultLeftRightMargin);
        firstHourListLayout.setLayoutParams(firstHourListLayoutParams);

        // Every day row repeats the same pattern: an outer margin, label padding split half above
        // and half below, a fixed row height, and margins for the start time, divider and end
        // time.
        LinearLayout.LayoutParams sundayLayoutParams = (LinearLayout.LayoutParams) sundayLayout.getLayoutParams();
        sundayLayoutParams.setMargins(sundayLayoutLeftRightScreenMargin, defaultLeftRightMargin, 0, 0);
        sundayLayout.setLayoutParams(sundayLayoutParams);

        // Half the computed padding goes on each side. On a 1920-high screen the padding is 28 px
        // (1920 x 0.0149 = 28.6), so 14 px goes above the label and 14 px below.
        sundayTextView.setPadding(0, sundayTextViewPadding / 2, 0, sundayTextViewPadding / 2);

        LinearLayout.LayoutParams sundayTimeMainLayoutParams = (LinearLayout.LayoutParams) sundayTimeMainLayout.getLayoutParams();
        sundayTimeMainLayoutParams.height = sundayTimeMainLayoutHeight;
        sundayTimeMainLayout.setLayoutParams(sundayTimeMainLayoutParams);

        LinearLayout.LayoutParams sundayStartTimeTextViewParams = (LinearLayout.LayoutParams) sundayStartTimeTextView.getLayoutParams();
        sundayStartTimeTextViewParams.setMargins(storeNameTextViewLeftRightMargin, 0, storeNameTextViewLeftRightMargin, 0);
        sundayStartTimeTextView.setLayoutParams(sundayStartTimeTextViewParams);

        LinearLayout.LayoutParams sundayTimeDividerTextViewParams = (LinearLayout.LayoutParams) sundayTimeDividerTextView.getLayoutParams();
        sundayTimeDividerTextViewParams.setMargins(sundayTimeDividerTextViewLeftRightMargin / 2, 0, sundayTimeDividerTextViewLeftRightMargin / 2, 0);
        sundayTimeDividerTextView.setLayoutParams(sundayTimeDividerTextViewParams);

        LinearLayout.LayoutParams sundayEndTimeTextViewParams = (LinearLayout.LayoutParams) sundayEndTimeTextView.getLayoutParams();
        sundayEndTimeTextViewParams.setMargins(storeNameTextViewLeftRightMargin / 2, 0, storeNameTextViewLeftRightMargin / 2, 0);
        sundayEndTimeTextView.setLayoutParams(sundayEndTimeTextViewParams);

        LinearLayout.LayoutParams mondayLayoutParams = (LinearLayout.LayoutParams) mondayLayout.getLayoutParams();
        mondayLayoutParams.setMargins(sundayLayoutLeftRightScreenMargin, defaultLeftRightMargin, 0, 0);
        mondayLayout.setLayoutParams(mondayLayoutParams);

        mondayTextView.setPadding(0, sundayTextViewPadding / 2, 0, sundayTextViewPadding / 2);

        LinearLayout.LayoutParams mondayTimeMainLayoutParams = (LinearLayout.LayoutParams) mondayTimeMainLayout.getLayoutParams();
        mondayTimeMainLayoutParams.height = sundayTimeMainLayoutHeight;
        mondayTimeMainLayout.setLayoutParams(mondayTimeMainLayoutParams);

        LinearLayout.LayoutParams mondayStartTimeTextViewParams = (LinearLayout.LayoutParams) mondayStartTimeTextView.getLayoutParams();
        mondayStartTimeTextViewParams.setMargins(sundayLayoutLeftRightScreenMargin, 0, sundayLayoutLeftRightScreenMargin, 0);
        mondayStartTimeTextView.setLayoutParams(mondayStartTimeTextViewParams);

        LinearLayout.LayoutParams mondayTimeDividerTextViewParams = (LinearLayout.LayoutParams) mondayTimeDividerTextView.getLayoutParams();
        mondayTimeDividerTextViewParams.setMargins(sundayTimeDividerTextViewLeftRightMargin / 2, 0, sundayTimeDividerTextViewLeftRightMargin / 2, 0);
        mondayTimeDividerTextView.setLayoutParams(mondayTimeDividerTextViewParams);

        LinearLayout.LayoutParams mondayEndTimeTextViewParams = (LinearLayout.LayoutParams) mondayEndTimeTextView.getLayoutParams();
        mondayEndTimeTextViewParams.setMargins(sundayLayoutLeftRightScreenMargin, 0, sundayLayoutLeftRightScreenMargin, 0);
        mondayEndTimeTextView.setLayoutParams(mondayEndTimeTextViewParams);

        LinearLayout.LayoutParams tuesdayLayoutParams = (LinearLayout.LayoutParams) tuesdayLayout.getLayoutParams();
        tuesdayLayoutParams.setMargins(sundayLayoutLeftRightScreenMargin, defaultLeftRightMargin, 0, 0);
        tuesdayLayout.setLayoutParams(tuesdayLayoutParams);

        tuesdayTextView.setPadding(0, sundayTextViewPadding / 2, 0, sundayTextViewPadding / 2);

        LinearLayout.LayoutParams tuesdayTimeMainLayoutParams = (LinearLayout.LayoutParams) tuesdayTimeMainLayout.getLayoutParams();
        tuesdayTimeMainLayoutParams.height = sundayTimeMainLayoutHeight;
        tuesdayTimeMainLayout.setLayoutParams(tuesdayTimeMainLayoutParams);

        LinearLayout.LayoutParams tuesdayStartTimeTextViewParams = (LinearLayout.LayoutParams) tuesdayStartTimeTextView.getLayoutParams();
        tuesdayStartTimeTextViewParams.setMargins(storeNameTextViewLeftRightMargin, 0, storeNameTextViewLeftRightMargin, 0);
        tuesdayStartTimeTextView.setLayoutParams(tuesdayStartTimeTextViewParams);

        LinearLayout.LayoutParams tuesdayTimeDividerTextViewParams = (LinearLayout.LayoutParams) tuesdayTimeDividerTextView.getLayoutParams();
        tuesdayTimeDividerTextViewParams.setMargins(sundayTimeDividerTextViewLeftRightMargin / 2, 0, sundayTimeDividerTextViewLeftRightMargin / 2, 0);
        tuesdayTimeDividerTextView.setLayoutParams(tuesdayTimeDividerTextViewParams);

        LinearLayout.LayoutParams tuesdayEndTimeTextViewParams = (LinearLayout.LayoutParams) tuesdayEndTimeTextView.getLayoutParams();
        tuesdayEndTimeTextViewParams.setMargins(storeNameTextViewLeftRightMargin / 2, 0, storeNameTextViewLeftRightMargin / 2, 0);
        tuesdayEndTimeTextView.setLayoutParams(tuesdayEndTimeTextViewParams);

        LinearLayout.LayoutParams wednesdayLayoutParams = (LinearLayout.LayoutParams) wednesdayLayout.getLayoutParams();
        wednesdayLayoutParams.setMargins(sundayLayoutLeftRightScreenMargin, defaultLeftRightMargin, 0, 0);
        wednesdayLayout.setLayoutParams(wednesdayLayoutParams);

        wednesdayTextView.setPadding(0, sundayTextViewPadding / 2, 0, sundayTextViewPadding / 2);

        LinearLayout.LayoutParams wednesdayTimeMainLayoutParams = (LinearLayout.LayoutParams) wednesdayTimeMainLayout.getLayoutParams();
        wednesdayTimeMainLayoutParams.height = sundayTimeMainLayoutHeight;
        wednesdayTimeMainLayout.setLayoutParams(wednesdayTimeMainLayoutParams);

        LinearLayout.LayoutParams wednesdayStartTimeTextViewParams = (LinearLayout.LayoutParams) wednesdayStartTimeTextView.getLayoutParams();
        wednesdayStartTimeTextViewParams.setMargins(storeNameTextViewLeftRightMargin, 0, storeNameTextViewLeftRightMargin, 0);
        wednesdayStartTimeTextView.setLayoutParams(wednesdayStartTimeTextViewParams);

        LinearLayout.LayoutParams wednesdayTimeDividerTextViewParams = (LinearLayout.LayoutParams) wednesdayTimeDividerTextView.getLayoutParams();
        wednesdayTimeDividerTextViewParams.setMargins(sundayTimeDividerTextViewLeftRightMargin / 2, 0, sundayTimeDividerTextViewLeftRightMargin / 2, 0);
        wednesdayTimeDividerTextView.setLayoutParams(wednesdayTimeDividerTextViewParams);

        LinearLayout.LayoutParams wednesdayEndTimeTextViewParams = (LinearLayout.LayoutParams) wednesdayEndTimeTextView.getLayoutParams();
        wednesdayEndTimeTextViewParams.setMargins(storeNameTextViewLeftRightMargin / 2, 0, storeNameTextViewLeftRightMargin / 2, 0);
        wednesdayEndTimeTextView.setLayoutParams(wednesdayEndTimeTextViewParams);

        // The second column, Thursday to Saturday, gets its own side margins: 119 px on the left
        // and 146 px on the right on a 1080-wide screen.
        RelativeLayout.LayoutParams secondHourListLayoutParams = (RelativeLayout.LayoutParams) secondHourListLayout.getLayoutParams();
        secondHourListLayoutParams.setMargins(secondHourListLayoutLeftMargin, defaultLeftRightMargin, secondHourListLayoutRightMargin, defaultLeftRightMargin);
        secondHourListLayout.setLayoutParams(secondHourListLayoutParams);

        LinearLayout.LayoutParams thursdayLayoutParams = (LinearLayout.LayoutParams) thursdayLayout.getLayoutParams();
        thursdayLayoutParams.setMargins(sundayLayoutLeftRightScreenMargin, defaultLeftRightMargin, 0, 0);
        thursdayLayout.setLayoutParams(thursdayLayoutParams);

        thursdayTextView.setPadding(0, sundayTextViewPadding / 2, 0, sundayTextViewPadding / 2);

        LinearLayout.LayoutParams thursdayTimeMainLayoutParams = (LinearLayout.LayoutParams) thursdayTimeMainLayout.getLayoutParams();
        thursdayTimeMainLayoutParams.height = sundayTimeMainLayoutHeight;
        thursdayTimeMainLayout.setLayoutParams(thursdayTimeMainLayoutParams);

        LinearLayout.LayoutParams thursdayStartTimeTextViewParams = (LinearLayout.LayoutParams) thursdayStartTimeTextView.getLayoutParams();
        thursdayStartTimeTextViewParams.setMargins(storeNameTextViewLeftRightMargin, 0, storeNameTextViewLeftRightMargin, 0);
        thursdayStartTimeTextView.setLayoutParams(thursdayStartTimeTextViewParams);

        LinearLayout.LayoutParams thursdayTimeDividerTextViewParams = (LinearLayout.LayoutParams) thursdayTimeDividerTextView.getLayoutParams();
        thursdayTimeDividerTextViewParams.setMargins(sundayTimeDividerTextViewLeftRightMargin / 2, 0, sundayTimeDividerTextViewLeftRightMargin / 2, 0);
        thursdayTimeDividerTextView.setLayoutParams(thursdayTimeDividerTextViewParams);

        LinearLayout.LayoutParams thursdayEndTimeTextViewParams = (LinearLayout.LayoutParams) thursdayEndTimeTextView.getLayoutParams();
        thursdayEndTimeTextViewParams.setMargins(storeNameTextViewLeftRightMargin / 2, 0, storeNameTextViewLeftRightMargin / 2, 0);
        thursdayEndTimeTextView.setLayoutParams(thursdayEndTimeTextViewParams);

        LinearLayout.LayoutParams fridayLayoutParams = (LinearLayout.LayoutParams) fridayLayout.getLayoutParams();
        fridayLayoutParams.setMargins(sundayLayoutLeftRightScreenMargin, defaultLeftRightMargin, 0, 0);
        fridayLayout.setLayoutParams(fridayLayoutParams);

        fridayTextView.setPadding(0, sundayTextViewPadding / 2, 0, sundayTextViewPadding / 2);

        LinearLayout.LayoutParams fridayTimeMainLayoutParams = (LinearLayout.LayoutParams) fridayTimeMainLayout.getLayoutParams();
        fridayTimeMainLayoutParams.height = sundayTimeMainLayoutHeight;
        fridayTimeMainLayout.setLayoutParams(fridayTimeMainLayoutParams);

        LinearLayout.LayoutParams fridayStartTimeTextViewParams = (LinearLayout.LayoutParams) fridayStartTimeTextView.getLayoutParams();
        fridayStartTimeTextViewParams.setMargins(storeNameTextViewLeftRightMargin, 0, storeNameTextViewLeftRightMargin, 0);
        fridayStartTimeTextView.setLayoutParams(fridayStartTimeTextViewParams);

        LinearLayout.LayoutParams fridayTimeDividerTextViewParams = (LinearLayout.LayoutParams) fridayTimeDividerTextView.getLayoutParams();
        fridayTimeDividerTextViewParams.setMargins(sundayTimeDividerTextViewLeftRightMargin / 2, 0, sundayTimeDividerTextViewLeftRightMargin / 2, 0);
        fridayTimeDividerTextView.setLayoutParams(fridayTimeDividerTextViewParams);

        LinearLayout.LayoutParams fridayEndTimeTextViewParams = (LinearLayout.LayoutParams) fridayEndTimeTextView.getLayoutParams();
        fridayEndTimeTextViewParams.setMargins(storeNameTextViewLeftRightMargin / 2, 0, storeNameTextViewLeftRightMargin / 2, 0);
        fridayEndTimeTextView.setLayoutParams(fridayEndTimeTextViewParams);

        LinearLayout.LayoutParams saturdayLayoutParams = (LinearLayout.LayoutParams) saturdayLayout.getLayoutParams();
        saturdayLayoutParams.setMargins(sundayLayoutLeftRightScreenMargin, defaultLeftRightMargin, 0, 0);
        saturdayLayout.setLayoutParams(saturdayLayoutParams);

        saturdayTextView.setPadding(0, sundayTextViewPadding / 2, 0, sundayTextViewPadding / 2);

        LinearLayout.LayoutParams saturdayTimeMainLayoutParams = (LinearLayout.LayoutParams) saturdayTimeMainLayout.getLayoutParams();
        saturdayTimeMainLayoutParams.height = sundayTimeMainLayoutHeight;
        saturdayTimeMainLayout.setLayoutParams(saturdayTimeMainLayoutParams);

        LinearLayout.LayoutParams saturdayStartTimeTextViewParams = (LinearLayout.LayoutParams) saturdayStartTimeTextView.getLayoutParams();
        saturdayStartTimeTextViewParams.setMargins(storeNameTextViewLeftRightMargin, 0, storeNameTextViewLeftRightMargin, 0);
        saturdayStartTimeTextView.setLayoutParams(saturdayStartTimeTextViewParams);

        LinearLayout.LayoutParams saturdayTimeDividerTextViewParams = (LinearLayout.LayoutParams) saturdayTimeDividerTextView.getLayoutParams();
        saturdayTimeDividerTextViewParams.setMargins(sundayTimeDividerTextViewLeftRightMargin / 2, 0, sundayTimeDividerTextViewLeftRightMargin / 2, 0);
        saturdayTimeDividerTextView.setLayoutParams(saturdayTimeDividerTextViewParams);

        LinearLayout.LayoutParams saturdayEndTimeTextViewParams = (LinearLayout.LayoutParams) saturdayEndTimeTextView.getLayoutParams();
        saturdayEndTimeTextViewParams.setMargins(storeNameTextViewLeftRightMargin, 0, storeNameTextViewLeftRightMargin, 0);
        saturdayEndTimeTextView.setLayoutParams(saturdayEndTimeTextViewParams);

        // The map card's bottom margin is twice the default margin. On a 1920-high screen that is
        // 56 px, against 28 px on the other sides.
        RelativeLayout.LayoutParams mapLayoutParams = (RelativeLayout.LayoutParams) mapLayout.getLayoutParams();
        mapLayoutParams.setMargins(mapLayoutLeftRightMargin, defaultLeftRightMargin, mapLayoutLeftRightMargin, defaultLeftRightMargin * 2);
        mapLayoutParams.height = mapLayoutHeight;
        mapLayout.setLayoutParams(mapLayoutParams);

        LinearLayout.LayoutParams cityTextViewParams = (LinearLayout.LayoutParams) cityTextView.getLayoutParams();
        cityTextViewParams.setMargins(SlideMenuImageViewWidth, cityTextViewTopBottomMargin, SlideMenuImageViewWidth, 0);
        cityTextView.setLayoutParams(cityTextViewParams);

        LinearLayout.LayoutParams countryTextViewParams = (LinearLayout.LayoutParams) countryTextView.getLayoutParams();
        countryTextViewParams.setMargins(SlideMenuImageViewWidth, 0, SlideMenuImageViewWidth, cityTextViewTopBottomMargin);
        countryTextView.setLayoutParams(countryTextViewParams);

        // Check in Code Container
        checkInCodeTextView.setPadding(10, 0, 0, 0);

        // All these views route taps to onClick(View), which dispatches on the view id.
        slideMenuImageView.setOnClickListener(this);
        slideMenuHomeImageView.setOnClickListener(this);
        callImageView.setOnClickListener(this);
        orderNowImageView.setOnClickListener(this);
        directionsImageView.setOnClickListener(this);
        checkInImageView.setOnClickListener(this);
        mapLayout.setOnClickListener(this);
        favoriteImageView.setOnClickListener(this);

        // setTextScaleX stretches the glyphs horizontally by 20 percent. It widens the letters
        // themselves rather than adding space between them.
        if (getResources().getBoolean(R.bool.is_letter_spacing_applied)) {
            slideMenuTitleTextView.setTextScaleX(1.2f);
            storeNameTextView.setTextScaleX(1.2f);
            storeTypeTextView.setTextScaleX(1.2f);
        }

        // Fonts are applied in three groups: the headline font for the title and store name, the
        // regular sub-headline font for body text and times, and the bold sub-headline font for
        // day names, closed labels and the check-in code.
        Utils.convertTextViewFont(this, Utils.HEADLINES_FONT_TYPE, slideMenuTitleTextView, storeNameTextView);
        Utils.convertTextViewFont(this, Utils.SUB_HEADLINES_REGULAR_FONT_TYPE, storeTypeTextView, callTextView, orderNowTextView, directionsTextView, checkInTextView,
                descriptionTextView, openHoursTextView, sundayStartTimeTextView, sundayEndTimeTextView, mondayStartTimeTextView, mondayEndTimeTextView,
                tuesdayStartTimeTextView, tuesdayEndTimeTextView, wednesdayStartTimeTextView, wednesdayEndTimeTextView, thursdayStartTimeTextView, thursdayEndTimeTextView,
                fridayStartTimeTextView, fridayEndTimeTextView, saturdayStartTimeTextView, saturdayEndTimeTextView, cityTextView, countryTextView,checkInCodeLabelTextView);
        Utils.convertTextViewFont(this, Utils.SUB_HEADLINES_BOLD_FONT_TYPE, sundayTextView, mondayTextView, tuesdayTextView, wednesdayTextView,
                thursdayTextView, fridayTextView, saturdayTextView, sundayClosedTextView, mondayClosedTextView, tuesdayClosedTextView, wednesdayClosedTextView,
                thursdayClosedTextView, fridayClosedTextView, saturdayClosedTextView,checkInCodeTextView,shortCodeLableTextView);

        slideMenuImageView.setVisibility(View.GONE);
        slideMenuHomeImageView.setVisibility(View.VISIBLE);
        // Runs last because it needs selectedStore and the views that all the code above has
        // already found and sized.
        setupActionList();
    }

    /**
     * Shows any saved check-in code for this store, builds the configured action row with its tap
     * handling, and, in drawer mode for a signed-in OlO user, fetches the favorites list to set
     * the star.
     */
    private void setupActionList() {

        // Kept apart from vendorId so that the order action's basket branch can still fall back to
        // the raw extra after vendorId has been overwritten.
        storeIdExtra = getIntent().getStringExtra(STORE_ID);

        try {
            // The API object is static and created on demand here, so the short-code lookup below
            // always has an instance to call.
            if (AppUtil.sPxAPI == null) {
                AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
            }


            // Shows the check-in code already saved for this store, if there is one. A null
            // selectedStore makes getCode throw; that NullPointerException is caught below, and
            // the container keeps the visibility set in the layout.
            String shortCardNumber = AppUtil.sPxAPI.getShortCardNumberForLocation(this, selectedStore.getCode());
            if (!TextUtils.isEmpty(shortCardNumber)) {
                checkInCodeContainerLinearLayout.setVisibility(View.VISIBLE);
                checkInCodeTextView.setText(shortCardNumber);
            } else {
                checkInCodeContainerLinearLayout.setVisibility(View.GONE);
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }

        // The configured count is capped at the number of store_info_action arrays actually found.
        // A count of 6 with only 4 arrays builds 4 actions.
        int actionsControlConfigListSize = getResources().getInteger(R.integer.store_info_list_size);
        List<TypedArray> infoActionTypedArray = Utils.getMultiTypedArray(this, "store_info_action");
        if (actionsControlConfigListSize > infoActionTypedArray.size()) {
            actionsControlConfigListSize = infoActionTypedArray.size();
        }
        for (int i = 0; i < actionsControlConfigListSize; i++) {
            TypedArray configArray = infoActionTypedArray.get(i);
            // Each array holds the name at index 0, the click type at index 1 (default 0), the
            // icon name at 2 and the URL at 3. The click type, not the row position, picks the
            // behavior below.
            int clickPosition = configArray.getInt(1, 0);
            String actionName = configArray.getString(0);
            String iconName = configArray.getString(2);
            String url = configArray.getString(3);
            StoreInfoActionInfo actionInfo = new StoreInfoActionInfo(clickPosition, actionName, iconName, url);
            actionInfoList.add(actionInfo);
        }

        actionsRecyclerView.setAdapter(new StoreInfoActionAdapter(this, actionInfoList, screenWidth,screenHeight));

        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        actionsRecyclerView.setLayoutManager(horizontalLayoutManager);
        // add a listener
        actionsRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, actionsRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Dispatches on the configured click type: 0 calls, 1 orders, 2 gives directions
                // or opens a URL, 3 checks in, and 4 and 5 open the URL. Any other value does
                // nothing.
                switch (actionInfoList.get(position).getClickPosition()) {
                    case 0:
                        callStore();
                        break;
                    case 1:
                        // A second order tap within 2000 ms of the last accepted one is dropped.
                        // With taps at 10.0 s, 11.5 s and 12.1 s, the first starts a flow, the
                        // second is ignored, and the third starts another, because it is 2.1 s
                        // after the last accepted tap.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                            return;
                        }

                        lastClickTime = SystemClock.elapsedRealtime();

                        // Signed-in users and guests (the isguest preference) take identical
                        // paths. A user who is neither gets no response beyond the updated
                        // debounce timestamp.
                        if (isSignedIn) {
                            if (isDrawerEnabled) {
                                // Without the isClickedStoreInfo extra, drawer mode opens the menu
                                // with the provider chosen from isMMEnabled. When the location
                                // action feature or the store info screen is off, it just goes
                                // back.
                                if (!isClickedStoreInfo) {
                                    if (doesSideDrawerMenuLocationActionFeatureEnabled() && Utils.doesShowStoreInfoScreen()) {
                                        if (!ApiProvider.getInstance().isMMEnabled) {
                                            ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
                                            MenuActivity.start(StoreInfoActivity.this, selectedStore, vendorId, orderOrStoreId, false);
                                        } else {
                                            ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.MM);
                                            MenuActivity.start(StoreInfoActivity.this, selectedStore, vendorId, orderOrStoreId, false);
                                        }
                                    } else {
                                        onBackPressed();
                                    }
                                } else {
                                    // With the extra set, the old basket item count and guest data
                                    // are cleared and a new basket is requested. The reply arrives
                                    // in onResponse under post_create_basket_tag, which stores the
                                    // basket id and opens the menu.
                                    Utils.clearBasketProductListCount(StoreInfoActivity.this);
                                    Utils.clearGuestinfo();

                                    // Uses the first non-empty value among vendorId, storeIdExtra
                                    // and the saved restaurant object's id, and an empty string if
                                    // all are empty. In that last case no request is sent and no
                                    // message is shown.
                                    vendorId = TextUtils.isEmpty(vendorId) ? TextUtils.isEmpty(storeIdExtra) ?
                                            getRestaurantObject() != null ? getRestaurantObject().getId() : "" : storeIdExtra : vendorId;
                                    if (!TextUtils.isEmpty(vendorId)) {
                                        showLoadingDialog();
                                        ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
                                        apiService.makeCreateBasketRequest(ApiBase.APP_API_KEY, vendorId, Utils.getAuthToken(StoreInfoActivity.this));
                                    }
                                }


                            } else {
                                // Outside drawer mode the order action opens the configured URL in
                                // a browser. When resolveActivity returns null, no app can handle
                                // the link, so a toast appears instead of calling startActivity,
                                // which would throw.
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setData(Uri.parse(actionInfoList.get(position).getUrl()));

                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                } else {
                                    AppUtil.showToast(StoreInfoActivity.this, "Browser not found", false);
                                }
                            }
                        } else if (AppUtil.getBoolToPrefs(StoreInfoActivity.this, "isguest")) {

                            // Mirrors the signed-in branch above step for step, including the
                            // basket request that uses Utils.getAuthToken.
                            if (isDrawerEnabled) {
                                if (!isClickedStoreInfo) {
                                    if (doesSideDrawerMenuLocationActionFeatureEnabled() && Utils.doesShowStoreInfoScreen()) {
                                        if (!ApiProvider.getInstance().isMMEnabled) {
                                            ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
                                            MenuActivity.start(StoreInfoActivity.this, selectedStore, vendorId, orderOrStoreId, false);
                                        } else {
                                            ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.MM);
                                            MenuActivity.start(StoreInfoActivity.this, selectedStore, vendorId, orderOrStoreId, false);
                                        }
                                    } else {
                                        onBackPressed();
                                    }
                                } else {
                                    Utils.clearBasketProductListCount(StoreInfoActivity.this);
                                    Utils.clearGuestinfo();

                                    vendorId = TextUtils.isEmpty(vendorId) ? TextUtils.isEmpty(storeIdExtra) ?
                                            getRestaurantObject() != null ? getRestaurantObject().getId() : "" : storeIdExtra : vendorId;
                                    if (!TextUtils.isEmpty(vendorId)) {
                                        showLoadingDialog();
                                        ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
                                        apiService.makeCreateBasketRequest(ApiBase.APP_API_KEY, vendorId, Utils.getAuthToken(StoreInfoActivity.this));
                                    }
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setData(Uri.parse(actionInfoList.get(position).getUrl()));

                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                } else {
                                    AppUtil.showToast(StoreInfoActivity.this, "Browser not found", false);
                                }
                            }
                        }
                        break;
                    case 2:
                        // An empty configured URL means in-app directions from the device
                        // location. Any other value is opened as a link with the same browser
                        // check as the other link actions.
                        if (actionInfoList.get(position).getUrl().isEmpty()) {
                            getMapDirections();
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse(actionInfoList.get(position).getUrl()));

                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                AppUtil.showToast(StoreInfoActivity.this, "Browser not found", false);
                            }
                        }
                        break;
                    case 3:

                        if (isSignedIn) {
                            // isClicked blocks overlapping check-ins. A tap while an earlier
                            // check-in is still pending or its dialog is still open does nothing.
                            if (!isClicked) {

                                String storeCode = "";

                                // QrCheckinDesign1 keeps a static map of timers keyed by store
                                // code. With no selected store, the lookup key stays empty.
                                HashMap<String, QrCheckinDesign1.TimerUIInfo> timersByStoreCode = QrCheckinDesign1.timersByStoreCode;
                                if (selectedStore != null) {
                                    storeCode = selectedStore.getCode();
                                }

                                if (timersByStoreCode != null && timersByStoreCode.get(storeCode) != null) {
                                    QrCheckinDesign1.TimerUIInfo timerUIInfo = timersByStoreCode.get(storeCode);
                                    QrCheckinDesign1 checkinActivity = (QrCheckinDesign1) timerUIInfo.getActivity();
                                    // A timer that exists but is no longer running leads to a
                                    // fresh check-in. A running timer reopens the QR screen with
                                    // that activity's interval and code, and no new check-in is
                                    // sent.
                                    if (!timerUIInfo.getCountDownTimer().isCheckInRunning()) {
                                        if (homescreenButtonFeature.equalsIgnoreCase("qrcheckin") || homescreenButtonFeature.equalsIgnoreCase("barcheckin")) {
                                            isClicked = false;
                                        } else {
                                            isClicked = true;
                                        }
                                        new CheckInTask().execute();
                                    } else {
                                        isClicked = false;
                                        Intent qrcheckin_intent = new Intent(getApplicationContext(), QrCheckinDesign1.class);
                                        qrcheckin_intent.putExtra("auto_interval", checkinActivity.getAutoInterval());
                                        qrcheckin_intent.putExtra("checkincode", checkinActivity.getCheckincode());
                                        if (selectedStore != null) {
                                            qrcheckin_intent.putExtra("GroupCode", selectedStore.getCode());
                                        }
                                        qrcheckin_intent.putExtra("IsStoreInfoCheckin", true);
                                        startActivity(qrcheckin_intent);
                                    }
                                } else {
                                    if (homescreenButtonFeature.equalsIgnoreCase("qrcheckin") || homescreenButtonFeature.equalsIgnoreCase("barcheckin")) {
                                        isClicked = false;
                                    } else {
                                        isClicked = true;
                                    }
                                    new CheckInTask().execute();
                                }
                            }
                        } else if (isDrawerEnabled) {
                            // Signed-out users get a sign-in prompt. Drawer mode uses the app
                            // dialog, whose click callback does nothing extra; other modes use the
                            // modal, whose OK button dismisses it.
                            Utils.showAppDialog(StoreInfoActivity.this, "Oops!", "You need to sign in or register to check in to a location", getHeight(), getWidth(), false, new Utils.OnAppDialogClickListener() {
                                @Override
                                public void onDialogClick(View layout) {

                                }
                            });
                        } else {
                            CustomDialogModal.newInstance(StoreInfoActivity.this, "Oops!", "You need to sign in or register to check in to a location", "OK", CustomDialogModal.DialogType.ALERTTITLE, new DialogClickListner() {
                                @Override
                                public void onClick(int id, Dialog dialog, String value) {
                                    if (id == R.id.okButton) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }


                        break;
                    case 4:
                        // A switch body is a single scope, so this variable declared in case 4 is
                        // also visible in case 5, which assigns a new Intent to it without
                        // declaring it again.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(actionInfoList.get(position).getUrl()));

                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            AppUtil.showToast(StoreInfoActivity.this, "Browser not found", false);
                        }
                        break;
                    case 5:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(actionInfoList.get(position).getUrl()));

                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            AppUtil.showToast(StoreInfoActivity.this, "Browser not found", false);
                        }

                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Fetches the favorites list only for a signed-in user in drawer mode while the current
        // provider is OlO. The reply under get_favorite_location_tag lights the star if this store
        // is in the list.
        if (isDrawerEnabled && isSignedIn && ApiProvider.getInstance().getApiCurrentProvider() == ApiProvider.Provider.OlO) {
            if (Utils.isNetworkAvailable(this)) {
                displayProgressDialog();
                ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
                apiService.getFavoriteLocationStore(Utils.getAuthToken(this));
            } else {
                Utils.showInternetConnectionAlertMsg(this);
            }
        }
    }

    /**
     * One day's opening hours. endTime is empty when the source entry had no "-".
     */
    final class DayHours {
        /**
         * Null for an eighth hours entry, which applyStoreHours then skips.
         */
        DayType dayType;
        String startTime;
        String endTime;

        public DayHours(DayType dayType, String startTime, String endTime) {
            this.dayType = dayType;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public final DayType getDayType() {
            return dayType;
        }

        public final String getEndTime() {
            return endTime;
        }

        public final String getStartTime() {
            return startTime;
        }
    }

    /**
     * Declaration order matches the index mapping in onCreate, starting with Monday.
     */
    private enum DayType {
        Mon, Tue, Wed, Thu, Fri, Sat, Sun
    }

    /**
     * For each parsed day, a start equal to the end (ignoring case), such as "Closed-Closed",
     * shows Closed. Otherwise both parts are parsed with "hh:mma" and shown in "hh:mm a" form in
     * lower case, so "9:00AM" displays as "09:00 am". A part that fails to parse, including the
     * empty end of an entry without "-", also shows Closed.
     */
    private void applyStoreHours(List<DayHours> dayHours) {
        for (DayHours dayHour : dayHours) {
            if (dayHour.getDayType() != null) {
                SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mma");
                SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a");
                Date parsedDate = null;
                String startTime = "";
                String endTime = "";

                switch (dayHour.getDayType()) {
                    case Mon:
                        // The equality check catches entries whose two halves are the same text
                        // before any parsing is attempted, so such days are marked closed without
                        // a ParseException.
                        if (!dayHour.getStartTime().equalsIgnoreCase(dayHour.getEndTime())) {
                            try {
                                parsedDate = parseFormat.parse(dayHour.getStartTime());
                                Date parsedEndDate = parseFormat.parse(dayHour.getEndTime());
                                startTime = displayFormat.format(parsedDate);
                                endTime = displayFormat.format(parsedEndDate);
                                // The start and end times are lower-cased separately. The order of
                                // the two replace calls does not matter, because a formatted time
                                // contains only one marker.
                                mondayStartTimeTextView.setText(startTime.replace("AM", "am").replace("PM", "pm"));
                                mondayEndTimeTextView.setText(endTime.replace("PM", "pm").replace("AM", "am"));
                                mondayTimeLayout.setVisibility(View.VISIBLE);
                                mondayClosedTextView.setVisibility(View.GONE);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                mondayTimeLayout.setVisibility(View.GONE);
                                mondayClosedTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mondayTimeLayout.setVisibility(View.GONE);
                            mondayClosedTextView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Tue:
                        if (!dayHour.getStartTime().equalsIgnoreCase(dayHour.getEndTime())) {
                            try {
                                parsedDate = parseFormat.parse(dayHour.getStartTime());
                                Date parsedEndDate = parseFormat.parse(dayHour.getEndTime());
                                startTime = displayFormat.format(parsedDate);
                                endTime = displayFormat.format(parsedEndDate);
                                tuesdayStartTimeTextView.setText(startTime.replace("AM", "am").replace("PM", "pm"));
                                tuesdayEndTimeTextView.setText(endTime.replace("PM", "pm").replace("AM", "am"));
                                tuesdayTimeLayout.setVisibility(View.VISIBLE);
                                tuesdayClosedTextView.setVisibility(View.GONE);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                tuesdayTimeLayout.setVisibility(View.GONE);
                                tuesdayClosedTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            tuesdayTimeLayout.setVisibility(View.GONE);
                            tuesdayClosedTextView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Wed:
                        if (!dayHour.getStartTime().equalsIgnoreCase(dayHour.getEndTime())) {
                            try {
                                parsedDate = parseFormat.parse(dayHour.getStartTime());
                                Date parsedEndDate = parseFormat.parse(dayHour.getEndTime());
                                startTime = displayFormat.format(parsedDate);
                                endTime = displayFormat.format(parsedEndDate);
                                wednesdayStartTimeTextView.setText(startTime.replace("AM", "am").replace("PM", "pm"));
                                wednesdayEndTimeTextView.setText(endTime.replace("PM", "pm").replace("AM", "am"));
                                wednesdayTimeLayout.setVisibility(View.VISIBLE);
                                wednesdayClosedTextView.setVisibility(View.GONE);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                wednesdayTimeLayout.setVisibility(View.GONE);
                                wednesdayClosedTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            wednesdayTimeLayout.setVisibility(View.GONE);
                            wednesdayClosedTextView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Thu:
                        if (!dayHour.getStartTime().equalsIgnoreCase(dayHour.getEndTime())) {
                            try {
                                parsedDate = parseFormat.parse(dayHour.getStartTime());
                                Date parsedEndDate = parseFormat.parse(dayHour.getEndTime());
                                startTime = displayFormat.format(parsedDate);
                                endTime = displayFormat.format(parsedEndDate);
                                thursdayStartTimeTextView.setText(startTime.replace("AM", "am").replace("PM", "pm"));
                                thursdayEndTimeTextView.setText(endTime.replace("PM", "pm").replace("AM", "am"));
                                thursdayTimeLayout.setVisibility(View.VISIBLE);
                                thursdayClosedTextView.setVisibility(View.GONE);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                thursdayTimeLayout.setVisibility(View.GONE);
                                thursdayClosedTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            thursdayTimeLayout.setVisibility(View.GONE);
                            thursdayClosedTextView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Fri:
                        if (!dayHour.getStartTime().equalsIgnoreCase(dayHour.getEndTime())) {
                            try {
                                parsedDate = parseFormat.parse(dayHour.getStartTime());
                                Date parsedEndDate = parseFormat.parse(dayHour.getEndTime());
                                startTime = displayFormat.format(parsedDate);
                                endTime = displayFormat.format(parsedEndDate);
                                fridayStartTimeTextView.setText(startTime.replace("AM", "am").replace("PM", "pm"));
                                fridayEndTimeTextView.setText(endTime.replace("PM", "pm").replace("AM", "am"));
                                fridayTimeLayout.setVisibility(View.VISIBLE);
                                fridayClosedTextView.setVisibility(View.GONE);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                fridayTimeLayout.setVisibility(View.GONE);
                                fridayClosedTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            fridayTimeLayout.setVisibility(View.GONE);
                            fridayClosedTextView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Sat:
                        if (!dayHour.getStartTime().equalsIgnoreCase(dayHour.getEndTime())) {
                            try {
                                parsedDate = parseFormat.parse(dayHour.getStartTime());
                                Date parsedEndDate = parseFormat.parse(dayHour.getEndTime());
                                startTime = displayFormat.format(parsedDate);
                                endTime = displayFormat.format(parsedEndDate);
                                saturdayStartTimeTextView.setText(startTime.replace("AM", "am").replace("PM", "pm"));
                                saturdayEndTimeTextView.setText(endTime.replace("PM", "pm").replace("AM", "am"));
                                saturdayTimeLayout.setVisibility(View.VISIBLE);
                                saturdayClosedTextView.setVisibility(View.GONE);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                saturdayTimeLayout.setVisibility(View.GONE);
                                saturdayClosedTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            saturdayTimeLayout.setVisibility(View.GONE);
                            saturdayClosedTextView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Sun:
                        // Sunday also treats a null start time as closed before comparing the two
                        // parts.
                        if (!(dayHour.getStartTime() == null || dayHour.getStartTime().equalsIgnoreCase(dayHour.getEndTime()))) {
                            try {
                                parsedDate = parseFormat.parse(dayHour.getStartTime());
                                Date parsedEndDate = parseFormat.parse(dayHour.getEndTime());
                                startTime = displayFormat.format(parsedDate);
                                endTime = displayFormat.format(parsedEndDate);
                                sundayStartTimeTextView.setText(startTime.replace("AM", "am").replace("PM", "pm"));
                                sundayEndTimeTextView.setText(endTime.replace("PM", "pm").replace("AM", "am"));
                                sundayTimeLayout.setVisibility(View.VISIBLE);
                                sundayClosedTextView.setVisibility(View.GONE);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                sundayTimeLayout.setVisibility(View.GONE);
                                sundayClosedTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            sundayTimeLayout.setVisibility(View.GONE);
                            sundayClosedTextView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }

            }
        }

    }

    /**
     * Cancelling the timer keeps its onFinish from touching this screen's views after the screen
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.slideMenuImageView) {
            onBackPressed();
        } else if (id == R.id.slideMenuHomeImageView) {
            Utils.showHomeScreen(this);
        } else if (id == R.id.callImageView) {
            callStore();
        } else if (id == R.id.directionsImageView) {
            getMapDirections();
        } else if (id == R.id.checkInImageView) {
            if (!isClicked) {
                // As in the action-list check-in, isClicked is left false for qrcheckin and
                // barcheckin, whose result goes to the QR screen with no dialog to reset it.
                isClicked = !(homescreenButtonFeature.equalsIgnoreCase("qrcheckin") || homescreenButtonFeature.equalsIgnoreCase("barcheckin"));
                new CheckInTask().execute();
            }
        } else if (id == R.id.mapLayout) {
            // A tap on the map opens the full location screen for the same store, passing true and
            // the side drawer location flag.
            LocationInfoActivity.start(this, selectedStore, true, isSideDrawerLocationEnable);
        } else if (id == R.id.favoriteImageView) {
            // The nearby-refresh flag is set before the request is sent, whether or not the
            // request later succeeds. The OlO provider is forced only when native OlO is enabled.
            preferencesManager.setBooleanValue("IsNeedToCallNearByService", true);
            if (getResources().getBoolean(R.bool.is_native_olo_enabled)) {
                ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
            }
            // The star's activated state stands for the favorite state: a create reply sets it and
            // a delete reply clears it, so each tap sends the opposite request.
            if (favoriteImageView.isActivated()) {
                deleteFavoriteStoreRequest();
            } else {
                createFavoriteStoreRequest();
            }
        }
    }

    private void callStore() {
        // A tel: URI with ACTION_VIEW opens the dialer with the number filled in; it does not
        // place the call. With no phone number, drawer mode shows a plain toast and other modes
        // use AppUtil.showToast.
        if (!TextUtils.isEmpty(storePhone) && storePhone.length() > 0) {
            String uri = "tel:" + storePhone;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        } else {

            if (isDrawerEnabled) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.phone_number_error_text), Toast.LENGTH_SHORT).show();
            } else {
                AppUtil.showToast(StoreInfoActivity.this, getResources().getString(R.string.phone_number_error_text), false);
            }
        }
    }

    /**
     * Starts a new copy of this screen for the same store, with storeId as the STORE_ID extra and
     * the current flags.
     */
    private void openStoreInfo(String storeId) {
        start(StoreInfoActivity.this, selectedStore, storeId, vendorId, isBottomSheetApplied, isSideDrawerLocationEnable);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings back an existing MenuActivity in the task and closes the
     * screens above it, rather than stacking another one. When offline, only a toast is shown.
     */
    private void openMenuScreen(String vendorId) {
        if(Utils.isNetworkAvailable(StoreInfoActivity.this)){
            Intent myIntent = new Intent(StoreInfoActivity.this, MenuActivity.class);
            myIntent.putExtra(STORE_ID, vendorId);
            myIntent.putExtra(STORE, selectedStore);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
        }else {
            Toast.makeText(StoreInfoActivity.this, getString(R.string.no_internet_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Basket and store ids live in preferences under case-sensitive keys: BasketID, and storeId,
     * which is separate from the StoreId entry that onCreate reads and the basket reply writes.
     */
    public String getBasketId() {
        return preferencesManager.getStringValue("BasketID");
    }

    public boolean isBasketIdAvailable() {
       return !TextUtils.isEmpty(getBasketId());
    }

    public boolean isShowBasketScreen() {
        return preferencesManager.getBooleanValue("IsShowBasketScreen");
    }

    /**
     * Clearing writes an empty string, which isBasketIdAvailable then reports as absent.
     */
    public void clearBasketId() {
        saveBasketID("");
    }

    public String getLastStoreID() {
        return preferencesManager.getStringValue("storeId");
    }

    public boolean isStoreIdAvailable() {
        return !TextUtils.isEmpty(getLastStoreID());
    }

    public void saveBasketID(String basketId) {
        preferencesManager.setStringValue("BasketID", basketId);
    }

    public void saveStoreID(String storeId) {
        preferencesManager.setStringValue("storeId", storeId);
    }

    /**
     * Clears mayWeSuggestEnabledStore, remembers the vendor and requests a basket, switching the
     * provider to OlO if MM was current. The reply comes back under post_create_basket_tag.
     */
    public void makeCreateBasketID(@NonNull final String vendorId) {
        preferencesManager.setStringValue("mayWeSuggestEnabledStore","");
        this.vendorId = vendorId;
        showLoadingDialog();
        if(ApiProvider.getInstance().getApiCurrentProvider() == ApiProvider.Provider.MM){
            ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
        }
        apiService.makeCreateBasketRequest(ApiBase.APP_API_KEY, vendorId, Utils.getAuthToken(StoreInfoActivity.this));
    }

    /**
     * Dispatches each successful reply by its tag. The reply's string form is the JSON text used
     * by the parsers below. get_store_business_hours_tag, and any tag not listed, do nothing.
     */
    @Override
    public <T> void onResponse(T obj, String class_tag) {
        String response = obj.toString();

        switch (class_tag) {
            case "get_store_business_hours_tag":

                break;
            case "post_create_basket_tag":
                // Both kinds of dialog are hidden first, so a parse failure still leaves no
                // spinner on screen. On success, any previous basket id is cleared, the new basket
                // id is saved along with its vendor id under StoreId, and the menu opens for
                // vendorId.
                try {
                    hideProgressDialog();
                    hideLoadingDialog();
                    CreateBasket createBasketResult = CreateBasketJSON.fromJSON(new JSONObject(response));
                    Utils.saveIsFirstTimeBasketScreen(true);
                    Utils.clearBasketProductListCount(this);
                    Utils.clearGuestinfo();
                    if (isBasketIdAvailable()) {
                        clearBasketId();
                    }
                    // An empty id in the reply leaves BasketID cleared, but the menu still opens.
                    if (!TextUtils.isEmpty(createBasketResult.getId())) {
                        preferencesManager.setStringValue("basketCost", "");
                        preferencesManager.setStringValue("StoreId", createBasketResult.getVendorId());
                        saveBasketID(createBasketResult.getId());
                    }
                    openMenuScreen(vendorId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "post_create_favorite_store_tag":
                hideProgressDialog();
                favoriteImageView.setActivated(true);
                break;
            case "delete_favorite_store_tag":
                hideProgressDialog();
                break;
            case "delete_favorite_selection_tag":
                hideProgressDialog();
                favoriteImageView.setActivated(false);
                break;
            // Rebuilds the favorites list from the favelocations array and lights the star when
            // any favorite's vendor id, turned into a string, equals vendorId. For example,
            // vendorId "1234" matches a favorite whose vendor id is 1234.
            case "get_favorite_location_tag":
                hideProgressDialog();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject favoriteResult = new JSONObject(response);
                        JSONArray favoriteLocations = favoriteResult.optJSONArray("favelocations");
                        favorites.clear();
                        for (int i = 0; i < favoriteLocations.length(); i++) {
                            JSONObject favoriteObj = favoriteLocations.optJSONObject(i);
                            Favorites favoriteStore = FavoritesJSON.fromJSON(favoriteObj);
                            favorites.add(favoriteStore);
                        }
                        // if store id contains in favorite list then shows as favorite.
                        for (int i = 0; i < favorites.size(); i++) {
                            // The first match is enough to set the star, so the loop stops there.
                            // No match leaves the star in whatever state it already had.
                            if (vendorId.equals(String.valueOf(favorites.get(i).getVendorId()))) {
                                favoriteImageView.setActivated(true);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // A store lookup reply continues the OlO/MM chain in getByRefResponse, with isError
            // set to false.
            case "restaurants_byref":
                getByRefResponse(response,false);
                break;
        }
    }

    /**
     * Every error first hides the progress dialog. Most listed tags then show the service error.
     * restaurants_byref instead hands the error text to getByRefResponse as a failure, so the
     * lookup can switch provider or carry on with what it has.
     */
    @Override
    public void onError(Object errorMessage, String class_tag) {
        hideProgressDialog();
        switch (class_tag) {
            case "delete_favorite_selection_tag":
                Utils.showServiceErrorMessage(this, errorMessage);
                break;
            case "post_create_favorite_store_tag":
                Utils.showServiceErrorMessage(this, errorMessage);
                break;
            case "get_favorite_location_tag":
                Utils.showServiceErrorMessage(this, errorMessage);
                break;
            case "delete_favorite_store_tag":
                Utils.showServiceErrorMessage(this, errorMessage);
                break;
            case "get_store_business_hours_tag":
                Utils.showServiceErrorMessage(this, errorMessage);
                break;
            case "get_restaurants":
                Utils.showServiceErrorMessage(this, errorMessage);
                break;
            case "post_create_basket_tag":
                Utils.showServiceErrorMessage(this, errorMessage);
                break;
            case "restaurants_byref":
                getByRefResponse(errorMessage.toString(), true);
                break;
        }
    }

    /**
     * Adds vendorId to the signed-in user's favorites. Nothing happens when no store was passed
     * in. The reply sets the star under post_create_favorite_store_tag.
     */
    public void createFavoriteStoreRequest() {
        if (Utils.isNetworkAvailable(this)) {
            if (selectedStore != null) {
                displayProgressDialog();
                ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
                apiService.makeCreateFavoriteStoreRequest(Utils.getAuthToken(this), vendorId);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the favorites list on the OlO provider, with the same network and store checks as
     * the create and delete calls.
     */
    public void favoriteStoreListRequest() {
        if (Utils.isNetworkAvailable(this)) {
            if (selectedStore != null) {
                displayProgressDialog();
                ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
                String authToken = "";
                apiService.makeListFavoriteStoreRequest(authToken);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes vendorId from favorites. The reply under delete_favorite_selection_tag turns the
     * star off.
     */
    public void deleteFavoriteStoreRequest() {
        if (Utils.isNetworkAvailable(this)) {
            if (selectedStore != null) {
                displayProgressDialog();
                ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
                apiService.deleteFavoriteSelectionRequest(Utils.getAuthToken(this), vendorId);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A ProgressDialog is created only when none is held, so repeated calls while one is up do not
     * stack. hideProgressDialog drops the reference, so the next call builds a new dialog.
     */
    public void displayProgressDialog() {
        if (isDesign1Enabled && isGifAvailable) {
            if (validSelectionDialog != null) {
                validSelectionDialog.show();
            }
        } else {
            if (progressDialog == null) {
                progressDialog = Utils.showProgressDialog(this, R.string.loading_title_label, R.string.loading_text_label);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
    }

    public void hideProgressDialog() {
        if (isDesign1Enabled && isGifAvailable) {
            if (validSelectionDialog != null) {
                validSelectionDialog.dismiss();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Unlike displayProgressDialog, this shows an existing dialog again instead of leaving it
     * alone. Runtime errors from showing it, for example when the window is no longer valid, are
     * logged rather than thrown.
     */
    private void showLoadingDialog() {
        if (isDesign1Enabled && isGifAvailable) {
            if (validSelectionDialog != null) {
                validSelectionDialog.show();
            }
        } else {
            try {
                if (progressDialog == null) {
                    progressDialog = Utils.showProgressDialog(this, R.string.loading_title_label, R.string.loading_text_label);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }else{
                    progressDialog.show();
                }
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Dismisses a dialog only if it is currently showing, and drops the ProgressDialog reference
     * after dismissing it.
     */
    private void hideLoadingDialog() {
        if (isDesign1Enabled && isGifAvailable) {
            if (validSelectionDialog != null && validSelectionDialog.isShowing()) {
                validSelectionDialog.dismiss();
            }
        } else {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless MM is enabled. The lookup reply comes from the NewOrderActivity cache
     * when an entry's store id matches the store code ignoring case; the loop does not stop at a
     * match, so the last matching entry wins. On a miss, OlO is asked by store code or MM by
     * external store number, and the reply continues in getByRefResponse.
     */
    public void fetchRestaurantStoreNumber(Store store) {
        if (isMonkeyMediaEnabled) {
            selectedStore = store;
            if (Utils.isNetworkAvailable(StoreInfoActivity.this) && store != null) {
                if (NewOrderActivity.storeLocalResponseList != null && NewOrderActivity.storeLocalResponseList.size() > 0) {
                    boolean isStoreNumberAvailable = false;
                    int storeInfoResponsePosition = -1;
                    for (int i = 0; i < NewOrderActivity.storeLocalResponseList.size(); i++) {
                        if (NewOrderActivity.storeLocalResponseList.get(i).getStoreId().equalsIgnoreCase(store.getCode())) {
                            storeInfoResponsePosition = i;
                            isStoreNumberAvailable = true;
                            isCateringEnabled = NewOrderActivity.storeLocalResponseList.get(i).isCateringEnabled();
                        }
                    }
                    // A cache hit skips the network and goes straight to choosing the next screen,
                    // using the cached catering flag.
                    if (isStoreNumberAvailable) {
                        storeResponse = NewOrderActivity.storeLocalResponseList.get(storeInfoResponsePosition).getStoreResponse();
                        saveStoreObject(store);
                        navigateAfterStoreFetch();
                    } else {
                        showLoadingDialog();
                        isCateringEnabled = true;
                        if (isDrawerEnabled) {
                            storeResponse = new JSONArray();
                            if (isNativeOloEnabled) {
                                ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
                                saveStoreObject(store);
                                apiService.getRestaurantsWithStoreNumber(ApiBase.APP_API_KEY, store.getCode());
                            } else if (isMonkeyMediaEnabled) {
                                ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.MM);
                                apiService.getRestaurantsWithStoreNumber(ApiBase.APP_API_KEY, store.getExternalStoreNumber());
                            } else {
                                // With no provider to ask, the store is saved and this screen is
                                // reopened with an empty store id.
                                saveStoreObject(store);
                                openStoreInfo("");
                            }
                        } else {
                            saveStoreObject(store);
                            openStoreInfo("");
                        }
                    }
                } else {
                    // With an empty cache outside drawer mode, the store object is saved and
                    // nothing further happens.
                    saveStoreObject(store);
                    if (isDrawerEnabled) {
                        storeResponse = new JSONArray();
                        if (isNativeOloEnabled) {
                            ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
                            apiService.getRestaurantsWithStoreNumber(ApiBase.APP_API_KEY, store.getCode());
                        } else if (isMonkeyMediaEnabled) {
                            ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.MM);
                            apiService.getRestaurantsWithStoreNumber(ApiBase.APP_API_KEY, store.getExternalStoreNumber());
                        } else {
                            openStoreInfo("");
                        }
                    }
                }
            } else {
                if (isDrawerEnabled) {
                    Utils.showInternetConnectionAlertMsg(this);
                }else {
                    AppUtil.showToast(StoreInfoActivity.this, getResources().getString(R.string.no_internet_text), false);
                }
            }
        }
    }

    /**
     * Turns storeResponse into order service types. If there are any, switching to a different
     * store clears the remembered service type. Catering opens if it is enabled and the last type
     * was not Catering (which is then recorded); otherwise the menu opens. A second visit to the
     * same catering store therefore opens the menu. With no types, the not-found toast is shown.
     */
    private void navigateAfterStoreFetch() {
        if (storeResponse != null && storeResponse.length() > 0) {
            orderServiceTypes = OrderServiceSelectionJSON.fromType(storeResponse);
            if (orderServiceTypes != null && !orderServiceTypes.isEmpty()) {
                saveStoreObject(selectedStore);
                // Store codes are compared ignoring case. A missing or different saved id is
                // replaced, and selected_order_service_type is reset to empty.
                if (!isStoreIdAvailable() || !getLastStoreID().equalsIgnoreCase(selectedStore.getCode())) {
                    saveStoreID(selectedStore.getCode());
                    preferencesManager.setStringValue("selected_order_service_type", "");
                }

                String lastSelectedStoreType = preferencesManager.getStringValue("selected_order_service_type");
                if (isCateringEnabled && !lastSelectedStoreType.equalsIgnoreCase("Catering")) {
                    preferencesManager.setStringValue("selected_order_service_type", "Catering");
                    Intent intent = new Intent(StoreInfoActivity.this, CateringDetailsScreenActivity.class);
                    intent.putExtra(STORE_ID, vendorId);
                    intent.putExtra(STORE, selectedStore);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(StoreInfoActivity.this, MenuActivity.class);
                    intent.putExtra(STORE_ID, vendorId);
                    intent.putExtra(STORE, selectedStore);
                    startActivity(intent);
                }
                hideLoadingDialog();
                return;
            }
        }
        hideLoadingDialog();
        Toast.makeText(getApplicationContext(), getString(R.string.external_store_number_not_found_text), Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the last known location, falling back to AppUtil.getBestLocation, and opens a maps URL
     * from there to the store, such as saddr=40.7,-74.0&daddr=40.8,-73.9. With no location at all
     * nothing happens and no message is shown.
     */
    public void getMapDirections() {
        Double currentLatitude = null;
        Double currentLongitude = null;
        Location location = AppUtil.getMyLastLocation(this);
        StringBuilder path = new StringBuilder();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = AppUtil.getBestLocation(StoreInfoActivity.this, locationManager);

        if (location != null) {
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();
        } else if (bestLocation != null) {
            currentLatitude = bestLocation.getLatitude();
            currentLongitude = bestLocation.getLongitude();
        }

        if (currentLatitude != null && currentLongitude != null) {
            path.append("http://maps.google.com/maps?")
                    .append("saddr=").append(currentLatitude).append(",")
                    .append(currentLongitude).append("&")
                    .append("daddr=").append(selectedStore.getLatitude())
                    .append(",").append(selectedStore.getLongitude());
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(path.toString()));
            startActivity(intent);
        }
    }

    /**
     * Adds one marker with the location drawable scaled to 75 x 75 px, centers the camera on it at
     * zoom 15 and turns off gestures, so the map stays fixed. Any exception, including a drawable
     * that is not a BitmapDrawable, is logged, and whatever was already drawn stays.
     */
    @SuppressLint("MissingPermission")
    public void setMarker(Store store) {
        try {
            LatLng location;
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(store.getLatitude(), store.getLongitude())));
            markerDrawable = (BitmapDrawable) ContextCompat.getDrawable(StoreInfoActivity.this, R.drawable.new_order_location_icon);
            markerBitmap = markerDrawable.getBitmap();
            scaledMarkerBitmap = Bitmap.createScaledBitmap(markerBitmap, 75, 75, false);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledMarkerBitmap));
            marker.showInfoWindow();

            location = new LatLng(store.getLatitude(), store.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
            googleMap.setMyLocationEnabled(false);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
            googleMap.getUiSettings().setAllGesturesEnabled(false);


            // Hide the first two built-in control buttons of the map view
            View locationView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getView().findViewById(0x1);

            // The looked-up view is cast to ViewGroup. If it is null or not a group, the exception
            // lands in the catch below and the buttons stay visible.
            for (int i = 0;i<((ViewGroup) locationView).getChildCount();i++)
            {
                View child = ((ViewGroup) locationView).getChildAt(i);
                if(i==0)
                {
                    child.setVisibility(View.GONE);

                }

                if(i==1)
                {
                    child.setVisibility(View.GONE);
                }

            }



        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * When offline, only a toast is shown. In a native-OlO-only build the reply goes straight to
     * makeSelectedStoreRequest. Otherwise an OlO reply is stored at slot 0 with catering turned
     * off, and an MM reply whose status is true is stored at slot 1. After an OlO reply with MM
     * enabled, MM is asked next; otherwise the next screen is chosen and the combined array is
     * cached.
     */
    public void getByRefResponse(String response, boolean isError) {

        if (Utils.isNetworkAvailable(this)) {
            // Here isError is true only when the call comes from onError. If the failed request was
            // OLO and MM is enabled, the lookup is retried with MM. Otherwise navigation continues
            // with whatever storeResponse already holds.
            if (isError) {
                if (ApiProvider.getApiCurrentProvider() == ApiProvider.Provider.OlO && isMonkeyMediaEnabled) {
                    showLoadingDialog();
                    ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.MM);
                    apiService.getRestaurantsWithStoreNumber(ApiBase.APP_API_KEY, selectedStore.getExternalStoreNumber());
                    return;
                }
                navigateAfterStoreFetch();
                return;
            }

            // An empty reply ends the chain here, with no navigation and no message.
            if (!TextUtils.isEmpty(response)) {

                try {
                    JSONObject rootObj = new JSONObject(response);

                    JSONArray responseArray = rootObj.optJSONArray("restaurants");

                    if (isNativeOloEnabled && !isMonkeyMediaEnabled) {
                        OrderServiceTypeObj orderServiceTypeObj = new OrderServiceTypeObj();
                        makeSelectedStoreRequest(rootObj, orderServiceTypeObj);
                        hideLoadingDialog();
                        return;
                    }

                    JSONObject mmRestaurantObject = new JSONObject();
                    // An MM reply that has no "restaurants" array is wrapped as
                    // {"restaurants":[reply]} before it is stored; one that has it keeps its array.
                    if (responseArray == null && rootObj.length() > 0) {
                        JSONArray singleRestaurantArray = new JSONArray();
                        singleRestaurantArray.put(rootObj);
                        mmRestaurantObject.put("restaurants", singleRestaurantArray);
                    } else if (responseArray != null) {
                        mmRestaurantObject.put("restaurants", responseArray);
                    }
                    // The provider still set on the ApiProvider singleton tells which lookup this
                    // reply answers, so it must not be changed between the request and its reply.
                    if (ApiProvider.getInstance().getApiCurrentProvider() == ApiProvider.Provider.OlO) {
                        rootObj.put("apiProviderType", ApiProvider.Provider.OlO + "");
                        storeResponse.put(OLO_RESTAURANT_OBJECT, rootObj);
                        isCateringEnabled = false;
                    } else if (rootObj.optBoolean("status")) {
                        mmRestaurantObject.put("apiProviderType", ApiProvider.Provider.MM + "");
                        // org.json fills skipped indexes with null, so an MM reply stored without
                        // an OlO reply leaves index 0 null in the array.
                        storeResponse.put(MM_RESTAURANT_OBJECT, mmRestaurantObject);
                    }
                    // After an OlO reply, MM is asked as well when it is enabled, so both slots
                    // can be filled: storeResponse becomes [OlO reply, MM reply] before
                    // navigation.
                    if (isMonkeyMediaEnabled && ApiProvider.getInstance().getApiCurrentProvider() == ApiProvider.Provider.OlO) {
                        ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.MM);
                        apiService.getRestaurantsWithStoreNumber(ApiBase.APP_API_KEY, selectedStore.getExternalStoreNumber());
                    } else {
                        navigateAfterStoreFetch();
                        // The cache entry is keyed by store code and keeps the catering flag. This
                        // is what lets fetchRestaurantStoreNumber skip the network for this store
                        // next time.
                        NewOrderActivity.storeLocalResponse = new StoreResponseDatabase(selectedStore.getCode(), isCateringEnabled, storeResponse);
                        NewOrderActivity.storeLocalResponseList.add(NewOrderActivity.storeLocalResponse);
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.no_internet_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the restaurant id and provider for selectedStore, then opens the next screen. A
     * native-OlO-only build scans the restaurants array for an extref equal to the store code,
     * ignoring case. Other builds take the restaurant from selecedOrderTypeObj and choose OlO only
     * when its provider is OlO and its extRef matches the store code.
     */
    public void makeSelectedStoreRequest(JSONObject result, OrderServiceTypeObj selecedOrderTypeObj) {
        String restaurantId = "";
        boolean isOlO = false;
        if (isNativeOloEnabled && !isMonkeyMediaEnabled) {
            ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
            setRestaurantObject(result);
            isOlO = true;
            JSONArray restaurantArray = result.optJSONArray("restaurants");

            if (restaurantArray.length() > 0) {
                for (int i = 0; i < restaurantArray.length(); i++) {
                    JSONObject restaurantObj = restaurantArray.optJSONObject(i);
                    String extRef = restaurantObj.optString("extref");
                    if (selectedStore != null && selectedStore.getCode().equalsIgnoreCase(extRef)) {
                        restaurantId = restaurantObj.optString("id");
                        vendorId = restaurantId;
                        break;
                    }
                }
            }
        } else {

            if (result != null && result.length() > 0) {
                setRestaurantObject(result);
            }
            Restaurant restaurant = selecedOrderTypeObj.getRestaurant();

            if (selecedOrderTypeObj.getApiProvider().equalsIgnoreCase("OlO") && restaurant.getExtRef().equalsIgnoreCase(selectedStore.getCode())) {
                ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
                isOlO = true;
                restaurantId = restaurant.getId();
                vendorId = restaurant.getId();
            } else {
                ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.MM);
                restaurantId = restaurant.getId();
                vendorId = restaurant.getId();
            }
        }

        // OlO: a new or changed store saves the id and opens the next screen, and a changed store
        // also clears the basket cost, basket id and item count; the same store opens the menu or
        // transfers the basket. MM: a changed store resets catering and basket state, then the
        // service type is saved as JSON and the catering screen opens.
        if (!TextUtils.isEmpty(restaurantId)) {
            if (isOlO) {
                if (!isStoreIdAvailable()) {
                    saveStoreID(restaurantId);
                    showNextScreen(restaurantId);
                } else if (!getLastStoreID().equalsIgnoreCase(restaurantId)) {
                    saveStoreID(restaurantId);
                    // showNextScreen runs before the basket keys are cleared, so a transfer
                    // started there still reads the old BasketID.
                    showNextScreen(restaurantId);

                    preferencesManager.setStringValue("basketCost", "");
                    preferencesManager.setStringValue("BasketID", "");

                    if (Utils.getBasketProductListCount(getApplicationContext()) > 0) {
                        Utils.saveBasketProductListCount(getApplicationContext(), 0);
                    }
                }
                else {
                    if (!isShowBasketScreen()) {
                        openMenuScreen(restaurantId);
                    } else {
                        transferBasket(restaurantId);
                    }
                }
            } else {
                if (!isStoreIdAvailable()) {
                    saveStoreID(restaurantId);
                } else if (!getLastStoreID().equalsIgnoreCase(restaurantId)) {
                    preferencesManager.setBooleanValue("catering_add_more_clicked", false);
                    preferencesManager.setStringValue("catering_item_request", "");
                    Utils.saveMmCreateBasketResponse(this, new CreateBasket());
                    saveStoreID(restaurantId);
                    Utils.clearGetSubTotal();
                    preferencesManager.setStringValue("basketCost", "");
                    preferencesManager.setStringValue("BasketID", "");

                    if (Utils.getBasketProductListCount(getApplicationContext()) > 0) {
                        Utils.saveBasketProductListCount(getApplicationContext(), 0);
                    }
                }
                String orderServiceTypeJson = new Gson().toJson(selecedOrderTypeObj);
                saveOrderServiceTypeObject(orderServiceTypeJson);
                Intent intent = new Intent(StoreInfoActivity.this, CateringDetailsScreenActivity.class);

                intent.putExtra(STORE_ID, vendorId);
                intent.putExtra(STORE, selectedStore);
                startActivity(intent);
            }
        } else {
            // An empty restaurant id shows a toast and opens nothing.
            Utils.showToastMessage(this, "Store Id not found");
        }
    }

    /**
     * Asks the server to move the saved basket to restaurantId, with the body {"vendorid":
     * restaurantId}. BasketID is read at the moment of the call.
     */
    private void transferBasket(@NonNull String restaurantId) {
        JSONObject basketIdRequestObj = new JSONObject();
        try {
            basketIdRequestObj.put("vendorid", restaurantId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
        apiService.makeBasketTransferRequest(getBasketId(), basketIdRequestObj);
    }

    /**
     * Its only caller sets vendorId equal to restuarantId first, so the menu opens for the same
     * restaurant that a transfer would target.
     */
    public void showNextScreen(String restuarantId) {
        if (!isShowBasketScreen()) {
            openMenuScreen(vendorId);
        } else {
            transferBasket(restuarantId);
        }
    }

    /**
     * One configured action from the store_info_action resources. clickPosition selects the
     * behavior in the action-list click handler, and the URL is used by the link cases.
     */
    public class StoreInfoActionInfo {
        int clickPosition;
        String actionName;
        String iconName;
        String url;

        public StoreInfoActionInfo(int clickPosition, String actionName, String iconName, String url) {
            this.clickPosition = clickPosition;
            this.actionName = actionName;
            this.iconName = iconName;
            this.url = url;
        }

        public String getActionName() {
            return actionName;
        }

        public int getClickPosition() {
            return clickPosition;
        }

        public String getIconName() {
            return iconName;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Runs the check-in off the main thread. onPreExecute shows the spinner, or cancels the task
     * when offline. doInBackground returns either the reply or the thrown exception as a plain
     * object, and onPostExecute branches on that object's type.
     */
    @SuppressLint("StaticFieldLeak")
    private final class CheckInTask extends AsyncTask<Void, Void, Object> {
        /**
         * Text for the result dialog or for the ErrorMessage extra, built in onPostExecute.
         */
        String message;

        CheckInTask() {
            super();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            if (AppUtil.isConnected(StoreInfoActivity.this)) {
                displayProgressDialog();
            } else {

                if (isDrawerEnabled) {
                    AppUtil.notConnectedToast(StoreInfoActivity.this);
                }else {
                    AppUtil.showToast(StoreInfoActivity.this, getResources().getString(R.string.not_connected), false);
                }
                // After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so no
                // result handling or dialog follows the offline message, and the check-in guard is
                // released here.
                isClicked = false;
                cancel(true);
            }
        }

        @Override
        protected final Object doInBackground(Void... params) {
            return performCheckIn();
        }

        /**
         * Exceptions are returned rather than thrown, so onPostExecute can tell an
         * already-checked-in store apart from other failures.
         */
        private Object performCheckIn() {
            try {
                return AppUtil.sPxAPI.checkIn(StoreInfoActivity.this, selectedStore);
            } catch (PxAlreadyCheckedInException e) {
                return e;
            } catch (Exception e) {
                return e;
            }
        }

        /**
         * Keeps a single timer: starting a new one cancels the old one. Ticks do nothing. When the
         * timer finishes, the code container is hidden unless the API still has a short code for
         * this store.
         */
        public final void applyTimer(long duration) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(duration, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (AppUtil.sPxAPI == null) {
                        return;
                    }
                    try {
                        if (TextUtils.isEmpty(AppUtil.sPxAPI.getShortCardNumberForLocation(StoreInfoActivity.this, selectedStore.getCode()))) {
                            checkInCodeContainerLinearLayout.setVisibility(View.GONE);
                        }
                    } catch (IllegalArgumentException illegalArgumentException) {
                        illegalArgumentException.printStackTrace();
                    }

                }
            }.start();
        }

        /**
         * Turns the result into a message and a code. codeInHeader is true when the
         * shortcode_in_header string is anything other than "0", and in that case the code is left
         * out of the message text.
         */
        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            hideProgressDialog();
            CheckinReply checkinReply = null;
            PxAlreadyCheckedInException alreadyCheckedInException = null;
            Exception exception = null;
            boolean isException = false;
            boolean codeInHeader = !getString(R.string.shortcode_in_header).equalsIgnoreCase("0");

            if (result != null && result instanceof CheckinReply) {
                checkinReply = (CheckinReply) result;

                String expirationTime = " ";
                if (checkinReply != null && checkinReply.getShortCardNumber() != null && checkinReply.getShortCardNumber().length() > 0) {
                    if (checkinReply.getExpirationTime() != null && !checkinReply.getExpirationTime().equals("")) {
                        try {
                            // The expiration is parsed with a time zone first, then without one.
                            // The duration is in milliseconds from now and is shown as whole
                            // minutes: an expiry 30 minutes ahead gives 1,800,000 ms and "30". If
                            // neither format parses, the minutes text stays a single space.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                            Date date = simpleDateFormat.parse(checkinReply.getExpirationTime());
                            checkInDuration = date.getTime() - new Date().getTime();
                            expirationTime = checkInDuration / 1000 / 60 + "";
                            applyTimer(checkInDuration);
                            AppUtil.saveStringToPrefs(StoreInfoActivity.this, "autoInterval", String.valueOf(checkInDuration));
                        } catch (Exception ignored) {
                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date date = simpleDateFormat.parse(checkinReply.getExpirationTime());
                                checkInDuration = date.getTime() - new Date().getTime();
                                expirationTime = checkInDuration / 1000 / 60 + "";
                                applyTimer(checkInDuration);
                                AppUtil.saveStringToPrefs(StoreInfoActivity.this, "autoInterval", String.valueOf(checkInDuration));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Records which store was checked in, then shows the new code in the code
                // container.
                preferencesManager.setStringValue(CHECKED_STORE_CODE, selectedStore.getCode());
                checkInCode = checkinReply.getShortCardNumber();
                message = getString(R.string.dialog_checkin_short_text) + ((codeInHeader) ? "" : checkinReply.getShortCardNumber()) + ". " + getString(R.string.checkin_expires_prefix).trim() + " " +
                        expirationTime + getString(R.string.checkin_expires_suffix);

                if (checkinReply != null && checkinReply.getShortCardNumber() != null) {
                    checkInCodeContainerLinearLayout.setVisibility(View.VISIBLE);
                    checkInCodeTextView.setText(checkinReply.getShortCardNumber());
                }
                // When the saved store preference matches this store (after trimming), the code is
                // saved under the location keys and the general keys are cleared.
                if (AppUtil.getStringToPrefs(StoreInfoActivity.this, "store") != null && AppUtil.getStringToPrefs(StoreInfoActivity.this, "store").trim().equals(selectedStore.getCode().trim())) {
                    AppUtil.saveStringToPrefs(StoreInfoActivity.this, "short_card_number", null);
                    AppUtil.saveStringToPrefs(StoreInfoActivity.this, "loc_short_card_number", checkinReply.getShortCardNumber());
                    AppUtil.saveStringToPrefs(StoreInfoActivity.this, "printed_card_number", null);
                    AppUtil.saveStringToPrefs(StoreInfoActivity.this, "loc_printed_card_number", checkinReply.getPrintedCardNumber());
                }
            } else if (result != null && result instanceof PxAlreadyCheckedInException) {
                alreadyCheckedInException = (PxAlreadyCheckedInException) result;

                // An already-checked-in result with a code shows that code and the remaining
                // minutes. One without a code shows the max-limit message.
                if (alreadyCheckedInException.getShortCardNumber() != null && alreadyCheckedInException.getShortCardNumber().length() > 0) {

                    message = getString(R.string.already_checked_in_title_text);
                    // When the expiration is a Date, this text is replaced by the minutes
                    // remaining, and "autoInterval" and the QR screen's interval get the ms left.
                    String expirationTime = alreadyCheckedInException.getExpiration() != null ? alreadyCheckedInException.getExpiration().toString() : "";

                    checkInCodeContainerLinearLayout.setVisibility(View.VISIBLE);
                    checkInCodeTextView.setText(alreadyCheckedInException.getShortCardNumber());

                    if (alreadyCheckedInException.getExpiration() != null && alreadyCheckedInException.getExpiration() instanceof Date) {
                        Date dateResult = (Date) alreadyCheckedInException.getExpiration();
                        long remainingDuration = dateResult.getTime() - new Date().getTime();
                        checkInDuration = remainingDuration;
                        expirationTime = remainingDuration / 1000 / 60 + "";
                        AppUtil.saveStringToPrefs(StoreInfoActivity.this, "autoInterval", String.valueOf(remainingDuration));
                    }
                    checkInCode = alreadyCheckedInException.getShortCardNumber();
                    message = message + " " + getString(R.string.already_dialog_checkin_short_card_num_text) +
                            ((codeInHeader) ? "" : alreadyCheckedInException.getShortCardNumber()) +
                            ". " + getString(R.string.already_checkin_expires_prefix).trim() +
                            " " + expirationTime + getString(R.string.checkin_expires_suffix) + ".";

                    if (AppUtil.getStringToPrefs(StoreInfoActivity.this, "store") != null && AppUtil.getStringToPrefs(StoreInfoActivity.this, "store").trim().equals(selectedStore.getCode().trim())) {
                        AppUtil.saveStringToPrefs(StoreInfoActivity.this, "short_card_number", null);
                        AppUtil.saveStringToPrefs(StoreInfoActivity.this, "loc_short_card_number", alreadyCheckedInException.getShortCardNumber());
                        // The printed card number comes from the API's token info, not from the
                        // exception.
                        String card = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();
                        AppUtil.saveStringToPrefs(StoreInfoActivity.this, "loc_printed_card_number", card);
                    }
                } else {
                    message = getString(R.string.max_limit_exceed_title);
                }

                isException = true;
            } else if (result != null && result instanceof Exception) {
                exception = (Exception) result;
                // For other exceptions, a NullPointerException gets the already-checked-in title
                // and anything else gets the generic error title.
                message = (exception instanceof NullPointerException) ? getString(R.string.already_checked_in_title) : getString(R.string.error_dialog_title);
                isException = true;
            }


            // Only the qrcheckin and barcheckin features hand the result to QrCheckinDesign1.
            // Every other feature shows a dialog, and dismissing that dialog is the only place
            // this task resets isClicked once a check-in ran. That is why the action-list and
            // button check-ins leave isClicked false for these two features before they start the
            // task.
            if (homescreenButtonFeature.equalsIgnoreCase("qrcheckin") || homescreenButtonFeature.equalsIgnoreCase("barcheckin")) {
                // The QR screen receives the duration, the code, the store code, the error text
                // for failures and a flag marking the call as coming from this screen.
                Intent intent = new Intent(getApplicationContext(), QrCheckinDesign1.class);
                intent.putExtra("auto_interval", checkInDuration);
                intent.putExtra("checkincode", checkInCode);

                if (selectedStore != null) {
                    intent.putExtra("GroupCode", selectedStore.getCode());
                }


                if (isException) {
                    intent.putExtra("ErrorMessage", message);
                }
                intent.putExtra("IsStoreInfoCheckin", true);

                // Runs after the store-match block above, so for a successful reply with these
                // features the general card keys end up set and the loc_ keys cleared, whatever
                // that block wrote.
                if(result instanceof CheckinReply){
                    CheckinReply reply = (CheckinReply)result;
                    AppUtil.saveStringToPrefs(StoreInfoActivity.this, "loc_short_card_number", null);
                    AppUtil.saveStringToPrefs(StoreInfoActivity.this, "short_card_number", reply.getShortCardNumber());
                    AppUtil.saveStringToPrefs(StoreInfoActivity.this, "printed_card_number", reply.getPrintedCardNumber());
                    AppUtil.saveStringToPrefs(StoreInfoActivity.this, "loc_printed_card_number", null);
                    AppUtil.saveStringToPrefs(StoreInfoActivity.this, "corporate_checkin", "true");
                }

                startActivity(intent);
            } else {
                // If the background call returned null, no branch above ran and message is still
                // null.
                Utils.showAppDialog(StoreInfoActivity.this, null, message, getHeight(), getWidth(), false, new Utils.OnAppDialogClickListener() {
                    @Override
                    public void onDialogClick(View layout) {
                        isClicked = false;
                    }
                });
            }
        }
    }
}
