package com.dordafen.metro;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Asks the map fragment for its map and hands it to the listener once it is ready.
 */
public class GoogleMapLoader implements OnMapReadyCallback {

    /**
     * Receives the map once it can be used.
     */
    public interface OnMapLoadedListener {
        void onMapReady(GoogleMap googleMap);
    }

    private final OnMapLoadedListener listener;

    public GoogleMapLoader(SupportMapFragment mapFragment, OnMapLoadedListener listener) {
        this.listener = listener;
        // The listener is stored before the request, so the callback never sees it unset.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is forwarded unchanged.
        listener.onMapReady(googleMap);
    }
}
