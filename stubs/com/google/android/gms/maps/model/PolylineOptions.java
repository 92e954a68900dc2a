/*
 * Stand-in for Google Play services maps' PolylineOptions (com.google.android.gms.maps.model), which no
 * registry here serves. Written from the app's calls: the points of a line to add.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<LatLng>();

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
