/* Stand-in for Google Maps' Marker (a map renderer, not here): a marker the map keeps, with its position,
   icon and whether its info window is shown; nothing is drawn. */
package com.google.android.gms.maps.model;

public final class Marker {

    final LatLng position;
    BitmapDescriptor icon;
    boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
