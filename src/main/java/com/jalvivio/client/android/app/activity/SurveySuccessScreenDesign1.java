/*
 * Activity whose onCreate only calls the superclass; it sets no layout or state of its own.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class SurveySuccessScreenDesign1 extends Activity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


}
