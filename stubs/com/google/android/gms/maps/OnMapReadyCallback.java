// Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (Google Play services
// is not on these machines): told when a MapFragment's map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
