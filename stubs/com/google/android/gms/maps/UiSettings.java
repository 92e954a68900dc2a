/*
 * Stand-in for Google Play services maps' UiSettings (com.google.android.gms.maps), which no registry here
 * serves. Written from the app's calls: keeps the setting it is given (the stand-in map draws no controls).
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
