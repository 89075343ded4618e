/*
 * Shows a translucent confirmation screen after a recharge or survey, with its texts chosen by the
 * "screen" extra, and leaves after three seconds or on a tap. onCreate reads the display size,
 * asks for portrait below API 26, applies an optional asset font, and sizes the check image from
 * the passed "screenwidth" and "topbottomspace" extras. One Handler serves both the delayed exit
 * and the tap listener, which clears the handler's queue so only one of the two paths navigates
 * and finishes.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

import java.io.IOException;
import java.io.InputStream;

public class ReferFriendSuccessScreen extends Activity {

    TextView successText, thanksText;
    public String fromScreen;
    LinearLayout mainLayout;
    Typeface primaryTypeface;
    InputStream fontStream;
    /**
     * Pixel size of the default display, read once in onCreate.
     */
    int screenWidth, screenHeight;
    /**
     * Kept as a field so the tap listener can cancel the runnable posted in onCreate.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_referfriend_success_screen);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        assert windowManager != null;
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // Fixed portrait is requested only on API levels below 26.
        if (Build.VERSION.SDK_INT < 26){
            //noinspection AndroidLintSourceLockedOrientationActivity
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mainLayout = findViewById(R.id.llmainlayout);

        successText = findViewById(R.id.tvsuccess);

        thanksText = findViewById(R.id.tvthanks);

        ImageView imgThanks = findViewById(R.id.imgcorrect);

        // Alpha 180 of 255 leaves the layout background about 70% opaque.
        mainLayout.getBackground().setAlpha(180);

        Intent launchIntent = getIntent();
        fromScreen = launchIntent.getStringExtra("screen");
        // Missing extras default to 0, which gives a zero-size check image and zero margins.
        int passedWidth = launchIntent.getIntExtra("screenwidth", 0);
        int topBottomSpace = launchIntent.getIntExtra("topbottomspace", 0);

        // The side is 15.5% of the passed width, not the measured one; a passed 1080 gives (int)
        // 167.4 = 167 px.
        int checkImageSize = (int) (passedWidth * .155);

        final String primaryFont = getResources().getString(R.string.primary_font);
        final AssetManager assets = getResources().getAssets();

        // An empty font name skips this block and keeps the layout's default fonts.
        if (!TextUtils.isEmpty(primaryFont)) {
            try {
                // Any failure while opening or creating the font is printed and ignored, and the
                // finally block closes the stream whether or not loading succeeded.
                fontStream = assets.open(primaryFont);
                primaryTypeface = Typeface.createFromAsset(getAssets(), primaryFont);
                thanksText.setTypeface(primaryTypeface);
                successText.setTypeface(primaryTypeface);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fontStream != null) {
                        fontStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only "recharge", "survey" and "surveyDashboard" replace the texts; any other value keeps
        // the layout's own texts.
        if (fromScreen.equals("recharge")) {
            successText.setText(getResources().getString(R.string.recharge_success));
            thanksText.setText(getResources().getString(R.string.recharged_text));
        } else if (fromScreen.equals("survey") || fromScreen.equals("surveyDashboard")) {
            successText.setText(getResources().getString(R.string.survey_page_title_design1));
            thanksText.setText(getResources().getString(R.string.successfully_completed));
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgThanks.getLayoutParams();
        params.width = checkImageSize;
        params.height = checkImageSize;
        // The bottom margin is twice the passed spacing, so 20 gives 40 px below the image.
        params.setMargins(0, 0, 0, topBottomSpace * 2);
        imgThanks.setLayoutParams(params);

        LinearLayout.LayoutParams successTextParams = (LinearLayout.LayoutParams) successText.getLayoutParams();
        successTextParams.setMargins(0, 0, 0, topBottomSpace * 2);
        successText.setLayoutParams(successTextParams);

        // A tap follows the same routes as the timer, which it cancels. For "recharge" or any other
        // value, it only finishes this screen.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null removes every pending callback on this handler, so the delayed
                // runnable cannot run again after a tap.
                handler.removeCallbacksAndMessages(null);
                if (fromScreen.equals("survey")) {
                    Intent intent = new Intent(ReferFriendSuccessScreen.this, MyMessageActivityDesign1.class);
                    // CLEAR_TOP brings an existing instance of the target forward in the task and
                    // drops the activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (fromScreen.equals("surveyDashboard")) {
                    // The target is found by action name, the package name plus ".HomeActivity",
                    // so it resolves only if an activity declares that action.
                    Intent intent = new Intent(getPackageName()+".HomeActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                ReferFriendSuccessScreen.this.finish();
            }
        });

        // After 3000 ms this follows the same routes as a tap and then finishes the screen.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (fromScreen.equals("survey")) {
                    Intent intent = new Intent(ReferFriendSuccessScreen.this, MyMessageActivityDesign1.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (fromScreen.equals("surveyDashboard")) {
                    Intent intent = new Intent(getPackageName()+".HomeActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                ReferFriendSuccessScreen.this.finish();
            }
        }, 3000);
    }
}
