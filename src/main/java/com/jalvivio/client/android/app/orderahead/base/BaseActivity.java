package com.jalvivio.client.android.app.orderahead.base;

import android.support.v4.app.FragmentActivity;
import android.util.Base64;

import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.orderahead.R;
import com.jalvivio.client.android.app.orderahead.api.model.Restaurant;
import com.jalvivio.client.android.app.orderahead.helper.PreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of the order-ahead screens: a support FragmentActivity (for map fragments) that keeps the chosen
 * store, restaurant and order service type in the preferences and gives the screen size and the feature flags.
 */
public class BaseActivity extends FragmentActivity {

    /** The same key HomeActivity reads the chosen store from. */
    static final String SELECTED_STORE_OBJECT = "SelectedStoreObject";

    /** The first restaurant of the last restaurant lookup kept, or null. */
    public Restaurant getRestaurantObject() {
        try {
            JSONArray restaurants = new JSONObject(new PreferencesManager(this).getStringValue("RestaurantObject")).optJSONArray("restaurants");
            JSONObject restaurant = restaurants == null ? null : restaurants.optJSONObject(0);
            return restaurant == null ? null : new Restaurant(restaurant.optString("id"), restaurant.optString("extref"));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Keeps a restaurant lookup: {"restaurants": [{"id", "extref"}...]}. */
    public void setRestaurantObject(JSONObject restaurantLookup) {
        new PreferencesManager(this).setStringValue("RestaurantObject", restaurantLookup.toString());
    }

    /** Keeps the store as a Base64 string of the Java-serialized Store. */
    public void saveStoreObject(Store store) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(store);
            out.close();
            new PreferencesManager(this).setStringValue(SELECTED_STORE_OBJECT, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Keeps the chosen order service type, as Gson JSON. */
    public void saveOrderServiceTypeObject(String orderServiceType) {
        new PreferencesManager(this).setStringValue("OrderServiceTypeObject", orderServiceType);
    }

    /** The screen height in pixels. */
    public int getHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /** The screen width in pixels. */
    public int getWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether the location screens reached from the side drawer may order from a store. */
    public boolean doesSideDrawerMenuLocationActionFeatureEnabled() {
        return getResources().getBoolean(R.bool.side_drawer_menu_location_action_feature_enabled);
    }
}
