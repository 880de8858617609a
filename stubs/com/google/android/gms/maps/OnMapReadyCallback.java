/* Stand-in for the Google Maps API, which needs the Play services app's map renderer: see MapFragment. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
