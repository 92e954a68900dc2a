/*
 * Builds a station graph from the rides of "jlines" and the stations' "cross" lists and gathers
 * candidate paths: Yen's k fastest plus three Dijkstra runs that charge extra per transfer. Each
 * path becomes a RouteData; the candidates are ranked, duplicates by line sequence are dropped,
 * and the survivors are published to MyApplication before "datachanged" is posted. findRoutes is
 * the only entry point; graph and stationLine are filled by buildGraph and read by every later
 * step. Times are in seconds throughout, turned into whole minutes only for display.
 */
package com.dordafen.metro;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Finds the routes between two stations along the lines of "jlines", changing lines at the
 * "cross" transfers, and fills MyApplication.routes with the best route first and up to three
 * alternatives.
 */
public class RouteFinder {

    /**
     * Cap on published routes, and the k of the Yen search that supplies most candidates.
     */
    private static final int MAX_ROUTES = 4;
    private static final int CANDIDATES = 8;

    Context context;
    String fromId;
    String toId;

    private JSONArray jlines;
    /**
     * Seconds added by every "cross" transfer edge.
     */
    private int transferTime;
    // station id -> (station id -> edge)
    private final HashMap<String, LinkedHashMap<String, Edge>> graph = new HashMap<>();
    // station id -> index in jlines of the line it belongs to
    private final HashMap<String, Integer> stationLine = new HashMap<>();

    /**
     * A directed hop. Ride edges carry their line and the positions of both ends in that line's
     * stations array; transfer edges have a null lineId and -1 for lineIndex, fromIndex and
     * toIndex.
     */
    private static class Edge {
        String to;
        int time;
        boolean transfer;
        String lineId;
        int lineIndex;
        int fromIndex;
        int toIndex;
    }

    public RouteFinder(Context context, String fromId, String toId) {
        this.context = context;
        this.fromId = fromId;
        this.toId = toId;
    }

    public void findRoutes() {
        ArrayList<RouteData> routes = new ArrayList<>();
        try {
            JSONObject metro = MyApplication.metroData.getJSONObject("metro");
            jlines = MyApplication.metroData.getJSONArray("jlines");
            transferTime = metro.getInt("transfer_time");
            buildGraph(metro);

            // The ends are published before any search, so they are set even when no route is
            // found.
            MyApplication.fromStationId = fromId;
            MyApplication.toStationId = toId;
            MyApplication.fromStation = stationRow(fromId);
            MyApplication.toStation = stationRow(toId);

            // candidates: the k fastest paths, and the fastest ones with ever fewer transfers
            ArrayList<List<String>> paths = new ArrayList<>();
            // A trip to the same station, or to an id not named on any line, gives no paths, and
            // an empty list is published.
            if (!fromId.equals(toId) && graph.containsKey(fromId) && graph.containsKey(toId)) {
                paths.addAll(shortestPaths(CANDIDATES));
                // Each penalty is added per transfer only inside the search: at 3600 s a transfer
                // costs an extra hour, so that run returns the path with the fewest transfers. A
                // path already found is skipped; List.equals compares the ids in order.
                for (int penalty : new int[]{300, 900, 3600}) {
                    List<String> p = shortestPath(fromId, toId, penalty, new HashSet<String>(), new HashSet<String>());
                    if (p != null && !paths.contains(p)) paths.add(p);
                }
            }

            ArrayList<RouteData> candidates = new ArrayList<>();
            HashMap<RouteData, String> lineSequences = new HashMap<>();
            for (List<String> p : paths) {
                RouteData candidate = buildRoute(p, metro);
                candidates.add(candidate);
                lineSequences.put(candidate, lineSequence(p));
            }
            // fewer transfers win unless more than 180 s slower, otherwise the faster one
            Collections.sort(candidates, new RouteComparator(this));

            // one route per sequence of lines; alternatives at most twice as long as the best
            Set<String> signatures = new HashSet<>();
            for (RouteData candidate : candidates) {
                if (routes.size() >= MAX_ROUTES) break;
                // Compared with the first route accepted: with a best of 1200 s, a 2500 s
                // candidate is skipped (over 2400) and a 2400 s one is kept.
                if (routes.size() > 0 && candidate.routeTime > routes.get(0).routeTime * 2) continue;
                // add returns false on a repeated line sequence, so paths that ride the same lines
                // but change at other stations keep only the first in sorted order.
                if (signatures.add(lineSequences.get(candidate))) {
                    // The last part is the route's index in the list, which MainIntroActivity
                    // reads back from a favourite's key as the route to select.
                    candidate.key = String.format("%s-%s-%d", fromId, toId, routes.size());
                    routes.add(candidate);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached also after a JSONException, publishing whatever routes were added before it.
        MyApplication.routes = routes;
        MyApplication.selectedRoute = routes.size() > 0 ? 0 : -1;
        EventBus.getDefault().post(new MessageEvent("datachanged"));
    }

    private void buildGraph(JSONObject metro) throws JSONException {
        for (int lineIndex = 0; lineIndex < jlines.length(); lineIndex++) {
            JSONArray stations = jlines.getJSONObject(lineIndex).getJSONArray("stations");
            // Only stations with a name become nodes; unnamed entries are points of the drawn line
            // whose next_time still adds up. Trace: named A with next_time 90, an unnamed point
            // with 30, then named B gives an A–B edge of 120 s.
            int prev = -1;
            int time = 0;
            for (int i = 0; i < stations.length(); i++) {
                JSONObject station = stations.getJSONObject(i);
                if (station.getString("station_name").length() > 0) {
                    String id = station.getString("station_id");
                    // A station listed on several lines keeps the first line, which sets its
                    // colour and where stationEntry looks for it.
                    if (!stationLine.containsKey(id)) stationLine.put(id, lineIndex);
                    if (!graph.containsKey(id)) graph.put(id, new LinkedHashMap<String, Edge>());
                    if (prev >= 0) {
                        String prevId = stations.getJSONObject(prev).getString("station_id");
                        // Without a "line_id" on the station, the line's index as text stands in,
                        // so every ride edge has a non-null lineId.
                        String lineId = station.optString("line_id", "" + lineIndex);
                        addEdge(prevId, id, time, false, lineId, lineIndex, prev, i);
                        addEdge(id, prevId, time, false, lineId, lineIndex, i, prev);
                    }
                    prev = i;
                    time = 0;
                }
                time += station.optInt("next_time", 0);
            }
        }

        JSONObject stations = metro.getJSONObject("stations");
        Iterator<String> ids = stations.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject station = stations.getJSONObject(id);
            // Transfers are added only between stations that are already nodes, both ways, each
            // costing transferTime.
            if (!station.has("cross") || !graph.containsKey(id)) continue;
            JSONArray cross = station.getJSONArray("cross");
            for (int i = 0; i < cross.length(); i++) {
                String other = cross.getString(i);
                if (!graph.containsKey(other)) continue;
                addEdge(id, other, transferTime, true, null, -1, -1, -1);
                addEdge(other, id, transferTime, true, null, -1, -1, -1);
            }
        }
    }

    private void addEdge(String from, String to, int time, boolean transfer, String lineId, int lineIndex, int fromIndex, int toIndex) {
        // Self-loops are dropped, and between the same two stations the faster edge wins, whether
        // it is a ride or a transfer; on a tie the first one stays. graph.get(from) must already
        // exist, which buildGraph ensures.
        if (from.equals(to)) return;
        Edge old = graph.get(from).get(to);
        if (old != null && old.time <= time) return;
        Edge edge = new Edge();
        edge.to = to;
        edge.time = time;
        edge.transfer = transfer;
        edge.lineId = lineId;
        edge.lineIndex = lineIndex;
        edge.fromIndex = fromIndex;
        edge.toIndex = toIndex;
        graph.get(from).put(to, edge);
    }

    /**
     * Dijkstra by time (plus penalty seconds per transfer), leaving out the given stations and
     * "from>to" edges; null if the target cannot be reached.
     */
    private List<String> shortestPath(String source, String target, int penalty, Set<String> removedNodes, Set<String> removedEdges) {
        final HashMap<String, Integer> dist = new HashMap<>();
        HashMap<String, String> previous = new HashMap<>();
        // Queue entries are {station id, distance}; a station can be queued again with a shorter
        // distance.
        PriorityQueue<Object[]> queue = new PriorityQueue<>(16, (a, b) -> Integer.compare((Integer) a[1], (Integer) b[1]));
        dist.put(source, 0);
        queue.add(new Object[]{source, 0});
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            String node = (String) head[0];
            int d = (Integer) head[1];
            // Stale queue entries, those with a distance above the best known, are skipped.
            if (d > dist.get(node)) continue;
            // The target's distance is final once it is polled, so the search stops there.
            if (node.equals(target)) break;
            for (Edge edge : graph.get(node).values()) {
                // Only edges into removed stations are skipped, so the source itself can never be
                // left out.
                if (removedNodes.contains(edge.to) || removedEdges.contains(node + ">" + edge.to)) continue;
                // The penalty changes only which path wins; pathTime and buildRoute add up the
                // plain edge times again.
                int nd = d + edge.time + (edge.transfer ? penalty : 0);
                Integer old = dist.get(edge.to);
                if (old == null || nd < old) {
                    dist.put(edge.to, nd);
                    previous.put(edge.to, node);
                    queue.add(new Object[]{edge.to, nd});
                }
            }
        }
        if (!dist.containsKey(target)) return null;
        ArrayList<String> path = new ArrayList<>();
        // Walks the predecessor links back from the target, stopping at the source.
        for (String node = target; node != null; node = previous.get(node)) {
            path.add(0, node);
            if (node.equals(source)) break;
        }
        return path;
    }

    /**
     * Trace: rides on L1, L1, a transfer, then L2 give "L1>L2>". A transfer clears the current
     * line, so changing back onto the same line is listed twice.
     */
    private String lineSequence(List<String> path) {
        StringBuilder lines = new StringBuilder();
        String lineId = null;
        for (int i = 0; i + 1 < path.size(); i++) {
            Edge edge = graph.get(path.get(i)).get(path.get(i + 1));
            if (edge.transfer) {
                lineId = null;
            } else if (!edge.lineId.equals(lineId)) {
                lines.append(edge.lineId).append('>');
                lineId = edge.lineId;
            }
        }
        return lines.toString();
    }

    /**
     * Plain seconds with no transfer penalty, used to rank Yen's candidates.
     */
    private int pathTime(List<String> path) {
        int time = 0;
        for (int i = 0; i + 1 < path.size(); i++) {
            time += graph.get(path.get(i)).get(path.get(i + 1)).time;
        }
        return time;
    }

    /**
     * Yen's k shortest loopless paths by time.
     */
    private List<List<String>> shortestPaths(int k) {
        // found holds the accepted paths in time order; spare holds candidates not yet accepted.
        ArrayList<List<String>> found = new ArrayList<>();
        ArrayList<List<String>> spare = new ArrayList<>();
        List<String> first = shortestPath(fromId, toId, 0, new HashSet<String>(), new HashSet<String>());
        if (first == null) return found;
        found.add(first);
        while (found.size() < k) {
            List<String> last = found.get(found.size() - 1);
            // Every station of the last path but the target is tried as the spur where a new path
            // branches off.
            for (int i = 0; i + 1 < last.size(); i++) {
                String spurNode = last.get(i);
                List<String> rootPath = last.subList(0, i + 1);
                Set<String> removedEdges = new HashSet<>();
                for (List<String> p : found) {
                    if (p.size() > i + 1 && p.subList(0, i + 1).equals(rootPath)) {
                        // Edges leaving the spur that accepted paths with the same root already
                        // use are blocked, so the spur search must go another way.
                        removedEdges.add(p.get(i) + ">" + p.get(i + 1));
                    }
                }
                // The root's stations before the spur are removed, so the spur path cannot loop
                // back through them.
                Set<String> removedNodes = new HashSet<>(rootPath.subList(0, i));
                List<String> spurPath = shortestPath(spurNode, toId, 0, removedNodes, removedEdges);
                if (spurPath == null) continue;
                ArrayList<String> total = new ArrayList<>(rootPath.subList(0, i));
                total.addAll(spurPath);
                if (!found.contains(total) && !spare.contains(total)) spare.add(total);
            }
            // With no candidates left, fewer than k paths are returned.
            if (spare.isEmpty()) break;
            List<String> best = spare.get(0);
            for (List<String> p : spare) {
                // Takes the fastest spare path; on a tie the earliest added stays.
                if (pathTime(p) < pathTime(best)) best = p;
            }
            spare.remove(best);
            found.add(best);
        }
        return found;
    }

    /**
     * The row has the id, every key starting with "station_name" (all languages, for getLocalized)
     * and the colour of the station's first line.
     */
    private JSONObject stationRow(String id) throws JSONException {
        JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
        JSONObject row = new JSONObject();
        row.put("station_id", id);
        copyKeys(station, row, "station_name");
        row.put("line_color", lineColor(id));
        return row;
    }

    private String lineColor(String id) throws JSONException {
        return jlines.getJSONObject(stationLine.get(id)).getString("line_color");
    }

    private static void copyKeys(JSONObject source, JSONObject target, String prefix) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith(prefix)) target.put(key, source.get(key));
        }
    }

    private RouteData buildRoute(List<String> nodes, JSONObject metro) throws JSONException {
        RouteData data = new RouteData();
        data.from = stationRow(fromId);
        data.to = stationRow(toId);
        data.rawRoute = new ArrayList<>();
        data.rawRouteLabels = new HashSet<>();
        data.routeSet = new HashSet<>();
        data.path = new ArrayList<>();
        data.route = new ArrayList<>();
        data.diagramCounts = new ArrayList<>();
        data.diagramColors = new ArrayList<>();
        data.price = metro.getString("price");
        data.key = "";

        // Coordinates of the last point that had them; 0,0 means no point yet.
        double[] last = new double[2];
        data.distance = addPoint(data, stationEntry(nodes.get(0)), last, 0);
        data.rawRoute.add(nodes.get(0));
        data.rawRouteLabels.add(nodes.get(0));
        data.route.add(stationRow(nodes.get(0)));

        // -1 means no transfer is waiting; otherwise the seconds of the transfers made since the
        // last ride, added up when several follow each other.
        int pendingTransfer = -1;
        int i = 0;
        while (i + 1 < nodes.size()) {
            Edge edge = graph.get(nodes.get(i)).get(nodes.get(i + 1));
            // A transfer adds no row to route; its time goes into the next ride's header as
            // transfer_time.
            if (edge.transfer) {
                data.transfers++;
                data.routeTime += edge.time;
                pendingTransfer = (pendingTransfer < 0 ? 0 : pendingTransfer) + edge.time;
                data.distance = addPoint(data, stationEntry(edge.to), last, data.distance);
                data.rawRoute.add(edge.to);
                data.rawRouteLabels.add(edge.to);
                i++;
                continue;
            }

            // a ride: every following edge on the same line
            JSONObject line = jlines.getJSONObject(edge.lineIndex);
            JSONObject header = new JSONObject();
            copyKeys(line, header, "line_name");
            header.put("line_color", line.getString("line_color"));
            if (pendingTransfer >= 0) header.put("transfer_time", minutes(pendingTransfer));
            data.route.add(header);
            JSONObject next = new JSONObject();
            copyKeys(stationEntry(edge.to), next, "station_name");
            next.put("line_color", line.getString("line_color"));
            data.route.add(next);
            pendingTransfer = -1;

            int hops = 0;
            // Takes every following edge on the same line, so one ride may span many stations.
            while (i + 1 < nodes.size()) {
                Edge ride = graph.get(nodes.get(i)).get(nodes.get(i + 1));
                if (ride.transfer || !ride.lineId.equals(edge.lineId)) break;
                JSONArray stations = jlines.getJSONObject(ride.lineIndex).getJSONArray("stations");
                int step = ride.toIndex > ride.fromIndex ? 1 : -1;
                // Walks the line's entries after fromIndex up to and including toIndex, in either
                // direction, unnamed points too, so the distance follows the drawn line. Trace:
                // from 3 to 6 gives 4, 5, 6; from 6 to 3 gives 5, 4, 3.
                for (int s = ride.fromIndex + step; s != ride.toIndex + step; s += step) {
                    data.distance = addPoint(data, stations.getJSONObject(s), last, data.distance);
                }
                data.rawRoute.add(ride.to);
                data.rawRouteLabels.add(ride.to);
                data.routeTime += ride.time;
                hops++;
                i++;
            }
            data.route.add(stationRow(nodes.get(i)));
            data.diagramColors.add(line.getString("line_color"));
            data.diagramCounts.add(hops);
            data.diagramTotal += hops;
        }
        // Transfers at the very end would otherwise have no header; the target's line and row are
        // added with their time.
        if (pendingTransfer >= 0) {
            // the route ends with a transfer to the target's line
            JSONObject line = jlines.getJSONObject(stationLine.get(toId));
            JSONObject header = new JSONObject();
            copyKeys(line, header, "line_name");
            header.put("line_color", line.getString("line_color"));
            header.put("transfer_time", minutes(pendingTransfer));
            data.route.add(header);
            data.route.add(stationRow(toId));
        }
        data.travelTime = minutes(data.routeTime);
        return data;
    }

    private JSONObject stationEntry(String id) throws JSONException {
        JSONArray stations = jlines.getJSONObject(stationLine.get(id)).getJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            if (stations.getJSONObject(i).getString("station_id").equals(id)) return stations.getJSONObject(i);
        }
        return null;
    }

    /**
     * Adds a point of the way to path and routeSet and returns the distance in km including the
     * stretch from the last point that had coordinates.
     */
    private static double addPoint(RouteData data, JSONObject entry, double[] last, double km) throws JSONException {
        // Every point joins path and routeSet, whether or not it has coordinates.
        String id = entry.getString("station_id");
        data.path.add(id);
        data.routeSet.add(id);
        double lat = entry.optDouble("lat", 0);
        double lon = entry.optDouble("lon", 0);
        // A point with 0 for lat or lon leaves both the distance and the last coordinates
        // unchanged.
        if (lat == 0 || lon == 0) return km;
        // The first point with coordinates only sets last; each later one adds its great-circle
        // stretch from there.
        if (last[0] != 0 || last[1] != 0) km += haversine(last[0], last[1], lat, lon);
        last[0] = lat;
        last[1] = lon;
        return km;
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 6371 km is the Earth's mean radius, so the result is in km.
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String minutes(int seconds) {
        // Rounds to the nearest minute: 89 s gives "1 min", 90 s gives "2 min", and 29 s gives "0
        // min".
        return String.format("%d min", (seconds + 30) / 60);
    }
}
