package com.jalvivio.client.android.app.common;

/** A screen that offers fingerprint sign-in: the offer (AppUtil.showBottomSheetDialogFingerPrint) hands the accepted mode back. */
public interface FingerprintAuth {

    /** "beforeEnable": set fingerprint sign-in up; "afterEnable": move this device's fingerprint sign-in to the account. */
    void showFingerPrintAutheticate(String mode);
}
