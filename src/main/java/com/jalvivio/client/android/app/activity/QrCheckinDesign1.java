package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The check-in code screen: the code ("checkincode"), its countdown ("auto_interval", milliseconds left) and the
 * message of a failed check-in ("errorhome" or "ErrorMessage"). Each live countdown is kept by its group (store)
 * code, so a screen that asks again for that store can reopen it with the code and the time left.
 */
public class QrCheckinDesign1 extends Activity {

    /** The live check-in countdowns by group (store) code. */
    public static HashMap<String, TimerUIInfo> timersByStoreCode = new HashMap<>();

    long autoInterval;
    String checkincode;
    TextView codeTextView;
    TextView validityTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_checkin_design1);
        codeTextView = findViewById(R.id.qrCheckinCodeTextView);
        validityTextView = findViewById(R.id.qrCheckinValidityTextView);
        autoInterval = getIntent().getLongExtra("auto_interval", 0);
        checkincode = getIntent().getStringExtra("checkincode");
        String error = getIntent().getStringExtra("errorhome");
        ((TextView) findViewById(R.id.qrCheckinErrorTextView)).setText(error != null ? error : getIntent().getStringExtra("ErrorMessage"));
        codeTextView.setText(checkincode);
        if (!TextUtils.isEmpty(checkincode) && autoInterval > 0) {
            String groupCode = getIntent().getStringExtra("GroupCode");
            TimerUIInfo running = timersByStoreCode.get(groupCode);
            if (running != null) {
                running.getCountDownTimer().cancel();
            }
            CheckInCountDownTimer countDownTimer = new CheckInCountDownTimer(groupCode, autoInterval);
            timersByStoreCode.put(groupCode, new TimerUIInfo(this, countDownTimer));
            countDownTimer.start();
        }
    }

    /** The time left of the code, in milliseconds. */
    public long getAutoInterval() {
        return autoInterval;
    }

    public String getCheckincode() {
        return checkincode;
    }

    /** Counts the code's time down on the screen; at the end the code is gone. */
    public class CheckInCountDownTimer extends CountDownTimer {

        final String groupCode;
        /** From the start until the code runs out. */
        boolean checkInRunning = true;

        CheckInCountDownTimer(String groupCode, long millisInFuture) {
            super(millisInFuture, 1000);
            this.groupCode = groupCode;
        }

        public boolean isCheckInRunning() {
            return checkInRunning;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            autoInterval = millisUntilFinished;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
            validityTextView.setText(getString(R.string.home_code_valid) + (minutes >= 1 ? minutes + getString(R.string.home_code_minutes)
                    : TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + getString(R.string.home_code_seconds)));
        }

        @Override
        public void onFinish() {
            checkInRunning = false;
            autoInterval = 0;
            checkincode = "";
            codeTextView.setText("");
            validityTextView.setText("");
            if (timersByStoreCode.get(groupCode) != null && timersByStoreCode.get(groupCode).getCountDownTimer() == this) {
                timersByStoreCode.remove(groupCode);
            }
        }
    }

    /** A live countdown and the screen that shows it. */
    public static class TimerUIInfo {

        final Activity activity;
        final CheckInCountDownTimer countDownTimer;

        TimerUIInfo(Activity activity, CheckInCountDownTimer countDownTimer) {
            this.activity = activity;
            this.countDownTimer = countDownTimer;
        }

        public Activity getActivity() {
            return activity;
        }

        public CheckInCountDownTimer getCountDownTimer() {
            return countDownTimer;
        }
    }
}
