package com.jalvivio.client.android.app.activity;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvivio.client.android.app.common.MultiThirdPartApiDataHandler;
import com.jalvivio.client.android.app.common.MultiThirdPartApiStatus;
import com.jalvivio.client.android.app.common.MultiThirdPartyKey;

/**
 * Completes sign-up once the web page has finished loading.
 */
final class SignUpActivityDesign1$32 extends WebViewClient {
    final SignUpActivityDesign1 activity;

    SignUpActivityDesign1$32(SignUpActivityDesign1 design) {
        activity = design;
    }

    @Override
    public final void onPageFinished(WebView webview, final String url) {
        super.onPageFinished(webview, url);
        // onPageFinished can fire more than once, for example on redirects. The pageLoaded flag
        // makes completion run only once.
        if (!activity.pageLoaded) {
            activity.pageLoaded = true;
            // Waits 2500 ms before dismissing the dialog and finishing sign-up.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Only one dialog is dismissed: the third-party dialog when it is showing
                    // during a third-party sign-up, otherwise the progress dialog if one exists.
                    if (activity.thirdPartySignUp && activity.thirdPartyDialogShowing) {
                        activity.thirdPartyDialog.dismiss();
                    } else {
                        if (activity.progressDialog != null) {
                            activity.progressDialog.dismiss();
                        }
                    }
                    // State is saved before the URL's third-party entry is marked SUCCESS, and
                    // both happen before finishSignUp. A URL with no matching key records no
                    // status.
                    activity.stateManager.saveState(activity.stateData);
                    MultiThirdPartyKey multiThirdPartyKey = MultiThirdPartApiDataHandler.GetInstance().findMultiThirdPartyKeyByWebUrl(url);
                    if (multiThirdPartyKey != null) {
                        MultiThirdPartApiDataHandler.GetInstance().putMultiThirdPartyApi(multiThirdPartyKey, MultiThirdPartApiStatus.SUCCESS, activity.stateData);
                    }
                    activity.finishSignUp();
                }
            }, 2500);
        }
    }
}
