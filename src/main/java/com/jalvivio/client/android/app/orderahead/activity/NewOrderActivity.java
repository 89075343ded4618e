package com.jalvivio.client.android.app.orderahead.activity;

import android.app.Activity;

import com.jalvivio.client.android.app.orderahead.api.model.StoreResponseDatabase;

import java.util.ArrayList;
import java.util.List;

/** The new-order screen; it holds, for the process, the restaurant lookups made so far, one entry a store code. */
public class NewOrderActivity extends Activity {

    public static List<StoreResponseDatabase> storeLocalResponseList = new ArrayList<>();
    /** The lookup added last. */
    public static StoreResponseDatabase storeLocalResponse;
}
