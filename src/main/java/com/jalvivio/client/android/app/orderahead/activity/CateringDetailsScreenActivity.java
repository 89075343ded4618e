package com.jalvivio.client.android.app.orderahead.activity;

import android.app.Activity;

/** A screen that the app opens by class; nothing here asks it for more. */
public class CateringDetailsScreenActivity extends Activity {
}
