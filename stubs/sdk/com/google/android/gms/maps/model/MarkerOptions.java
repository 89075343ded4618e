/* Stand-in for Google Maps' MarkerOptions (a map renderer, not here): where a new marker goes. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
