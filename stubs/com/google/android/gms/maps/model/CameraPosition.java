/*
 * Stand-in for Google Play services maps' CameraPosition (com.google.android.gms.maps.model), which no
 * registry here serves. Written from the app's calls: where the map's camera looks (target) and its zoom.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
