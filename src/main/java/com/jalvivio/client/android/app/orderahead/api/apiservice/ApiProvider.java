package com.jalvivio.client.android.app.orderahead.api.apiservice;

/**
 * Which ordering backend the next ApiService call goes to: OLO or MonkeyMedia (MM).
 */
public class ApiProvider {

    public enum Provider {
        OlO, MM
    }

    private static ApiProvider instance;
    private static Provider currentProvider = Provider.OlO;

    /**
     * Whether MonkeyMedia is the ordering provider.
     */
    public boolean isMMEnabled;

    public static synchronized ApiProvider getInstance() {
        if (instance == null) {
            instance = new ApiProvider();
        }
        return instance;
    }

    public static Provider getApiCurrentProvider() {
        return currentProvider;
    }

    public void setApiCurrentProvider(Provider provider) {
        currentProvider = provider;
    }
}
