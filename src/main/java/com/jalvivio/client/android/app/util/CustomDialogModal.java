package com.jalvivio.client.android.app.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

/**
 * The app's own alert: a title (ALERTTITLE, ALERTCONFIRMATION), a message and one button (okButton) or two
 * (confirm_yes_btn, confirm_no_btn). It closes only through its listener, which gets the id of the button pressed.
 */
public class CustomDialogModal {

    /** Set while a modal is up; the screens clear it when they dismiss one. */
    public static boolean isDialogShown;

    public enum DialogType {
        /** One button, no title. */
        ALERT,
        /** One button with a title. */
        ALERTTITLE,
        /** Two buttons with a title. */
        ALERTCONFIRMATION,
        /** Two buttons, no title. */
        ALERTDELETE
    }

    /** Shows a one-button modal. */
    public static Dialog newInstance(Context context, String title, String message, String button, DialogType type,
                                     DialogClickListner listener) {
        return newInstance(context, title, message, button, null, type, listener);
    }

    /** Shows a two-button modal, or a one-button one for ALERT and ALERTTITLE (the second text is then unused). */
    public static Dialog newInstance(Context context, String title, String message, String firstButton,
                                     String secondButton, DialogType type, final DialogClickListner listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_modal);
        dialog.setCancelable(false);

        TextView titleView = dialog.findViewById(R.id.dialog_title);
        titleView.setText(title);
        titleView.setVisibility(type == DialogType.ALERTTITLE || type == DialogType.ALERTCONFIRMATION
                ? View.VISIBLE : View.GONE);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);

        boolean oneButton = type == DialogType.ALERT || type == DialogType.ALERTTITLE;
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v.getId(), dialog, ((Button) v).getText().toString());
            }
        };
        Button ok = dialog.findViewById(R.id.okButton);
        Button yes = dialog.findViewById(R.id.confirm_yes_btn);
        Button no = dialog.findViewById(R.id.confirm_no_btn);
        ok.setText(firstButton);
        yes.setText(firstButton);
        no.setText(secondButton);
        ok.setVisibility(oneButton ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.confirm_buttons).setVisibility(oneButton ? View.GONE : View.VISIBLE);
        ok.setOnClickListener(click);
        yes.setOnClickListener(click);
        no.setOnClickListener(click);

        dialog.show();
        isDialogShown = true;
        return dialog;
    }
}
