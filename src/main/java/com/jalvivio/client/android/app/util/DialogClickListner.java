package com.jalvivio.client.android.app.util;

import android.app.Dialog;

/**
 * Receives the clicks of a CustomDialogModal: the id of the button pressed (okButton, confirm_yes_btn or
 * confirm_no_btn), the dialog, and the button's text. The listener decides whether the dialog closes.
 */
public interface DialogClickListner {

    void onClick(int id, Dialog dialog, String text);
}
