package com.jalvivio.client.android.app.common;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * A third-party SSO session kept by MultiThirdPartApiDataHandler: the client, the URL it was registered
 * under, the page URL once the grant is filled in, its status, and its WebView and saved state.
 */
public class MultiThirdPartyKey {

    final String clientId;
    String clientSecret;
    String requestAuthGrantUrl;
    String webUrl;
    MultiThirdPartApiStatus status;
    Bundle state;
    WebView webView;

    MultiThirdPartyKey(String clientId) {
        this.clientId = clientId;
    }

    public MultiThirdPartApiStatus getStatus() {
        return status;
    }
}
