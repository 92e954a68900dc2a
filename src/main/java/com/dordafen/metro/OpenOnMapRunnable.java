package com.dordafen.metro;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;

import com.dordafen.metro.overlay.StationOverlay;

/**
 * Selects the station on the Google map and the offline map, hides the route buttons in the info
 * window, and zooms the camera to 17. Nothing is selected while the station has no marker (offline
 * with no offline map, the markers are not drawn).
 */
class OpenOnMapRunnable implements Runnable {
    final OpenOnMapDelay delay;

    OpenOnMapRunnable(OpenOnMapDelay delay) {
        this.delay = delay;
    }

    @Override
    public void run() {
        Marker marker = (Marker) delay.fragment.stationMarkers.get(delay.stationId);
        if (marker == null) return;
        delay.fragment.selectStation(marker, false);
        ((RouteInputFragment) delay.fragment.stationInfoWindow.getWindowFragment()).hideContainer();
        StationOverlay stationOverlay = (StationOverlay) delay.fragment.stationOverlays.get(delay.stationId);
        delay.fragment.showStationInfo(stationOverlay);
        if (delay.fragment.infoWindowMap != null) {
            delay.fragment.infoWindowMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17.0f));
        }
    }
}
