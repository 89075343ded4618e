/*
 * Robolectric tests for the store information screen, opened the way a store list opens it,
 * against StubServer's loyalty stores and the order-ahead restaurants it serves for some store
 * codes. signIn clears static state kept across tests (the click flag, the check-in timers, the
 * cached restaurant lookups), selects the order-ahead provider, signs a fresh account in and saves
 * the screen size the layout reads. store adds a loyalty store and reads it back through the API,
 * open starts the screen from a new-order screen, and tapAction sends real touch events to the
 * action row. started drains the started-intent queue, so each call consumes the intents it
 * passes.
 */
package com.jalvivio.client.android.app.orderahead.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.activity.QrCheckinDesign1;
import com.jalvivio.client.android.app.orderahead.R;
import com.jalvivio.client.android.app.orderahead.api.apiservice.ApiProvider;
import com.jalvivio.client.android.app.orderahead.api.apiservice.ApiService;
import com.jalvivio.client.android.app.orderahead.api.listeners.NetworkListener;
import com.jalvivio.client.android.app.orderahead.api.model.StoreResponseDatabase;
import com.jalvivio.client.android.app.orderahead.helper.PreferencesManager;
import com.jalvivio.client.android.app.orderahead.helper.Utils;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.stubserver.LoyaltyRoutes;
import com.jalvivio.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The store screen, signed in, for stores of the server stand-in: one test a job, then the hours and lookup rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class StoreInfoActivityTest {

    /**
     * Robolectric's application for the running test; preferences and started intents go through
     * it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance calls StubServer.start() and keeps its loyalty routes for adding accounts
     * and stores.
     */
    final LoyaltyRoutes server = StubServer.start().loyalty;
    LoyaltyRoutes.Account guest;

    @Before
    public void signIn() throws Exception {
        // Background tasks run inline, so requests have finished by the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These statics outlive a test; resetting them keeps one test's click flag, live timers or
        // cached lookups from changing the next.
        StoreInfoActivity.isClicked = false;
        server.refusalTellsExpiry = true;
        QrCheckinDesign1.timersByStoreCode.clear();
        NewOrderActivity.storeLocalResponseList.clear();
        // The provider is shared state; setting it here gives each test the same request path.
        ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
        guest = server.addAccount("store" + System.nanoTime() + "@test.local", "secret");
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        fields.setUsername(guest.username);
        fields.setPassword("secret");
        AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(app);
        AppUtil.sPxAPI.signIn(app, "1", fields);
        // the screen size that the home screen saves
        new PreferencesManager(app).setIntValue("ScreenWidth", app.getResources().getDisplayMetrics().widthPixels);
        new PreferencesManager(app).setIntValue("ScreenHeight", app.getResources().getDisplayMetrics().heightPixels);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The loyalty store of that code (the order-ahead stand-in has restaurants for 1001 to 1003), as the API lists it. */
    Store store(String code, double latitude, String hours) throws Exception {
        // Longitude is always 40.0; tests give each store its own latitude and expect the store
        // just added to be the first one the API lists there.
        LoyaltyRoutes.Store store = server.addStore(code, "Store " + code, latitude, 40.0, 0);
        // The external number "MM" plus the code is what restaurant lookups match against, as the
        // catering test's cached "MM1003" entry shows.
        store.externalStoreNumber = "MM" + code;
        // With null the server's own hours stay, shown in the first test as 08:00 am to 10:00 pm
        // on Monday.
        if (hours != null) {
            store.hoursOfOperation = hours;
        }
        return AppUtil.sPxAPI.nearbyLocations(app, latitude, 40.0, 10, null, null).get(0);
    }

    StoreInfoActivity open(Store store, boolean isClickedStoreInfo) {
        // "101" is the order-ahead store id the order test expects to find saved.
        return open(store, isClickedStoreInfo, "101");
    }

    StoreInfoActivity open(Store store, boolean isClickedStoreInfo, String storeId) {
        // as a store list of the app opens it
        StoreInfoActivity.start(Robolectric.buildActivity(NewOrderActivity.class).setup().get(), store, storeId, storeId, false, true);
        // The intent is taken from the started queue and rebuilt as an activity, since Robolectric
        // does not launch it.
        Intent intent = started(StoreInfoActivity.class).putExtra("isClickedStoreInfo", isClickedStoreInfo);
        StoreInfoActivity activity = Robolectric.buildActivity(StoreInfoActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** A tap on the action row's cell. */
    void tapAction(StoreInfoActivity activity, int position) {
        RecyclerView row = (RecyclerView) activity.findViewById(R.id.actionsControlRecyclerView);
        View cell = row.getLayoutManager().findViewByPosition(position);
        // getLeft and getTop are relative to the row, which is the frame its dispatchTouchEvent
        // expects; the centre of the cell avoids its edges.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        // A down at 0 ms and an up at 50 ms make a short tap, so the row's touch handling sees a
        // click rather than a long press.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The first screen of that class started since the last call, or null; the others started are passed over. */
    Intent started(Class<?> screen) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    String text(StoreInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Object field(Object object, String name) throws Exception {
        // Looks only at fields declared by the object's own class, not its superclasses;
        // setAccessible opens private fields.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The order-ahead account of the guest, as the home screen gets it. */
    void oloSignIn() throws Exception {
        // A one-element array lets the anonymous listener pass the reply back, since it cannot
        // assign a local variable.
        String[] reply = new String[1];
        new ApiService(app, new NetworkListener() {
            @Override
            public <T> void onResponse(T obj, String class_tag) {
                reply[0] = obj.toString();
            }

            @Override
            public void onError(Object errorMessage, String class_tag) {
            }
        }, "test").makeGetOrCreateTokenRequest(new JSONObject().put("provider", "jalvivio").put("providertoken", guest.cardNumber));
        // The reply is delivered once the main looper is idled.
        idle();
        // The saved token is what the favourites calls use; the heart test signs in this way
        // first.
        Utils.saveAuthToken(app, new JSONObject(reply[0]).getString("authtoken"));
    }

    @Test
    public void showsTheStoreWithItsHoursCodeAndMapWhoseTapOpensTheLocation() throws Exception {
        Store store = store("1001", 30.0, null);
        // Checking in beforehand gives the screen a live code to show in its code box.
        String code = AppUtil.sPxAPI.checkIn(app, store).getShortCardNumber();
        StoreInfoActivity activity = open(store, false);
        assertEquals("Store 1001", text(activity, R.id.storeNameTextView));
        assertEquals("1001 Main Street, ", text(activity, R.id.cityTextView));
        assertEquals("Store 1001, US- 02101", text(activity, R.id.countryTextView));
        assertEquals("08:00 am", text(activity, R.id.mondayStartTimeTextView));
        assertEquals("10:00 pm", text(activity, R.id.mondayEndTimeTextView));
        assertEquals("09:00 pm", text(activity, R.id.sundayEndTimeTextView));
        assertEquals(code, text(activity, R.id.checkInCodeTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checkInCodeContainerLinearLayout).getVisibility());

        // The map object's private fields are read by reflection: one marker at the store's
        // latitude with an icon, the camera on the store's longitude at zoom 15.
        List<?> markers = (List<?>) field(activity.googleMap, "markers");
        assertEquals(1, markers.size());
        assertEquals(30.0, ((com.google.android.gms.maps.model.LatLng) field(markers.get(0), "position")).latitude, 1e-9);
        assertTrue(field(markers.get(0), "icon") != null);
        assertEquals(40.0, ((com.google.android.gms.maps.model.LatLng) field(activity.googleMap, "cameraTarget")).longitude, 1e-9);
        assertEquals(15f, (float) field(activity.googleMap, "cameraZoom"), 0);

        // Tapping the map opens the location screen for the same store.
        activity.findViewById(R.id.mapLayout).performClick();
        Intent location = started(LocationInfoActivity.class);
        assertEquals("1001", ((Store) location.getSerializableExtra(StoreInfoActivity.STORE)).getCode());
    }

    @Test
    public void actionsCallGuideOpenTheLinkAndCheckInToTheCodeScreen() throws Exception {
        Store store = store("1002", 30.1, null);
        StoreInfoActivity activity = open(store, false);
        // Action positions: 0 calls, 1 orders, 2 gives directions, 3 checks in and 4 opens the
        // link.
        tapAction(activity, 0);
        assertEquals("tel:555-01002", shadowOf(app).getNextStartedActivity().getDataString());
        AppUtil.updateMyLocation(app, 30.11, 40.0);
        // Directions go from the saved location (30.11, 40.0) to the store (30.1, 40.0).
        tapAction(activity, 2);
        assertEquals("http://maps.google.com/maps?saddr=30.11,40.0&daddr=30.1,40.0", shadowOf(app).getNextStartedActivity().getDataString());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Uri menu = Uri.parse("https://www.jalvivio.example/menu");
        // Registers a browsable activity for the menu address so the link's view intent resolves
        // in the shadow package manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, menu).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        tapAction(activity, 4);
        assertEquals(menu, shadowOf(app).getNextStartedActivity().getData());

        tapAction(activity, 3);
        Intent codeScreen = started(QrCheckinDesign1.class);
        // The code the API now holds for store 1002 must match the intent, the group code and the
        // code box on the screen.
        String code = AppUtil.sPxAPI.getShortCardNumberForLocation(app, "1002");
        assertEquals(code, codeScreen.getStringExtra("checkincode"));
        assertEquals("1002", codeScreen.getStringExtra("GroupCode"));
        // A new 15-minute code gives an interval above 840000 ms.
        assertTrue(codeScreen.getLongExtra("auto_interval", 0) > 14 * 60_000);
        assertEquals(code, text(activity, R.id.checkInCodeTextView));

        // while the code screen counts down, check-in reopens it with the live code
        Robolectric.buildActivity(QrCheckinDesign1.class, codeScreen).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tapAction(activity, 3);
        Intent again = started(QrCheckinDesign1.class);
        assertEquals(code, again.getStringExtra("checkincode"));
        assertTrue(again.getLongExtra("auto_interval", 0) > 14 * 60_000);
    }

    @Test
    public void theCheckInButtonTakesEachTapAndAnAlreadyLiveCodeKeepsItsTimeLeft() throws Exception {
        Store store = store("1003", 30.2, null);
        String code = AppUtil.sPxAPI.checkIn(app, store).getShortCardNumber();
        StoreInfoActivity activity = open(store, false);
        // Two taps in a row each open the code screen with the already-checked-in message, showing
        // the button takes every tap.
        for (int tap = 0; tap < 2; tap++) {
            activity.findViewById(R.id.checkInImageView).performClick();
            idle();
            Intent codeScreen = started(QrCheckinDesign1.class);
            assertEquals(code, codeScreen.getStringExtra("checkincode"));
            // The code made before opening keeps nearly all of its 15 minutes, not a restarted
            // interval.
            assertTrue(codeScreen.getLongExtra("auto_interval", 0) > 14 * 60_000);
            assertTrue(codeScreen.getStringExtra("ErrorMessage").startsWith("You are already checked in. Your code is " + code));
        }
    }

    @Test
    public void aLiveCodeWhoseExpiryTheServerLeavesOutStillOpensTheCodeScreen() throws Exception {
        // A latitude of its own so the API lists this store first.
        Store store = store("1003", 30.25, null);
        String code = AppUtil.sPxAPI.checkIn(app, store).getShortCardNumber();
        // From here the server's refusal for the live code leaves out its expiry.
        server.refusalTellsExpiry = false;
        StoreInfoActivity activity = open(store, false);
        activity.findViewById(R.id.checkInImageView).performClick();
        idle();
        assertEquals(code, started(QrCheckinDesign1.class).getStringExtra("checkincode"));
        // The code box still shows the live code.
        assertEquals(code, text(activity, R.id.checkInCodeTextView));
    }

    @Test
    public void theHeartAddsAndRemovesTheStoreFromTheFavourites() throws Exception {
        // Without the order-ahead token the favourite calls have no account to act on.
        oloSignIn();
        Store store = store("1001", 30.3, null);
        StoreInfoActivity activity = open(store, false);
        View heart = activity.findViewById(R.id.favoriteImageView);
        assertEquals(View.VISIBLE, heart.getVisibility());
        assertFalse(heart.isActivated());
        heart.performClick();
        idle();
        assertTrue(heart.isActivated());
        // A freshly opened screen reads the favourite back from the server, so the mark is stored,
        // not only drawn.
        assertTrue(open(store, false).findViewById(R.id.favoriteImageView).isActivated());

        // The second tap acts on the first screen's heart and removes the favourite.
        heart.performClick();
        idle();
        assertFalse(heart.isActivated());
        assertFalse(open(store, false).findViewById(R.id.favoriteImageView).isActivated());
    }

    @Test
    public void orderCreatesABasketAtTheVendorOrLooksTheRestaurantUpAndOpensTheMenu() throws Exception {
        Store store = store("1001", 30.4, null);
        // Opened as if from store info, which sets the flag the double-tap guard reads.
        StoreInfoActivity activity = open(store, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // past the double-tap guard
        tapAction(activity, 1);
        PreferencesManager preferences = new PreferencesManager(app);
        // Ordering saves the store id "101", creates a basket whose id is saved, and opens the
        // menu with that store id.
        assertEquals("101", preferences.getStringValue("StoreId"));
        assertFalse(preferences.getStringValue("BasketID").isEmpty());
        assertEquals("101", started(MenuActivity.class).getStringExtra(StoreInfoActivity.STORE_ID));

        // The restaurant lookup for store 1001 is called directly; its result opens the menu with
        // the store itself.
        activity.fetchRestaurantStoreNumber(store);
        idle();
        Intent menu = started(MenuActivity.class);
        assertEquals("1001", ((Store) menu.getSerializableExtra(StoreInfoActivity.STORE)).getCode());
        // The lookup is cached as the first entry: store 1001, no catering, restaurant 101 in the
        // first reply element and 5101 in the second.
        StoreResponseDatabase lookup = NewOrderActivity.storeLocalResponseList.get(0);
        assertEquals("1001", lookup.getStoreId());
        assertFalse(lookup.isCateringEnabled());
        assertEquals("101", lookup.getStoreResponse().getJSONObject(0).getJSONArray("restaurants").getJSONObject(0).getString("id"));
        assertEquals("5101", lookup.getStoreResponse().getJSONObject(1).getJSONArray("restaurants").getJSONObject(0).getString("id"));
        // The lowercase "storeId" key holds the loyalty code, separate from the "StoreId" key
        // above.
        assertEquals("1001", preferences.getStringValue("storeId"));
    }

    @Test
    public void orderWithNoVendorToAskForLeavesNoLoadingDialogOpen() throws Exception {
        // An empty store id leaves the order with no order-ahead store to ask for.
        StoreInfoActivity activity = open(store("1001", 30.45, null), true, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // past the double-tap guard
        tapAction(activity, 1);
        assertNull(started(MenuActivity.class));
        // The loading dialog must be closed again when nothing was requested.
        assertFalse(activity.validSelectionDialog.isShowing());
    }

    @Test
    public void hoursShowEachDayOrClosedAndMissingDaysAreClosed() throws Exception {
        // Friday's entry has no end time
        Store store = store("1004", 30.5, "9.00am-5.00pm,Closed,10.00am-10.00am,11.30am-2.00pm,9.00am");
        StoreInfoActivity activity = open(store, false);
        // "9.00am" is shown as "09:00 am" with a two-digit hour.
        assertEquals("09:00 am", text(activity, R.id.mondayStartTimeTextView));
        assertEquals("05:00 pm", text(activity, R.id.mondayEndTimeTextView));
        assertEquals(View.GONE, activity.findViewById(R.id.mondayClosedTextView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tuesdayClosedTextView).getVisibility());
        // A closed day hides its time row and shows its closed label.
        assertEquals(View.GONE, activity.findViewById(R.id.tuesdayTimeLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wednesdayClosedTextView).getVisibility());
        assertEquals("11:30 am", text(activity, R.id.thursdayStartTimeTextView));
        assertEquals("02:00 pm", text(activity, R.id.thursdayEndTimeTextView));
        for (int closed : new int[] {R.id.fridayClosedTextView, R.id.saturdayClosedTextView, R.id.sundayClosedTextView}) {
            assertEquals(View.VISIBLE, activity.findViewById(closed).getVisibility());
        }
    }

    @Test
    public void restaurantLookupsAreCachedCateringComesFirstAndAStoreWithoutOneIsTold() throws Exception {
        Store store = store("1002", 30.6, null);
        StoreInfoActivity activity = open(store, false);
        // The first lookup goes to the server and needs an idle before the menu opens.
        activity.fetchRestaurantStoreNumber(store);
        idle();
        assertTrue(started(MenuActivity.class) != null);
        // The second needs no idle, and the cache still has one entry for the store.
        activity.fetchRestaurantStoreNumber(store); // from the cache: at once
        assertTrue(started(MenuActivity.class) != null);
        assertEquals(1, NewOrderActivity.storeLocalResponseList.size());

        // a cached MonkeyMedia-only store: catering details first, the menu the next time
        Store catering = store("1003", 30.7, null);
        // A cached entry with catering on, a null first element and one restaurant in the second.
        JSONObject mm = new JSONObject("{\"restaurants\":[{\"id\":\"5103\",\"extref\":\"MM1003\"}],\"apiProviderType\":\"MM\"}");
        NewOrderActivity.storeLocalResponseList.add(new StoreResponseDatabase("1003", true, new JSONArray().put(JSONObject.NULL).put(mm)));
        // The first lookup of this entry opens the catering details; the next opens the menu.
        activity.fetchRestaurantStoreNumber(catering);
        assertTrue(started(CateringDetailsScreenActivity.class) != null);
        activity.fetchRestaurantStoreNumber(catering);
        assertTrue(started(MenuActivity.class) != null);

        // Store 1009 has no matching restaurant, so no menu opens and a toast with the not-found
        // text is shown.
        Store none = store("1009", 30.8, null);
        activity.fetchRestaurantStoreNumber(none);
        idle();
        assertNull(started(MenuActivity.class));
        assertEquals(app.getString(R.string.external_store_number_not_found_text), ShadowToast.getTextOfLatestToast());
    }
}
