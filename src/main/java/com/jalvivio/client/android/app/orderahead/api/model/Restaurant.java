package com.jalvivio.client.android.app.orderahead.api.model;

/**
 * A restaurant (vendor) of an ordering backend and the store code it refers to.
 */
public class Restaurant {
    String id;
    String extRef;

    public Restaurant(String id, String extRef) {
        this.id = id;
        this.extRef = extRef;
    }

    public String getId() {
        return id;
    }

    public String getExtRef() {
        return extRef;
    }
}
