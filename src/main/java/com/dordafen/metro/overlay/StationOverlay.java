package com.dordafen.metro.overlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * Station marker on the offline map, carrying the id of the station it stands for.
 */
public class StationOverlay extends Marker {
    /**
     * Set by whoever creates the marker; null until then.
     */
    public String stationId;

    public StationOverlay(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }
}
