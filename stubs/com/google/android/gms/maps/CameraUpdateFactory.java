/*
 * Stand-in for Google Play services maps' CameraUpdateFactory (com.google.android.gms.maps), which no
 * registry here serves. Written from the app's calls. Zoom z shows 256 * 2^z density-independent pixels
 * for 360 degrees (the stand-in map's plain projection, see Projection).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                return new CameraPosition(latLng, GoogleMap.clampZoom(zoom));
            }
        });
    }

    /** Centres the bounds and takes the largest zoom that fits them in width x height less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
                double pixelsPerDegree = Double.POSITIVE_INFINITY;
                if (lngSpan > 0) pixelsPerDegree = Math.min(pixelsPerDegree, (width - 2.0 * padding) / lngSpan);
                // Latitude is fitted linearly here, while the real map fits it in Mercator, so
                // near the poles this zoom comes out higher.
                if (latSpan > 0) pixelsPerDegree = Math.min(pixelsPerDegree, (height - 2.0 * padding) / latSpan);
                double zoom = Math.log(pixelsPerDegree * 360 / (256 * map.density())) / Math.log(2);
                if (Double.isNaN(zoom)) zoom = GoogleMap.MIN_ZOOM;
                return new CameraPosition(bounds.getCenter(), GoogleMap.clampZoom((float) zoom));
            }
        });
    }
}
