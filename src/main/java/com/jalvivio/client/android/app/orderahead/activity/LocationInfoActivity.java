package com.jalvivio.client.android.app.orderahead.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalvivio.client.android.api.Store;

/** The full location screen of a store. */
public class LocationInfoActivity extends Activity {

    /** Opens the location screen of the store, saying whether it comes from the store screen and the side drawer. */
    public static void start(Context context, Store store, boolean isFromStoreInfo, boolean isSideDrawerLocationEnable) {
        Intent intent = new Intent(context, LocationInfoActivity.class);
        intent.putExtra(StoreInfoActivity.STORE, store);
        intent.putExtra("isFromStoreInfo", isFromStoreInfo);
        intent.putExtra(StoreInfoActivity.IS_SIDE_DRAWER_LOACTION_ENABLE, isSideDrawerLocationEnable);
        context.startActivity(intent);
    }
}
