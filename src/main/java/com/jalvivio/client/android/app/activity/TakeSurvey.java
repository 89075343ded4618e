package com.jalvivio.client.android.app.activity;

import android.app.Activity;

/** A screen that the app opens by class; nothing here asks it for more. */
public class TakeSurvey extends Activity {
}
