/*
 * Small replacement for TileView 2's HotSpotManager (com.qozix.tileview), which no registry here serves.
 * Written from the app's callers: keeps the hot spots and finds the one a tap (in map coordinates) falls in.
 */
package com.qozix.tileview.hotspots;

import java.util.Iterator;
import java.util.LinkedList;

public class HotSpotManager {

    private final LinkedList<HotSpot> hotSpots = new LinkedList<>();

    public void addHotSpot(HotSpot hotSpot) {
        hotSpots.add(hotSpot);
    }

    public void clear() {
        hotSpots.clear();
    }

    /** The live list of hot spots, in the order they were added. */
    public LinkedList<HotSpot> getHotSpots() {
        return hotSpots;
    }

    /** Tells the last added hot spot containing (x, y) of the tap; returns whether one did. */
    public boolean processHit(int x, int y) {
        Iterator<HotSpot> iterator = hotSpots.descendingIterator();
        while (iterator.hasNext()) {
            HotSpot hotSpot = iterator.next();
            if (hotSpot.contains(x, y)) {
                if (hotSpot.getHotSpotTapListener() != null) {
                    hotSpot.getHotSpotTapListener().onHotSpotTap(hotSpot, x, y);
                }
                return true;
            }
        }
        return false;
    }
}
