package com.dordafen.metro;

import java.util.Comparator;

class AngleComparator implements Comparator {
    final RouteSorter owner;

    AngleComparator(RouteSorter outer) {
        owner = outer;
    }

    // fewer transfers win unless the time is more than 180 worse; otherwise order by time
    public int compareByAngle(RouteData a, RouteData b) {
        return (b.transfers >= a.transfers || b.time - 180 > a.time) ? (a.transfers >= b.transfers || a.time - 180 > b.time) ? a.time - b.time : -1 : 1;
    }

    @Override
    public int compare(Object o, Object o2) {
        return compareByAngle((RouteData) o, (RouteData) o2);
    }
}
