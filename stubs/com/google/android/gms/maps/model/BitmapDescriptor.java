/*
 * Stand-in for Google Play services maps' BitmapDescriptor (com.google.android.gms.maps.model), which no
 * registry here serves. Written from the app's calls: holds the bitmap of a marker icon. getBitmap() is
 * this stand-in's own, for the stand-in map view that draws the markers.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
