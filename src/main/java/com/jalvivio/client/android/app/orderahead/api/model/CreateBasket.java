package com.jalvivio.client.android.app.orderahead.api.model;

/**
 * A basket as the create-basket reply gives it; the no-argument one stands for "no basket".
 */
public class CreateBasket {
    String id;
    String vendorId;

    public CreateBasket() {
    }

    public CreateBasket(String id, String vendorId) {
        this.id = id;
        this.vendorId = vendorId;
    }

    public String getId() {
        return id;
    }

    public String getVendorId() {
        return vendorId;
    }
}
