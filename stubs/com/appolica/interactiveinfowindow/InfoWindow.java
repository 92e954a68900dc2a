/*
 * Small replacement for appolica InteractiveInfoWindow's InfoWindow (com.appolica.interactiveinfowindow),
 * which no registry here serves. Written from the app's calls: a fragment to show over the map at a
 * marker, moved from the marker's position (read when the window is made) by the MarkerSpecification's
 * offsets.
 */
package com.appolica.interactiveinfowindow;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class InfoWindow {

    private final LatLng position;
    private final MarkerSpecification markerSpec;
    private final Fragment windowFragment;

    public InfoWindow(Marker marker, MarkerSpecification markerSpec, Fragment windowFragment) {
        this.position = marker.getPosition();
        this.markerSpec = markerSpec;
        this.windowFragment = windowFragment;
    }

    public Fragment getWindowFragment() {
        return windowFragment;
    }

    LatLng getPosition() {
        return position;
    }

    MarkerSpecification getMarkerSpec() {
        return markerSpec;
    }

    /**
     * Offsets in pixels of the window from the marker's position: the window's bottom centre sits offsetX
     * to the right of and offsetY above the marker's position.
     */
    public static class MarkerSpecification {

        final int offsetX;
        final int offsetY;

        public MarkerSpecification(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}
