/* Stand-in for Popdeem's home-flow screen (the Popdeem SDK is not served): named as the social multi-login screen. */
package com.popdeem.sdk.uikit.activity;

import android.app.Activity;

public class PDUIHomeFlowActivity extends Activity {
}
