package com.jalvivio.client.android.api;

/** A circle around a store: centre and radius in metres. */
public class GeoRegions {

    String storeCode;
    Coordinates coordinates;
    Long radius;

    public String getStoreCode() {
        return storeCode;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public Long getRadius() {
        return radius;
    }
}
