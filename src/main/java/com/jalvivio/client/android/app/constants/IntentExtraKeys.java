package com.jalvivio.client.android.app.constants;

/** Keys of the values that screens hand on in intents and saved state. */
public final class IntentExtraKeys {

    /** The signed-in loyalty API client (AppUtil.sPxAPI), kept across a recreation. */
    public static final String PXCONTEXT_EXTRA = "com.jalvivio.client.android.app.PXCONTEXT";
}
