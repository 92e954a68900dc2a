/*
 * Stand-in for Google Play services maps' BitmapDescriptorFactory (com.google.android.gms.maps.model),
 * which no registry here serves. Written from the app's calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
