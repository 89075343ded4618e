/*
 * nearbyLocations fills every field; storesInState fills only code and name, leaving address null
 * and coordinates 0.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

public class Store implements Serializable {

    String code;
    String name;
    Address address;
    /** Comma-separated "start-end" entries, Monday first. */
    String hoursOfOperation;
    String externalStoreNumber;
    /**
     * NaN when the reply lacks it.
     */
    double latitude;
    double longitude;

    public String getCode() {
        return code;
    }

    /**
     * checkIn reads only the code, so a Store with just a code set is enough to check in.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public Address getAddress() {
        return address;
    }

    public String getHoursOfOperation() {
        return hoursOfOperation;
    }

    public String getExternalStoreNumber() {
        return externalStoreNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
