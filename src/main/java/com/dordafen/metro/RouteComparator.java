package com.dordafen.metro;

import java.util.Comparator;

class RouteComparator implements Comparator {
    final RouteFinder owner;

    RouteComparator(RouteFinder outer) {
        owner = outer;
    }

    // fewer transfers win unless the time is more than 180 worse; otherwise order by time
    public int compareRoutes(RouteData a, RouteData b) {
        // With a at 1 transfer and time 1000: b at 0 transfers and time 1100 goes first. b at 0
        // transfers and time 1300 goes after, because 1300 - 180 > 1000.
        return (b.transfers >= a.transfers || b.routeTime - 180 > a.routeTime) ? (a.transfers >= b.transfers || a.routeTime - 180 > b.routeTime) ? a.routeTime - b.routeTime : -1 : 1;
    }

    @Override
    public int compare(Object o, Object o2) {
        return compareRoutes((RouteData) o, (RouteData) o2);
    }
}
