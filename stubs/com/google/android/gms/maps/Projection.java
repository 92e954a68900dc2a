/*
 * Stand-in for Google Play services maps' Projection (com.google.android.gms.maps), which no registry here
 * serves. Written from its callers (the app's info window replacement and the stand-in map view). A plain
 * equirectangular projection: the camera target sits in the middle of the map view less its padding, and
 * one degree of latitude or longitude is 256 * 2^zoom / 360 density-independent pixels.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final LatLng target;
    private final double pixelsPerDegree;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        target = camera.target;
        pixelsPerDegree = 256 * Math.pow(2, camera.zoom) * density / 360;
        centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        // Latitude maps linearly here; the real map's Mercator projection stretches it away from
        // the equator.
        return new Point((int) Math.round(centerX + (location.longitude - target.longitude) * pixelsPerDegree),
                (int) Math.round(centerY - (location.latitude - target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - centerY) / pixelsPerDegree,
                target.longitude + (point.x - centerX) / pixelsPerDegree);
    }
}
