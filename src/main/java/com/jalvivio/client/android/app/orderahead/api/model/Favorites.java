package com.jalvivio.client.android.app.orderahead.api.model;

/**
 * One favourite location of the user.
 */
public class Favorites {
    String vendorId;

    public Favorites(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorId() {
        return vendorId;
    }
}
