/*
 * Shows the fingerprint prompt and reports how it ends to a listener. setCryptoObject and setStage
 * must be called before the view is built, because onCreateView, onResume and the callbacks read
 * stage, cryptoObject, mode and listener. In the FINGERPRINT stage, each onResume starts a sensor
 * listen under a fresh CancellationSignal and onPause cancels it, so the sensor is heard only
 * while the fragment is resumed. A recognised finger and the cancel button both dismiss the prompt
 * and call the listener. An unrecognised finger or an error only changes the status text.
 */
package com.jalvivio.client.android.app.util;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

/**
 * The fingerprint prompt. FINGERPRINT listens to the sensor with the crypto object and reports a recognised
 * finger; NEW_FINGERPRINT_ENROLLED tells that the key cannot be used. Cancel reports a cancel.
 */
@TargetApi(23)
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED
    }

    /** Hears the outcome of the prompt, with the mode it was shown in. */
    public interface FingerPrintSuccess {

        void onFingerPrintSuccess(@Nullable FingerprintManager.CryptoObject cryptoObject, String mode);

        void onCancel(@Nullable FingerprintManager.CryptoObject cryptoObject, String mode);
    }

    FingerprintManager.CryptoObject cryptoObject;
    Stage stage;
    String mode;
    FingerPrintSuccess listener;
    CancellationSignal cancellationSignal;
    TextView statusTextView;

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    /**
     * The listener is called without a null check, so it must be set. A null stage shows the
     * new-enrolled text and starts no listening.
     */
    public void setStage(Stage stage, String mode, FingerPrintSuccess listener) {
        this.stage = stage;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        statusTextView = view.findViewById(R.id.fingerprintStatusTextView);
        statusTextView.setText(stage == Stage.FINGERPRINT ? R.string.fingerprint_touch_sensor : R.string.fingerprint_new_enrolled);
        view.findViewById(R.id.fingerprintCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onCancel(cryptoObject, mode);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stage == Stage.FINGERPRINT) {
            // A new signal is made each time because a cancelled CancellationSignal stays
            // cancelled, and onPause cancels the previous one.
            cancellationSignal = new CancellationSignal();
            getActivity().getSystemService(FingerprintManager.class).authenticate(cryptoObject, cancellationSignal, 0,
                    new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            dismiss();
                            listener.onFingerPrintSuccess(cryptoObject, mode);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // Listening goes on after a miss; only the text tells the user.
                            statusTextView.setText(R.string.fingerprint_not_recognized);
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // The prompt stays open and the listener is not told, so cancel is the
                            // way out.
                            statusTextView.setText(errString);
                        }
                    }, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The signal is null in the NEW_FINGERPRINT_ENROLLED stage, where none is made. It is
        // cleared here so a later pause does not cancel it twice.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
