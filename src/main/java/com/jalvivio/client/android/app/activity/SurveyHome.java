/*
 * Shows one survey's title and scrollable description from the launching intent, with buttons to
 * take it or skip it. When opened with fromAccount set, it first asks once about notification
 * alerts, stores the answer in preferences, and may then open a rating dialog. The star choice in
 * that dialog leads to a feedback dialog or a store rating dialog. Back, take survey and not now
 * each store the survey message's code under surveyMessageCode.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.SurveyDetails;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.CustomDialogModal;
import com.jalvivio.client.android.app.util.DialogClickListner;

public class SurveyHome extends Activity {
	Button takeSurveyButton;
	private TextView titleView;
	private TextView descriptionView;
	private SurveyDetails surveyDetails;
	private Message surveyMessage;
	int count = 0;
	/**
	 * Read from the showRateDialog extra when fromAccount is true. Together with the
	 * is_default_rate_app_enabled resource, it decides whether the rating dialog opens.
	 * showRatingDialog sets it to true.
	 */
	boolean showRateDialog=false;
	Button notNowButton;
	
	
	/** 
	 * Shows the AlertDialog for app rating. 
	 */  
	final void showRatingDialog() 
	{  
		LayoutInflater factory = LayoutInflater.from(this);        
		View alertDialogView = factory.inflate(R.layout.rate,null); 
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(SurveyHome.this,android.R.style.Theme_DeviceDefault)); 
		dialogBuilder.setView(alertDialogView);

		final AlertDialog dialog = dialogBuilder.create();

		// The dialog is shown before its controls are wired. It is then made non-cancelable, so
		// back presses and outside taps do not close it; the cancel button or a star rating closes
		// it.
		dialog.show();

		/*
		 * This is for the App Rating Alert Popup
		 */
		dialog.setCancelable(false);
		showRateDialog=true;

		/** 
		 * The cancel button turns the rating alert off and closes the dialog.
		 */  

		Button cancelButton = alertDialogView.findViewById(R.id.btnCancel);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View view) 
			{  				
				// Stores shouldShowAlert as the string "false", then closes without recording a
				// rating.
				AppUtil.saveStringToPrefs(getApplicationContext(), "shouldShowAlert", "false");
				dialog.cancel();
			}  
		});  

		RatingBar ratingBar = alertDialogView.findViewById(R.id.ratingBar5);
		// A RatingBar progress drawable is a layer list whose layer 0 is the empty-star background
		// and layer 2 the filled progress. Each is tinted with a color parsed from a string
		// resource, so those resources must hold a value Color.parseColor accepts, or it throws.
		LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
		stars.getDrawable(2).setColorFilter(Color.parseColor(getResources().getString(R.color.appreview_filled_star)), PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(0).setColorFilter(Color.parseColor(getResources().getString(R.color.appreview_empty_star)), PorterDuff.Mode.SRC_ATOP); 
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {  

			/** 
			 * A rating of 3 or less opens the feedback dialog,
			 *  a higher rating opens the store rating dialog. 
			 */  
			@Override  
			public void onRatingChanged(RatingBar ratingBar,  
					float rating, boolean fromUser)  {
				// Rounding picks the branch: 3.4 rounds to 3 and opens the feedback dialog, while
				// 3.5 rounds to 4 and opens the store rating dialog. The rating dialog is
				// dismissed in both cases, so only the first change acts.
				if(Math.round(rating)<=3) {
					AppUtil.rateAlertDialog(SurveyHome.this);
				} else{
					AppRater.showRateDialog(SurveyHome.this);
				}
				dialog.dismiss(); 

			}  
		});  
	} 

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The superclass handles back first, which finishes the activity. The same survey code as
		// the two buttons is then saved.
		AppUtil.saveStringToPrefs(getApplicationContext(),"surveyMessageCode", String.valueOf(surveyMessage.getCode()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after content is
		// added throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_surveyhome);
		
		/*	For GCM Alert Message Dialog, if user click...(yes,is_default_rate_app_enabled)
		 * 		if user click...yes- shared pref value will be true 
		 * 		otherwise false
		 */
		
		Boolean fromAccount = (Boolean) getIntent().getExtras().get("fromAccount");
		// Boolean.TRUE.equals treats a missing fromAccount extra as false, which skips every
		// dialog.
		if(Boolean.TRUE.equals(fromAccount)){
			// dialog_Shown in the PREFERENCE file limits the notification prompt to one
			// appearance. Either answer, in either dialog variant, sets it true, and after that
			// only the rating dialog check runs.
			boolean dialog_Shown = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
					.getBoolean("dialog_Shown", false);
			showRateDialog=(boolean)getIntent().getExtras().get("showRateDialog");
			if (!dialog_Shown) {
				// The is_Signin_refresh_enabled resource chooses between the custom modal and a
				// plain non-cancelable AlertDialog. Both store the same preferences and may go on
				// to the rating dialog.
				if(getResources().getBoolean(R.bool.is_Signin_refresh_enabled)) {
					CustomDialogModal.newInstance(this, getResources().getString(R.string.gcm_dialog_title), getResources().getString(R.string.gcm_dialog_label),
							"YES", "NO", CustomDialogModal.DialogType.ALERTCONFIRMATION, 
							new DialogClickListner() {
								public void onClick(final int id, final Dialog dialog,String text)
								{
									// YES stores gcm_checkbox_mode as "true" and NO as "false".
									// Any other id only dismisses the modal without marking it
									// shown.
									if(id==R.id.confirm_yes_btn){ 
										SurveyHome.this.getSharedPreferences("PREFERENCE", MODE_PRIVATE)
										.edit()
										.putBoolean("dialog_Shown", true)
										.apply();
										AppUtil.saveStringToPrefs(SurveyHome.this, "gcm_checkbox_mode", "true");
										if (getResources().getBoolean(R.bool.is_default_rate_app_enabled) && showRateDialog ) {
											showRatingDialog();
										} 
									} else if(id==R.id.confirm_no_btn){
										SurveyHome.this.getSharedPreferences("PREFERENCE", MODE_PRIVATE)
										.edit()
										.putBoolean("dialog_Shown", true)
										.apply();
										AppUtil.saveStringToPrefs(SurveyHome.this, "gcm_checkbox_mode", "false");
										if (getResources().getBoolean(R.bool.is_default_rate_app_enabled) && showRateDialog ) {
											showRatingDialog();
										} 
									}
									dialog.dismiss();
								}
							});

				}else {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(getResources().getString(R.string.gcm_dialog_title));
					alert.setMessage(getResources().getString(R.string.gcm_dialog_label));
					alert.setCancelable(false);	
					alert.setPositiveButton("YES",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							SurveyHome.this.getSharedPreferences("PREFERENCE", MODE_PRIVATE)
							.edit()
							.putBoolean("dialog_Shown", true)
							.apply();
							AppUtil.saveStringToPrefs(SurveyHome.this, "gcm_checkbox_mode", "true");
							if (getResources().getBoolean(R.bool.is_default_rate_app_enabled) && showRateDialog) {
								showRatingDialog();
							}
						}
					});
					alert.setNegativeButton("NO",new DialogInterface.OnClickListener() {
						@SuppressLint("NewApi")
						public void onClick(DialogInterface dialog,int whichButton) {

							SurveyHome.this.getSharedPreferences("PREFERENCE", MODE_PRIVATE)
							.edit()
							.putBoolean("dialog_Shown", true)
							.apply();
							AppUtil.saveStringToPrefs(SurveyHome.this, "gcm_checkbox_mode", "false");
							if (getResources().getBoolean(R.bool.is_default_rate_app_enabled) && showRateDialog) {
								showRatingDialog();
							}
						}
					});
					alert.show();	
				}
			
			}
			else{
				// The prompt was answered earlier, so the code goes straight to the rating dialog
				// when both conditions hold.
				if (getResources().getBoolean(R.bool.is_default_rate_app_enabled) && showRateDialog ) {
					showRatingDialog();
				} 
			}
		}
		
		
		surveyDetails = new SurveyDetails();
		surveyMessage = new Message();
		takeSurveyButton = findViewById(R.id.btnTakesurvey);
		titleView = findViewById(R.id.txtSurveyTitle);
		descriptionView = findViewById(R.id.txtSurveydes);
		notNowButton = findViewById(R.id.btnNotNow);

		// Both extras must be present. surveyDetails supplies the title and description, and
		// surveyMessage supplies the code saved on exit.
		surveyDetails = (SurveyDetails) getIntent().getExtras().get("surveyDetails");
		surveyMessage = (Message) getIntent().getExtras().get("surveyMessage");

		titleView.setText(surveyDetails.getTitle());
		descriptionView.setText(surveyDetails.getDescription());
		// Lets a long description scroll inside its TextView.
		descriptionView.setMovementMethod(new ScrollingMovementMethod());

		takeSurveyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtil.saveStringToPrefs(getApplicationContext(), "surveyMessageCode", String.valueOf(surveyMessage.getCode()));
				// Disabling the button makes later taps do nothing, so TakeSurvey starts once. The
				// survey objects are forwarded under the same extra keys, and finish keeps this
				// screen off the back stack.
				takeSurveyButton.setEnabled(false);
				takeSurveyButton.setTextColor(getResources().getColor(R.color.titlebar_background_color1));
				takeSurveyButton.setBackgroundResource(R.drawable.button_bg_selected);
				Intent takeSurveyIntent = new Intent(SurveyHome.this, TakeSurvey.class);
				takeSurveyIntent.putExtra("surveyDetails", surveyDetails);
				takeSurveyIntent.putExtra("surveyMessage", surveyMessage);
				startActivity(takeSurveyIntent);
				finish();
			}
		});
		
		notNowButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Skipping saves the same code as taking the survey, then closes the screen
				// without opening another.
				notNowButton.setTextColor(getResources().getColor(R.color.titlebar_background_color1));
				notNowButton.setBackgroundResource(R.drawable.button_bg_selected);
				AppUtil.saveStringToPrefs(getApplicationContext(), "surveyMessageCode", String.valueOf(surveyMessage.getCode()));
				finish();
			}
		});
	}
}
