/*
 * Small replacement for TileView 2's HotSpot (com.qozix.tileview), which no registry here serves. Written
 * from the app's callers: a region in map coordinates with a tag and a listener told when a tap falls in it.
 */
package com.qozix.tileview.hotspots;

import android.graphics.Region;

public class HotSpot extends Region {

    public interface HotSpotTapListener {
        void onHotSpotTap(HotSpot hotSpot, int x, int y);
    }

    private Object tag;
    private HotSpotTapListener hotSpotTapListener;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public HotSpotTapListener getHotSpotTapListener() {
        return hotSpotTapListener;
    }

    public void setHotSpotTapListener(HotSpotTapListener listener) {
        hotSpotTapListener = listener;
    }
}
