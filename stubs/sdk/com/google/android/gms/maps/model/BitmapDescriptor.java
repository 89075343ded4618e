/* Stand-in for Google Maps' BitmapDescriptor (a map renderer, not here): the bitmap of a marker icon. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
