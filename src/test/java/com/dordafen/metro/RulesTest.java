/*
 * Checks the app's core rules through its real classes: route ranking and finding, the stored form
 * of RouteData, localized names, station filtering, compressed flight responses, airport paging,
 * and the map, favourite and billing screens. The tests share MyApplication's static state
 * (metroData, routes, selectedRoute, favorites, prefs); one test replaces metroData outright.
 * Screen tests call launch before opening a tab or page. Asynchronous work such as filtering and
 * paging is awaited with waitFor rather than assumed done.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** The rules, branches and error paths the app's screens rest on. */
public class RulesTest extends AppTest {

	/**
	 * The Robolectric application, cast so the tests can reach MyApplication's instance methods.
	 */
	MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Sets only the two fields the ranking test varies; everything else keeps RouteData's
	 * defaults.
	 */
	static RouteData route(int transfers, int seconds) {
		RouteData route = new RouteData();
		route.transfers = transfers;
		route.routeTime = seconds;
		return route;
	}

	static List<RouteData> ranked(RouteData... routes) {
		// Copied into an ArrayList because a list from Arrays.asList writes through to the varargs
		// array, so sorting it in place would reorder the caller's array.
		List<RouteData> list = new ArrayList<>(Arrays.asList(routes));
		list.sort(new RouteComparator(null));
		return list;
	}

	@Test
	public void routesRankFewerTransfersUnlessMoreThan180SecondsSlower() {
		// 1000 s direct against 830 s with a change is 170 s apart, under 180, so the direct route
		// ranks first; against 810 s the gap is 190 s, so the route with the change wins; with
		// equal transfers, 900 s beats 950 s.
		RouteData direct = route(0, 1000);
		RouteData changing = route(1, 830);
		assertEquals(direct, ranked(changing, direct).get(0));
		RouteData fastChanging = route(1, 810);
		assertEquals(fastChanging, ranked(direct, fastChanging).get(0));
		RouteData sameTransfersFaster = route(1, 900);
		assertEquals(sameTransfersFaster, ranked(route(1, 950), sameTransfersFaster).get(0));
	}

	@Test
	public void routeFinderCountsTransfersAndTimesAndFindsNoneBetweenUnconnectedStations() throws Exception {
		new RouteFinder(app(), "1", "10").findRoutes();
		RouteData best = MyApplication.routes.get(0);
		assertEquals(0, MyApplication.selectedRoute);
		// U1 1-2-3, change at Marktplatz (transfer_time 180) to U2 8-9-10
		assertEquals(Arrays.asList("1", "2", "3", "8", "9", "10"), best.rawRoute);
		assertEquals(1, best.transfers);
		// 730 s in all: the four rides plus the 180 s change at Marktplatz, counted once.
		assertEquals(120 + 150 + 180 + 160 + 120, best.routeTime);
		assertEquals("1-10-0", best.key);
		assertEquals("2.80 EUR", best.price);

		// Start and end at the same station give no routes at all.
		new RouteFinder(app(), "4", "4").findRoutes();
		assertTrue(MyApplication.routes.isEmpty());

		// Two lines, A and B, that share no station, so nothing links station 1 to station 4.
		MyApplication.metroData = new JSONObject("{\"metro\":{\"transfer_time\":120,\"price\":\"1 EUR\",\"stations\":{"
				+ "\"1\":" + station(1, "A") + ",\"2\":" + station(2, "A") + ",\"3\":" + station(3, "B") + ",\"4\":" + station(4, "B") + "}},"
				+ "\"jlines\":[{\"line_name\":\"A\",\"line_color\":\"ff0000\",\"stations\":[" + station(1, "A") + "," + station(2, "A") + "]},"
				+ "{\"line_name\":\"B\",\"line_color\":\"0000ff\",\"stations\":[" + station(3, "B") + "," + station(4, "B") + "]}]}");
		new RouteFinder(app(), "1", "2").findRoutes();
		assertEquals(1, MyApplication.routes.size());
		new RouteFinder(app(), "1", "4").findRoutes();
		assertTrue(MyApplication.routes.isEmpty());
		// With no route found, selectedRoute is set to -1 rather than left at 0.
		assertEquals(-1, MyApplication.selectedRoute);
	}

	static String station(int id, String line) {
		// The longitude grows by id/100, so each station gets its own point; station 3, for
		// example, sits at 10.03. The English name is blank.
		return "{\"station_id\":\"" + id + "\",\"station_name\":\"S" + id + "\",\"station_name_en\":\"\",\"line_id\":\"" + line
				+ "\",\"lat\":51.0,\"lon\":" + (10 + id / 100.0) + ",\"next_time\":60}";
	}

	@Test
	public void routeDataSurvivesItsJsonAndMissingOptionalKeys() throws Exception {
		new RouteFinder(app(), "1", "14").findRoutes();
		RouteData best = MyApplication.routes.get(0);
		RouteData copy = new RouteData();
		// Round-trips the route through its JSON string; all derived fields must come back equal.
		copy.loadFromString(best.toJsonString());
		assertEquals(best.toJsonObject().toString(), copy.toJsonObject().toString());
		assertEquals(best.rawRoute, copy.rawRoute);
		assertEquals(best.travelTime, copy.travelTime);
		assertEquals(best.distance, copy.distance, 1e-9);
		assertEquals(best.diagramCounts, copy.diagramCounts);

		JSONObject stored = best.toJsonObject();
		// With "key" and "n" removed, fillFromJson must fall back to an empty key and a weight of
		// 1 while still reading the rest.
		stored.remove("key");
		stored.remove("n");
		RouteData old = new RouteData();
		old.fillFromJson(stored);
		assertEquals("", old.key);
		assertEquals(1, old.weight);
		assertEquals(best.routeTime, old.routeTime);
		assertEquals(best.diagramTotal, old.diagramTotal);
	}

	@Test
	public void localizerTakesKeyWithLanguageElseKey() throws Exception {
		MyApplication app = app();
		JSONObject airport = MyApplication.metroData.getJSONObject("airport");
		// An empty name_en counts as missing, so English falls back to the plain name.
		JSONObject noEnglish = new JSONObject("{\"name\":\"Nord\",\"name_en\":\"\"}");
		// A regional tag such as en_GB still counts as English.
		app.setLanguage("en_GB");
		assertTrue(app.isEnglish());
		assertEquals("Neustadt Airport", app.getLocalized(airport, "name"));
		assertEquals("Nord", app.getLocalized(noEnglish, "name"));
		// A key with no English variant is returned as it stands.
		assertEquals("NSX", app.getLocalized(airport, "iata"));
		app.setLanguage("de");
		assertFalse(app.isEnglish());
		assertEquals("Flughafen Neustadt", app.getLocalized(airport, "name"));
	}

	static StationAdapter filtered(StationAdapter adapter, String query) throws InterruptedException {
		// Filtering finishes asynchronously; the FilterListener flips a one-element array because
		// the lambda can only capture an effectively final variable, and waitFor polls that flag.
		boolean[] done = {false};
		adapter.getFilter().filter(query, count -> done[0] = true);
		waitFor("filtered '" + query + "'", () -> done[0]);
		return adapter;
	}

	static Set<String> ids(StationAdapter adapter) {
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject item = (JSONObject) adapter.getItem(i);
			// Line header rows have no station_id, so they are keyed as "line:" plus the line
			// name; comparing sets makes the checks independent of row order.
			ids.add(item.has("station_id") ? item.optString("station_id") : "line:" + item.optString("line_name"));
		}
		return ids;
	}

	@Test
	public void stationFilterMatchesPrefixesOfLocalAndEnglishNames() throws Exception {
		app().setLanguage("de");
		StationAdapter adapter = new StationAdapter(app(), R.layout.autocomplete_item);
		JSONArray lines = MyApplication.metroData.getJSONArray("jlines");
		// An empty query lists every line's header row plus each of its stations.
		int rows = lines.length();
		for (int i = 0; i < lines.length(); i++) {
			rows += lines.getJSONObject(i).getJSONArray("stations").length();
		}
		assertEquals(rows, filtered(adapter, "").getCount());
		// Row 0 is a line header and cannot be selected.
		assertFalse(adapter.isEnabled(0));
		// The match ignores case, and Marktplatz is listed under both lines, as stations 3 and 8.
		assertEquals(new HashSet<>(Arrays.asList("3", "8")), ids(filtered(adapter, "MARKT")));
		assertEquals(new HashSet<>(Arrays.asList("9", "13")), ids(filtered(adapter, "central")));
		// "square" is inside "Market|Square" but no prefix: nothing is listed
		assertEquals(0, filtered(adapter, "square").getCount());
	}

	static byte[] deflate(String text) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The try-with-resources close finishes the deflater, so the whole stream is written
		// before toByteArray reads it.
		try (DeflaterOutputStream out = new DeflaterOutputStream(body)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return body.toByteArray();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void compressedJsonRequestInflatesAndReportsBadBodies() throws Exception {
		List<Object> answers = new ArrayList<>();
		CompressedJsonRequest request = new CompressedJsonRequest(0, "https://api.example/fs/x/NSX/0?p=0",
				(Response.Listener<JSONObject>) answers::add, error -> answers.add(error));
		Response<Object> ok = request.parseNetworkResponse(new NetworkResponse(deflate("{\"x\":[{\"flight\":\"NX1\"}]}")));
		assertTrue(ok.isSuccess());
		assertEquals("NX1", ((JSONObject) ok.result).getJSONArray("x").getJSONObject(0).getString("flight"));

		Response<Object> notJson = request.parseNetworkResponse(new NetworkResponse(deflate("<html>busy</html>")));
		assertFalse(notJson.isSuccess());
		// An unparsable body yields an error response; delivering it must reach the error listener
		// once, as a VolleyError.
		request.deliverError(notJson.error);
		assertEquals(1, answers.size());
		assertTrue(answers.get(0) instanceof VolleyError);

		// A response with no data at all must also fail instead of succeeding with an empty
		// result.
		Response<Object> noBody = request.parseNetworkResponse(new NetworkResponse(200, null, false, 0, null));
		assertFalse(noBody.isSuccess());
	}

	@Test
	public void airportPagesAppendNextRowsAndTabsReload() throws Exception {
		launch();
		AirportListFragment airport = openTab(R.id.NavAirport, AirportListFragment.class);
		RecyclerView list = airport.getView().findViewById(R.id.list_recycler_view);
		waitFor("first page", () -> airport.items != null && airport.items.length() >= 12);
		// a next page that fails to load (asked for when a filter shrinks the list) is asked for
		// again at the list's next end
		TextView filter = airport.getView().findViewById(R.id.edittext_filter);
		// The filter change asks for the next page while the server property points at a closed
		// server, so that request fails; the property is restored right away so later requests
		// succeed.
		System.setProperty("metro.server", closedServer());
		filter.setText("NX100");
		System.setProperty("metro.server", server.getBaseUrl());
		View progress = airport.getView().findViewById(R.id.progressBar1);
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor("next page failed", () -> progress.getVisibility() == View.GONE);
		filter.setText("");
		idle();
		// The failed page added nothing, so the first page's 12 rows remain.
		assertEquals(12, airport.items.length());
		for (int pages = 2; pages <= 3; pages++) {
			int rows = pages * 12;
			list.scrollToPosition(airport.items.length() - 1);
			// Scrolling past the last row asks for the next page; pages hold 12 rows, so the list
			// grows to 24, then 36.
			list.scrollBy(0, 10);
			waitFor(pages + " pages", () -> airport.items.length() >= rows);
		}
		// 36 distinct flights show the appended pages repeat no rows.
		assertEquals(36, distinctFlights(airport.items));
		assertEquals(airport.items.length(), list.getAdapter().getItemCount());

		// a pull to refresh reloads the list's first page
		SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(airport.getView().findViewById(R.id.swiperefresh), "mListener");
		pull.onRefresh();
		// Fewer than 36 rows, starting again at NX100, shows the list was replaced by the first
		// page rather than appended to.
		waitFor("first page again", () -> airport.items.length() < 36 && airport.items.optJSONObject(0).optString("flight").equals("NX100"));

		TabHost tabs = airport.getView().findViewById(R.id.tabHost);
		// Tab 1 loads departures, which start at NX400, and the adapter must follow the new rows.
		tabs.setCurrentTab(1);
		waitFor("departures", () -> airport.items.optJSONObject(0).optString("flight").equals("NX400"));
		assertEquals(airport.items.length(), list.getAdapter().getItemCount());
		tabs.setCurrentTab(0);
		waitFor("arrivals again", () -> airport.items.optJSONObject(0).optString("flight").equals("NX100"));
	}

	static int distinctFlights(JSONArray rows) {
		Set<String> flights = new HashSet<>();
		for (int i = 0; i < rows.length(); i++) {
			flights.add(rows.optJSONObject(i).optString("flight"));
		}
		return flights.size();
	}

	@Test
	public void mapLocationUpdatesStopWhileTheAppIsStopped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted before launch so the map fragment can register for location
		// updates on start.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		launch();
		MetroMapFragment2 map = openTab(R.id.NavLocation, MetroMapFragment2.class);
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		assertTrue(locations.getLocationUpdateListeners().contains(map));
		// Stopping the activity must unregister the fragment; starting it again must register it
		// anew once posted work has run.
		controller.pause().stop();
		assertFalse(locations.getLocationUpdateListeners().contains(map));
		controller.start().resume();
		idle();
		assertTrue(locations.getLocationUpdateListeners().contains(map));
	}

	@Test
	public void routeFavouriteTogglesInAndOut() throws Exception {
		launch();
		MyApplication.fromStationId = "1";
		MyApplication.toStationId = "14";
		// Saving the route must add its key both to the in-memory favorites and to the "favs"
		// preference; a second click must remove it from both.
		post("route");
		View scheme = page(MetroMapFragment.class).getView();
		ViewPager pages = scheme.findViewById(R.id.bottom_panel).findViewById(R.id.pager);
		View save = pages.getChildAt(0).findViewById(R.id.btnFavorites);
		assertTrue(save.performClick());
		assertTrue(MyApplication.favorites.has("1-14-0"));
		assertTrue(new JSONObject(MyApplication.prefs.getString("favs", "{}")).has("1-14-0"));
		assertTrue(save.performClick());
		assertFalse(MyApplication.favorites.has("1-14-0"));
		assertFalse(new JSONObject(MyApplication.prefs.getString("favs", "{}")).has("1-14-0"));
	}

	@Test
	public void unpaidBillingKeepsAds() throws Exception {
		launch();
		View scheme = page(MetroMapFragment.class).getView();
		// Each purchase and restore attempt ends without payment, so the purchase flag stays false
		// and every ad view stays visible.
		click(scheme, R.id.remove_ads_button);
		DiscoverFragment info = openTab(R.id.NavInfo, DiscoverFragment.class);
		click(info.getView(), R.id.removeads_button);
		click(info.getView(), R.id.restore_button);
		assertFalse(MyApplication.prefs.getBoolean("removeadspurchased", false));
		assertEquals(View.VISIBLE, scheme.findViewById(R.id.remove_ads_button).getVisibility());
		assertEquals(View.VISIBLE, info.getView().findViewById(R.id.removeads_top_container).getVisibility());
		MetroMapFragment2 map = openTab(R.id.NavLocation, MetroMapFragment2.class);
		assertEquals(View.VISIBLE, map.adContainer.getVisibility());
	}
}
