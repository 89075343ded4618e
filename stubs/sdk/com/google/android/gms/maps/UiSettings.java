/* Stand-in for Google Maps' UiSettings (a map renderer, not here): which gestures the map takes. */
package com.google.android.gms.maps;

public final class UiSettings {

    boolean scrollGesturesEnabled = true;
    boolean zoomGesturesEnabled = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
        zoomGesturesEnabled = enabled;
    }
}
