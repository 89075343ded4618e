/*
 * Filled by nearbyLocations from each store's "address" object, each field null when its key is
 * missing; Serializable so a Store holding it can be serialized.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/** A store's address and phone. */
public class Address implements Serializable {

    String address1;
    String city;
    String country;
    String postalCode;
    String phone;

    public String getAddress1() {
        return address1;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPhone() {
        return phone;
    }
}
