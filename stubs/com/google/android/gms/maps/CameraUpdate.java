/*
 * Stand-in for Google Play services maps' CameraUpdate (com.google.android.gms.maps), which no registry
 * here serves. Written from the app's calls: a camera move made by CameraUpdateFactory, applied by
 * GoogleMap.moveCamera/animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
