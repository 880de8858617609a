/* Stand-in for Google Maps: see maps.MapFragment. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_BLUE = 240f;

    /**
     * Stores the hue without requiring the Maps API to be initialized first, which the real
     * factory requires.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
