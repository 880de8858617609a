/* Stand-in for the Google Maps API: see com.google.android.gms.maps.MapFragment. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
