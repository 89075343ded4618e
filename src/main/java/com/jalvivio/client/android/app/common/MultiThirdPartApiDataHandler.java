/*
 * Keeps, for the whole process, the third-party SSO clients read from four parallel string arrays,
 * and one session object per client id. GetInstance builds it lazily from the app's resources.
 * Screens look clients up by bottom-bar position and register a session with the put methods. They
 * then find that session again by the URL it was registered under or by its current page URL.
 */
package com.jalvivio.client.android.app.common;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide registry of the third-party SSO clients configured in resources (parallel arrays, one entry
 * per bottom-bar position) and of their sessions, one per client id.
 */
public class MultiThirdPartApiDataHandler {

    private static MultiThirdPartApiDataHandler instance;

    /**
     * One slot per array index, null where the client id is empty, so an index stays a bottom-bar
     * position.
     */
    private final List<MultiThirdPartySSOModel> models = new ArrayList<>();
    /**
     * Sessions by client id, in first-registration order, which the URL lookups scan.
     */
    private final Map<String, MultiThirdPartyKey> keys = new LinkedHashMap<>();

    private MultiThirdPartApiDataHandler(Resources resources) {
        // The other three arrays are read at the same index, so each must be at least as long as
        // the client id array.
        String[] clientIds = resources.getStringArray(R.array.third_party_sso_client_id);
        String[] clientSecrets = resources.getStringArray(R.array.third_party_sso_client_secret);
        String[] loggedUrls = resources.getStringArray(R.array.third_party_sso_logged_url);
        String[] nonLoggedUrls = resources.getStringArray(R.array.third_party_sso_non_logged_url);
        for (int i = 0; i < clientIds.length; i++) {
            // An entry without a client id leaves its position empty.
            models.add(TextUtils.isEmpty(clientIds[i]) ? null
                    : new MultiThirdPartySSOModel(clientIds[i], clientSecrets[i], loggedUrls[i], nonLoggedUrls[i]));
        }
    }

    public static synchronized MultiThirdPartApiDataHandler GetInstance() {
        if (instance == null) {
            instance = new MultiThirdPartApiDataHandler(BaseAndroidApp.getAppContext().getResources());
        }
        return instance;
    }

    public List<MultiThirdPartySSOModel> getMultiThirdPartySSOModels() {
        return models;
    }

    /**
     * Keeps the first model of each client id in slot order and drops empty slots: [A, null, B, A]
     * gives [A, B].
     */
    public List<MultiThirdPartySSOModel> getMultiThirdPartySSOModelsRemoveDeplicateAndNull() {
        Map<String, MultiThirdPartySSOModel> byClient = new LinkedHashMap<>();
        for (MultiThirdPartySSOModel model : models) {
            if (model != null && !byClient.containsKey(model.getClientId())) {
                byClient.put(model.getClientId(), model);
            }
        }
        return new ArrayList<>(byClient.values());
    }

    public MultiThirdPartySSOModel findMultiThirdPartySSOModelByPosition(int position) {
        // Null for an empty slot; a position outside the arrays throws IndexOutOfBoundsException.
        return models.get(position);
    }

    /**
     * Creates the session on first use; it is called only from the synchronized put methods, which
     * guard the map.
     */
    private MultiThirdPartyKey keyFor(String clientId) {
        MultiThirdPartyKey key = keys.get(clientId);
        if (key == null) {
            key = new MultiThirdPartyKey(clientId);
            keys.put(clientId, key);
        }
        return key;
    }

    public synchronized void putMultiThirdPartyApi(String clientId, String clientSecret, String url, MultiThirdPartApiStatus status) {
        MultiThirdPartyKey key = keyFor(clientId);
        key.clientSecret = clientSecret;
        key.requestAuthGrantUrl = url;
        // Both URLs start equal; updateMultiThirdPartyKey later moves only webUrl, so the request
        // URL still finds the session.
        key.webUrl = url;
        key.status = status;
    }

    public synchronized void putMultiThirdPartyApi(String clientId, String url, WebView webView) {
        MultiThirdPartyKey key = keyFor(clientId);
        // A null URL keeps the one registered before, and only the WebView changes.
        if (url != null) {
            key.requestAuthGrantUrl = url;
        }
        key.webView = webView;
    }

    public synchronized void putMultiThirdPartyApi(MultiThirdPartyKey key, MultiThirdPartApiStatus status, Bundle state) {
        key.status = status;
        key.state = state;
    }

    public synchronized MultiThirdPartyKey findMultiThirdPartyKeyByRequestAuthGrantUrl(String url) {
        // Linear scan in registration order; the first match wins, and a null URL matches nothing.
        for (MultiThirdPartyKey key : keys.values()) {
            if (url != null && url.equals(key.requestAuthGrantUrl)) {
                return key;
            }
        }
        return null;
    }

    public synchronized MultiThirdPartyKey findMultiThirdPartyKeyByWebUrl(String url) {
        for (MultiThirdPartyKey key : keys.values()) {
            if (url != null && url.equals(key.webUrl)) {
                return key;
            }
        }
        return null;
    }

    public synchronized void updateMultiThirdPartyKey(MultiThirdPartyKey key, String url) {
        key.webUrl = url;
    }
}
