/*
 * Stand-in for Google Play services maps' OnMapReadyCallback (com.google.android.gms.maps), which no
 * registry here serves. Written from the app's calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
