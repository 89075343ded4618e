package com.jalvivio.client.android.app.orderahead.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalvivio.client.android.api.Store;

/** The menu of a store's vendor; the app opens it with start, or by class with the "storeId" and "store" extras. */
public class MenuActivity extends Activity {

    /** Opens the menu of the vendor for the store; the id of the order or store and the store-info flag ride along. */
    public static void start(Context context, Store store, String vendorId, int orderOrStoreId, boolean isClickedStoreInfo) {
        Intent intent = new Intent(context, MenuActivity.class);
        intent.putExtra(StoreInfoActivity.STORE, store);
        intent.putExtra(StoreInfoActivity.STORE_ID, vendorId);
        intent.putExtra("order_or_store_id", orderOrStoreId);
        intent.putExtra("isClickedStoreInfo", isClickedStoreInfo);
        context.startActivity(intent);
    }
}
