/*
 * Stand-in for Google Play services maps' Polyline (com.google.android.gms.maps.model), which no registry
 * here serves. Written from the app's calls: a line made by GoogleMap.addPolyline from its options, whose
 * colour, width and geodesic flag can be changed and which can be removed; the map that holds it redraws.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final Runnable onChange;
    private final Runnable onRemove;
    private int color = 0xff000000;
    private float width = 10;
    private boolean geodesic;

    /** Made by the stand-in GoogleMap: it runs onChange after a change and onRemove on remove(). */
    public Polyline(PolylineOptions options, Runnable onChange, Runnable onRemove) {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.onChange = onChange;
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setColor(int color) {
        this.color = color;
        onChange.run();
    }

    public int getColor() {
        return color;
    }

    public void setWidth(float width) {
        this.width = width;
        onChange.run();
    }

    public float getWidth() {
        return width;
    }

    public void setGeodesic(boolean geodesic) {
        // Only stored: the map still draws straight segments, where the real map follows great
        // circles.
        this.geodesic = geodesic;
        onChange.run();
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public void remove() {
        onRemove.run();
    }
}
