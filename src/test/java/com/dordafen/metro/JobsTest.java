/*
 * Drives each feature end to end through real views: the app starts from its launcher intent via
 * AppTest, then the tests type into the station fields, tap the scheme and maps, click buttons and
 * dialog rows, and assert on the shared MyApplication state, preferences and started intents.
 * Helpers here simulate input: type waits for the asynchronous station filter, pick chooses a
 * drop-down row, touch and tap dispatch raw motion events, and startNext turns an intent the app
 * fired into a running activity kept in a list for teardown after each test.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dordafen.billing.RemoveAdsBilling;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** One test for each thing the app does, each started from the launcher activity. */
public class JobsTest extends AppTest {
	/**
	 * Controllers of activities started through startNext; the main activity's controller is
	 * closed separately by AppTest.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@After
	public void closeOpened() {
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
	}

	/** The activity the app asked to start last, started the way Android would. */
	<T extends Activity> T startNext(Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// consumed once; intents sent through the application context land on the application's
		// shadow instead, hence the second lookup.
		Intent next = shadowOf(activity()).getNextStartedActivity();
		if (next == null) {
			next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull("an activity was started", next);
		// Compares by class name, so starting any other activity fails here rather than later.
		assertEquals(type.getName(), next.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and visible, as a
		// real start would.
		ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
		opened.add(c);
		idle();
		return c.get();
	}

	static StationAdapter type(InstantAutoComplete input, String text) throws Exception {
		input.requestFocus();
		input.setText(text);
		StationAdapter adapter = (StationAdapter) input.getAdapter();
		// Filtering runs off the main thread, so this waits until the adapter has filtered for
		// exactly this text and found at least one row; String.valueOf turns a null lastFilter
		// into "null", which never matches. Text that matches nothing fails once waitFor gives up,
		// after 200 rounds of 25 ms sleep.
		waitFor("stations listed for '" + text + "'", () -> text.equals(String.valueOf(adapter.lastFilter)) && adapter.getCount() > 0);
		return adapter;
	}

	/**
	 * Linear scan over the current rows; null items are skipped and optString gives "" for a row
	 * without station_id, so neither can match.
	 */
	static int indexOf(StationAdapter adapter, String stationId) {
		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject item = (JSONObject) adapter.getItem(i);
			if (item != null && stationId.equals(item.optString("station_id"))) {
				return i;
			}
		}
		throw new AssertionError("station " + stationId + " not listed");
	}

	/** Types into a station input and picks the station from its drop-down list. */
	static void pick(InstantAutoComplete input, String text, String stationId) throws Exception {
		StationAdapter adapter = type(input, text);
		int position = indexOf(adapter, stationId);
		// The drop-down list view exists only while the popup is showing.
		input.showDropDown();
		assertTrue("drop-down shown", input.isPopupShowing());
		// the user taps the row in the drop-down list
		ListView list = ((android.widget.ListPopupWindow) ReflectionHelpers.getField(input, "mPopup")).getListView();
		// A fresh row view stands in for the tapped one, and the position doubles as the row id.
		list.performItemClick(adapter.getView(position, null, list), position, position);
		idle();
	}

	/**
	 * Down time and event time are both now with no meta state; recycle returns the event to the
	 * pool once it is dispatched.
	 */
	static void touch(View view, float x, float y, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Down and up at one point with no move in between is read as a tap; idle then runs what the
	 * tap posted.
	 */
	static void tap(View view, float x, float y) {
		touch(view, x, y, MotionEvent.ACTION_DOWN);
		touch(view, x, y, MotionEvent.ACTION_UP);
		idle();
	}

	InstantAutoComplete from() {
		return activity().findViewById(R.id.dropdown_from);
	}

	InstantAutoComplete to() {
		return activity().findViewById(R.id.dropdown_to);
	}

	/** Picks From Westbahnhof (1) and To Flughafen (14) in the toolbar. */
	void route() throws Exception {
		// Each pick asserts that its station is listed, so a changed name or id fails here before
		// any route assertion.
		pick(from(), "West", "1");
		pick(to(), "Flug", "14");
	}

	@Test
	public void startShowsToolbarOverFiveTabs() throws Exception {
		// The default launch is in German, so the From hint is "Von".
		MainIntroActivity a = launch();
		// The city data is already loaded once launch returns.
		assertTrue(MyApplication.metroData.has("metro"));
		assertEquals(View.GONE, a.findViewById(R.id.intro).getVisibility());
		assertTrue(from().isShown());
		assertTrue(to().isShown());
		assertEquals("Von", from().getHint().toString());
		BottomNavigationView nav = a.findViewById(R.id.bottomNav);
		ViewPager pager = tabs().getView().findViewById(R.id.container);
		int[] items = {R.id.NavLocation, R.id.NavInfo, R.id.NavRadar, R.id.NavAirport, R.id.NavHome};
		Class<?>[] pages = {MetroMapFragment2.class, DiscoverFragment.class, RadarFragment.class, AirportListFragment.class, MetroMapFragment.class};
		assertEquals(5, nav.getMenu().size());
		for (int i = 0; i < items.length; i++) {
			nav.setSelectedItemId(items[i]);
			idle();
			// The pager order differs from the menu order: i + 1 modulo 5 maps NavLocation to page
			// 1 through NavAirport to page 4, and NavHome, the fifth item, wraps to page 0.
			assertEquals((i + 1) % 5, pager.getCurrentItem());
			// The selected page is the one whose user-visible hint is set.
			assertTrue(page(pages[i].asSubclass(androidx.fragment.app.Fragment.class)).getUserVisibleHint());
		}
	}

	@Test
	public void stationSearchListsFavouritesAndClears() throws Exception {
		launch("en");
		InstantAutoComplete from = from();
		StationAdapter adapter = type(from, "mark");
		// In English, "mark" matches exactly two stations, with Market Square first.
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, null);
		assertEquals("Market Square", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertTrue(row.findViewById(R.id.addToFavorite).performClick());
		String id = ((JSONObject) adapter.getItem(0)).getString("station_id");
		// Favourite ids are stored in quotes inside the favStations string, so the quoted search
		// can't hit a longer id that merely contains this one.
		assertTrue(MyApplication.prefs.getString("favStations", "").contains("\"" + id + "\""));

		from.setText("");
		// With empty text the list holds more than the two matches and puts favourites first; row
		// 0 is not enabled, so it can't be picked, and the new favourite is row 1.
		waitFor("favourites first", () -> adapter.getCount() > 2 && "".equals(String.valueOf(adapter.lastFilter)));
		assertFalse(adapter.isEnabled(0));
		assertEquals(id, ((JSONObject) adapter.getItem(1)).getString("station_id"));

		// "Ostp" finds station 5 although the English field then shows "East Park", so the search
		// matches more than the shown name.
		pick(from, "Ostp", "5");
		assertEquals("5", MyApplication.fromStationId);
		assertEquals("East Park", from.getText().toString());

		from.requestFocus();
		idle();
		// Index 2 of the compound drawables is the right-hand one, the clear icon shown while the
		// field has focus and text.
		assertNotNull("clear icon", from.getCompoundDrawables()[2]);
		// A down event two pixels inside the right edge lands on the clear icon; the down alone
		// clears both the text and the chosen station.
		touch(from, from.getWidth() - 2, from.getHeight() / 2f, MotionEvent.ACTION_DOWN);
		idle();
		assertEquals("", from.getText().toString());
		assertEquals("", MyApplication.fromStationId);
	}

	@Test
	public void routeIsFoundShownSwappedAndCancelled() throws Exception {
		launch();
		// Picking both ends is enough to start the route search; no separate search button is
		// pressed.
		route();
		assertTrue(MyApplication.routes.size() >= 1);
		// The first and best route is selected as soon as routes are found.
		assertEquals(0, MyApplication.selectedRoute);
		View scheme = page(MetroMapFragment.class).getView();
		ViewPager pages = scheme.findViewById(R.id.bottom_panel).findViewById(R.id.pager);
		// The bottom panel has one page per found route.
		assertEquals(MyApplication.routes.size(), pages.getAdapter().getCount());
		View first = pages.getChildAt(0);
		RouteData best = MyApplication.routes.get(0);
		assertEquals(best.travelTime, ((TextView) first.findViewById(R.id.tviTime)).getText().toString());
		// The shown price is the single fare from the city data, the same on every route.
		assertEquals(MyApplication.metroData.getJSONObject("metro").getString("price"), ((TextView) first.findViewById(R.id.tviPrice)).getText().toString());
		// rawRoute lists station ids from start to end, so its first and last entries are the
		// picked From and To.
		assertEquals("1", best.rawRoute.get(0));
		assertEquals("14", best.rawRoute.get(best.rawRoute.size() - 1));
		assertEquals(View.VISIBLE, scheme.findViewById(R.id.reset_route_button).getVisibility());

		// the second route's page button shows that route's page and draws it
		assertTrue(MyApplication.routes.size() >= 2);
		click(first, R.id.b1);
		assertEquals(1, MyApplication.selectedRoute);
		assertEquals(1, pages.getCurrentItem());

		click(activity().findViewById(R.id.metro_toolbar_fragment), R.id.button_swap);
		// Swapping searches again in the background, so this waits until the best route starts at
		// the former To station, 14.
		waitFor("route swapped", () -> MyApplication.routes.size() > 0 && "14".equals(MyApplication.routes.get(0).rawRoute.get(0)));
		assertEquals("Flughafen", from().getText().toString());
		assertEquals("Westbahnhof", to().getText().toString());

		// Cancelling on a route page clears the selection and both fields and hides the reset
		// button.
		click(pages.getChildAt(0), R.id.linCancel);
		assertEquals(-1, MyApplication.selectedRoute);
		assertEquals("", from().getText().toString());
		assertEquals("", to().getText().toString());
		assertEquals(View.GONE, scheme.findViewById(R.id.reset_route_button).getVisibility());
	}

	@Test
	public void schemeTapOpensStationPopupAndPanel() throws Exception {
		launch();
		MetroMapFragment scheme = page(MetroMapFragment.class);
		com.qozix.tileview.TileView map = scheme.mapView;
		// Universität (7) has its hot spot around (1000, 450) on the scheme
		float x = 1000 * map.getScale() - map.getScrollX();
		float y = 450 * map.getScale() - map.getScrollY();
		tap(map, x, y);
		// The popup title shows both names while the From field below receives only "Universität".
		assertEquals("Universität / University", ((TextView) scheme.getView().findViewById(R.id.station_name)).getText().toString());
		RouteInfoCard popup = scheme.stationPopup;
		assertNotNull(popup);
		assertTrue(popup.fromButton.isShown());
		assertTrue(popup.fromButton.performClick());
		idle();
		assertEquals("7", MyApplication.fromStationId);
		assertEquals("Universität", from().getText().toString());
	}

	@Test
	public void favouriteRouteIsSavedListedAndSwipedAway() throws Exception {
		launch();
		route();
		// Saving stores the pair under the key "1-14-0" in memory and in the favs preference, then
		// opens the favourites screen.
		click(page(MetroMapFragment.class).getView(), R.id.to_favorites_button);
		assertTrue(MyApplication.favorites.has("1-14-0"));
		assertTrue(MyApplication.prefs.getString("favs", "").contains("1-14-0"));
		// The favourites screen is started through the app, so it is built from the intent the
		// save fired.
		MainFav fav = startNext(MainFav.class);
		RecyclerView list = fav.findViewById(R.id.recyclerView);
		assertEquals(1, list.getAdapter().getItemCount());
		View row = list.getChildAt(0);
		assertEquals("Westbahnhof", ((TextView) row.findViewById(R.id.favFrom)).getText().toString());
		// swipe the row to the right
		float y = row.getTop() + row.getHeight() / 2f;
		// A down near the left edge and ten moves of a tenth of the width each, ending with an up
		// at the full width, sweep the row rightward across the list.
		touch(list, 10, y, MotionEvent.ACTION_DOWN);
		for (int i = 1; i <= 10; i++) {
			touch(list, 10 + i * list.getWidth() / 10f, y, MotionEvent.ACTION_MOVE);
		}
		touch(list, list.getWidth(), y, MotionEvent.ACTION_UP);
		// Deletion may finish after an animation, so the test waits for it.
		waitFor("favourite deleted", () -> !MyApplication.favorites.has("1-14-0"));
		// Once the only favourite is gone the stored preference is the empty JSON object.
		assertEquals("{}", MyApplication.prefs.getString("favs", ""));
	}

	@Test
	public void mapShowsMarkersAndOpensStation() throws Exception {
		launch();
		MetroMapFragment2 map = openTab(R.id.NavLocation, MetroMapFragment2.class);
		int located = 0;
		// Counts the stations whose latitude is not 0, the number of markers the map is expected
		// to place.
		for (java.util.Iterator<String> ids = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys(); ids.hasNext(); ) {
			located += MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(ids.next()).optDouble("lat") != 0 ? 1 : 0;
		}
		// Copied into a final local so the lambda below can read it.
		int stations = located;
		waitFor("station markers", () -> map.stationMarkers.size() == stations);
		com.google.android.gms.maps.model.Marker marker = (com.google.android.gms.maps.model.Marker) map.stationMarkers.get("13");
		// The projection turns the marker's position into pixels on the map view.
		android.graphics.Point spot = map.infoWindowMap.getProjection().toScreenLocation(marker.getPosition());
		// The tap goes 4 px above the marker's anchor point, onto its icon.
		tap(map.infoWindowFragment.getView(), spot.x, spot.y - 4);
		assertEquals("Hauptbahnhof / Central Station", map.stationNameView.getText().toString());
		assertTrue(map.stationNameView.isShown());
		click(map.getView(), R.id.goNav);
		JSONObject shown = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject("13");
		Uri walk = shadowOf(activity()).getNextStartedActivity().getData();
		// The directions intent carries the station as "lat,lon" in its destination parameter.
		assertEquals(shown.getDouble("lat") + "," + shown.getDouble("lon"), walk.getQueryParameter("destination"));
		click(map.getView(), R.id.mode1);
		// The first mode button switches the map to hybrid.
		assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID, map.infoWindowMap.getMapType());
	}

	@Test
	public void offlineMapDownloadsAndShowsStations() throws Exception {
		launch();
		MetroMapFragment2 map = openTab(R.id.NavLocation, MetroMapFragment2.class);
		// a download that fails keeps the map as it is and offers the download again
		System.setProperty("metro.server", closedServer());
		// The event starts a download of the offline map.
		post("offline-watch");
		waitFor("download failed", () -> map.downloadButton.getVisibility() == View.VISIBLE);
		// Restored before the second download so it reaches the stub server; AppTest.close
		// restores it after each test too.
		System.setProperty("metro.server", server.getBaseUrl());
		// The failed download left the map in its online mode.
		assertFalse(map.offlineMode);
		click(map.getView(), R.id.mode2);
		// Switching modes alone doesn't create the file; only the download below does.
		assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("offline.map").exists());
		post("offline-watch");
		waitFor("offline map downloaded", () -> ((MyApplication) RuntimeEnvironment.getApplication()).hasOfflineMap());
		// Station overlays are added only after the downloaded map has loaded.
		waitFor("stations on the offline map", () -> map.stationOverlays.size() > 0);
		assertEquals(View.GONE, map.offlineBanner.getVisibility());
	}

	@Test
	public void infoTabOpensPagesShareAndDiscoverMore() throws Exception {
		launch();
		DiscoverFragment info = openTab(R.id.NavInfo, DiscoverFragment.class);
		View root = info.getView();
		ViewPager images = root.findViewById(R.id.pager);
		// The info tab's image pager has three pages.
		assertEquals(3, images.getAdapter().getCount());
		assertTrue(root.findViewById(R.id.discover_more).isShown());
		assertEquals("Stadtführer Neustadt", ((TextView) root.findViewById(R.id.discovermore_title)).getText().toString());

		click(root, R.id.lines_button);
		MainInfoText lines = startNext(MainInfoText.class);
		ShadowWebView web = shadowOf((WebView) lines.findViewById(R.id.article_body));
		String text1 = MyApplication.metroData.getJSONObject("metro_texts").getString("text1");
		// The lines page loads the city's text1 into its web view as HTML data.
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains(text1));

		click(root, R.id.privacy_policy_button);
		// Each getNextStartedActivity consumes one intent, so this reads the privacy intent and
		// not the earlier lines one.
		Intent privacy = shadowOf(activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertTrue(privacy.getDataString().startsWith("https://"));

		click(root, R.id.share_button);
		Intent share = shadowOf(activity()).getNextStartedActivity();
		// Sharing goes through a chooser, not a direct share intent.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());

		click(root, R.id.discover_more_button);
		DiscovermoreActivity more = startNext(DiscovermoreActivity.class);
		com.qozix.tileview.TileView world = more.findViewById(R.id.discovermore_map);
		// One marker per place on the discover-more map, three in all.
		assertEquals(3, world.getMarkerLayout().getChildCount());
	}

	@Test
	public void settingsSwitchLanguageAndTheme() throws Exception {
		launch("en");
		assertEquals("From", from().getHint().toString());
		DiscoverFragment info = openTab(R.id.NavInfo, DiscoverFragment.class);
		click(info.getView(), R.id.about_button);
		// Row 1 of the language list is German.
		chooseInDialog(1); // de
		assertEquals("de", MyApplication.prefs.getString("lang", ""));
		// Lets the work posted by the language change run before the hint is read.
		idle();
		assertEquals("Von", ((TextView) activity().findViewById(R.id.dropdown_from)).getHint().toString());

		// The info page is looked up again after each dialog rather than reused.
		info = openTab(R.id.NavInfo, DiscoverFragment.class);
		click(info.getView(), R.id.themes_button);
		// Row 2 of the theme list is dark, stored as "2" and applied as night mode YES.
		chooseInDialog(2); // dark
		assertEquals("2", MyApplication.prefs.getString("theme", ""));
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

		info = openTab(R.id.NavInfo, DiscoverFragment.class);
		click(info.getView(), R.id.rate_button);
		MaterialDialog rate = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		// with no app store to open, rating still ends the prompts
		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(rate.getActionButton(DialogAction.POSITIVE).performClick());
		idle();
		// The dialog closes and the prompts stay off, even though no store screen could open.
		assertFalse(rate.isShowing());
		assertTrue(activity().getSharedPreferences("APP_RATER", Context.MODE_PRIVATE).getBoolean("DISABLED", false));
		JSONObject data = MyApplication.metroData;
		// A long press on the about button reloads the city data into a new object.
		assertTrue(info.getView().findViewById(R.id.about_button).performLongClick());
		idle();
		// Compares references, so only a newly loaded object passes, not a changed old one.
		assertTrue(MyApplication.metroData != data && MyApplication.metroData.has("metro"));
	}

	static void chooseInDialog(int position) {
		// The language and theme lists both come up as AppCompat alert dialogs.
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = dialog.getListView();
		// Clicks the row through the list's item-click listener, as a tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	@Test
	public void paidRemoveAdsHidesAds() throws Exception {
		launch();
		View scheme = page(MetroMapFragment.class).getView();
		// Ads are offered until a purchase is recorded.
		assertEquals(View.VISIBLE, scheme.findViewById(R.id.remove_ads_button).getVisibility());
		// Makes the billing report a completed purchase; AppTest.close resets it after the test.
		RemoveAdsBilling.setPaidForTest(true);
		DiscoverFragment info = openTab(R.id.NavInfo, DiscoverFragment.class);
		// The purchase is bought from the info tab, yet the scheme page on another tab must hide
		// its ads too.
		click(info.getView(), R.id.removeads_button);
		assertTrue(MyApplication.prefs.getBoolean("removeadspurchased", false));
		assertEquals(View.GONE, scheme.findViewById(R.id.remove_ads_button).getVisibility());
		// The banner holder is hidden as well as the button.
		assertEquals(View.GONE, scheme.findViewById(R.id.bannerAdHolder).getVisibility());
		assertEquals(View.GONE, info.getView().findViewById(R.id.removeads_top_container).getVisibility());
	}

	@Test
	public void radarPlacesStationCardsAndOpensScheme() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.PASSIVE_PROVIDER);
		here.setLatitude(51.0);
		here.setLongitude(10.001);
		// The passive provider's last fix is the position the radar starts from.
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
		// a device with a rotation sensor and a back camera
		SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera 0 is registered as facing back.
		ShadowCamera.addCameraInfo(0, back);
		launch();
		RadarFragment radar = openTab(R.id.NavRadar, RadarFragment.class);
		// sensing stops while the app is in the background and starts again when it is back
		controller.pause();
		// Pausing releases the preview, and resuming builds a new one.
		assertNull(radar.cameraPreview);
		controller.resume();
		idle();
		CameraPreview preview = radar.cameraPreview;
		assertNotNull("camera preview", preview);
		// The fake surface never gets created on its own, so each callback is told by hand and the
		// preview opens the camera.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		assertNotNull(preview.camera);
		Camera.Parameters optics = preview.camera.getParameters();
		// The camera's horizontal view angle, set to 60 degrees here.
		optics.set("horizontal-view-angle", "60");
		preview.camera.setParameters(optics);
		SensorEvent north = SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(new float[] {0, 0, 0, 1, 0}).build();
		shadowOf(sensors).sendSensorEventToListeners(north);
		idle();
		ViewGroup cards = radar.getView().findViewById(R.id.markerLayer);
		// Stations in view get a card each in the marker layer.
		assertTrue(cards.getChildCount() > 0);
		RouteInfoCard nearest = null;
		for (int i = 0; i < cards.getChildCount(); i++) {
			RouteInfoCard card = (RouteInfoCard) cards.getChildAt(i);
			// Picks the card with the smallest distance.
			if (nearest == null || card.distance < nearest.distance) {
				nearest = card;
			}
		}
		assertEquals(View.VISIBLE, nearest.getVisibility());
		// Tapping a card switches to the scheme tab and opens that station's popup there, its id
		// taken from the card's tag.
		assertTrue(nearest.root.performClick());
		idle();
		assertEquals(R.id.NavHome, ((BottomNavigationView) activity().findViewById(R.id.bottomNav)).getSelectedItemId());
		assertEquals(nearest.root.getTag(), page(MetroMapFragment.class).stationPopup.data.getString("station_id"));
	}

	@Test
	public void airportListsFlightsPagesFiltersAndSwitchesTabs() throws Exception {
		launch();
		AirportListFragment airport = openTab(R.id.NavAirport, AirportListFragment.class);
		View root = airport.getView();
		RecyclerView list = root.findViewById(R.id.list_recycler_view);
		// Arrivals load in the background; the stub serves at least 12.
		waitFor("arrivals listed", () -> list.getAdapter().getItemCount() >= 12);
		assertEquals("NX100", airport.items.getJSONObject(0).getString("flight"));
		assertTrue(((TextView) root.findViewById(R.id.dateView)).getText().length() > 0);

		((TextView) root.findViewById(R.id.edittext_filter)).setText("NX100");
		idle();
		// Filtering by flight number leaves exactly the one matching row.
		assertEquals(1, list.getAdapter().getItemCount());
		((TextView) root.findViewById(R.id.edittext_filter)).setText("");
		idle();

		((TabHost) root.findViewById(R.id.tabHost)).setCurrentTab(1);
		waitFor("departures listed", () -> airport.items != null && airport.items.length() > 0 && airport.items.optJSONObject(0).optString("flight").equals("NX400"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void stationSchemeOpensWithTiles() throws Exception {
		launch();
		MetroMapFragment scheme = page(MetroMapFragment.class);
		View panel = scheme.getView();
		// The point (1000, 700) on the scheme, scaled and scrolled like the tap above, selects the
		// station whose panel has a scheme button.
		tap(scheme.mapView, 1000 * scheme.mapView.getScale() - scheme.mapView.getScrollX(), 700 * scheme.mapView.getScale() - scheme.mapView.getScrollY());
		click(panel, R.id.scheme_button);
		SchemeActivity station = startNext(SchemeActivity.class);
		// The scheme screen is titled with the station's name.
		assertEquals("Marktplatz", station.getTitle().toString());
		com.qozix.tileview.TileView tiles = station.schemeView;
		// The view must be laid out first, since a zero-sized bitmap can't be created.
		assertTrue(tiles.getWidth() > 0);
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(tiles.getWidth(), tiles.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		tiles.draw(new android.graphics.Canvas(bitmap));
		waitFor("tiles loaded", () -> {
			tiles.draw(new android.graphics.Canvas(bitmap));
			// Masks out alpha and keeps RGB; the wait loops until the pixel at (5, 5) shows one of
			// the two expected shades.
			int shade = bitmap.getPixel(5, 5) & 0xffffff;
			// Tiles load asynchronously through the bitmap provider, so the view is redrawn on
			// each check until they arrive.
			return shade == 0xe8e8f0 || shade == 0xd0d8e8;
		});
	}
}
