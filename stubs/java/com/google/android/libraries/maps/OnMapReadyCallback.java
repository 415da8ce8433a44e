// Stand-in for the Maps SDK v3 OnMapReadyCallback, written for this app (not the library itself).
package com.google.android.libraries.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
