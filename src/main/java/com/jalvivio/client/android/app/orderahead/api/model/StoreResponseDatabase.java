package com.jalvivio.client.android.app.orderahead.api.model;

import org.json.JSONArray;

/**
 * The restaurant lookups of one store code, kept in memory: [OLO reply, MM reply].
 */
public class StoreResponseDatabase {
    String storeId;
    boolean cateringEnabled;
    JSONArray storeResponse;

    public StoreResponseDatabase(String storeId, boolean cateringEnabled, JSONArray storeResponse) {
        this.storeId = storeId;
        this.cateringEnabled = cateringEnabled;
        this.storeResponse = storeResponse;
    }

    public String getStoreId() {
        return storeId;
    }

    public boolean isCateringEnabled() {
        return cateringEnabled;
    }

    public JSONArray getStoreResponse() {
        return storeResponse;
    }
}
