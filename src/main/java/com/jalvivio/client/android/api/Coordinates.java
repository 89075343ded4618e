/*
 * Centre of a geo region; a missing value reads as NaN.
 */
package com.jalvivio.client.android.api;

public class Coordinates {

    double latitude;
    double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
