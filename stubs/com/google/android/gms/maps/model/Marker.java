/*
 * Stand-in for Google Play services maps' Marker (com.google.android.gms.maps.model), which no registry
 * here serves. Written from the app's calls: a marker made by GoogleMap.addMarker from its options; it can
 * be moved and removed, and the map that holds it redraws.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;
    private final Runnable onChange;
    private final Runnable onRemove;

    /** Made by the stand-in GoogleMap: it runs onChange after a change and onRemove on remove(). */
    public Marker(MarkerOptions options, Runnable onChange, Runnable onRemove) {
        this.options = options;
        this.onChange = onChange;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setPosition(LatLng position) {
        options.position(position);
        onChange.run();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public float getZIndex() {
        return options.getZIndex();
    }

    public void remove() {
        onRemove.run();
    }
}
