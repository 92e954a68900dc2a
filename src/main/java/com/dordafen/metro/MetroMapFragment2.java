/*
 * Shows the metro network over a Google map or, in offline mode, over a mapsforge map read from a
 * downloaded "offline.map" file, and drives station selection, route display, favorites, ads and
 * the offline-map download. drawLines rebuilds every marker, polyline and offline station overlay
 * from MyApplication.metroData and the selected route, so most state changes end in a direct or
 * delayed drawLines call. Station taps go through selectStation or showStationInfo into
 * showStation, which fills the sliding panel; the from/to buttons store ids in MyApplication and
 * post events. Other screens are coordinated through EventBus messages handled in onMessageEvent,
 * received only between onStart and onStop.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.appolica.interactiveinfowindow.InfoWindow;
import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.appolica.interactiveinfowindow.fragment.MapInfoWindowFragment;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.layers.MyLocationOverlay;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;

import com.dordafen.metro.overlay.StationOverlay;

public class MetroMapFragment2 extends Fragment implements InfoWindowManager.WindowShowListener, GoogleMap.OnMarkerClickListener, ActivityCompat.OnRequestPermissionsResultCallback, LocationListener, Observer {

    static String TAG = "map";

    private InfoWindowManager infoWindowManager;

    private Context appContext;

    Button modeButton0;
    Button modeButton1;
    Button modeButton2;
    public MyApplication app;
    /**
     * Set when location permission is refused; the next "location" event shows the rationale
     * dialog once and clears it.
     */
    private boolean pendingPermissionDialog = false;
    /**
     * Guards startLocationUpdates so the permission request is made at most once per fragment
     * instance; after a refusal, later calls return without asking again.
     */
    private boolean permissionRequested = false;

    /**
     * Station the from/to buttons act on; set by selectStation, showStation and showStationInfo,
     * and unlike selectedStationId it is not cleared when the panel hides.
     */
    private String currentStationId;

    GoogleMap infoWindowMap = null;
    View rootView;

    /**
     * Map mode picked by the buttons: 0 is the normal Google map, 1 the hybrid Google map, 2 the
     * offline mapsforge map. updateModeButtons wraps 3 back to 0.
     */
    int modeIndex = 0;

    String travelMode = "walking";

    /**
     * Small Google map inside the sliding panel; null until its getMapAsync callback runs, so
     * showStation skips the camera move until then and the callback shows the pending station
     * again.
     */
    private GoogleMap panelMap;

    public void onTabClose(){

    }

    /**
     * Maps station_id to its Google Marker; cleared and refilled by each drawLines, and read by
     * the setFrom/setTo and openonmap handlers to find the marker to select.
     */
    HashMap stationMarkers = new HashMap();

    LinearLayout offlineBanner;
    Button downloadButton;
    ProgressBar downloadProgress;

    /**
     * Stores the current station as the route origin and announces it as "setFrom.<id>", which
     * this fragment also receives and uses to show the station again with its buttons hidden; then
     * it tries to build a route.
     */
    private final View.OnClickListener setFromClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MyApplication.fromStationId = currentStationId;
            EventBus.getDefault().post(new MessageEvent("setFrom."+ MyApplication.fromStationId));
            startRoute();
        }
    };
    /**
     * Same as the origin listener, but for the destination, posting "setTo.<id>".
     */
    private final View.OnClickListener setToClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MyApplication.toStationId = currentStationId;
            EventBus.getDefault().post(new MessageEvent("setTo."+ MyApplication.toStationId));
            startRoute();
        }
    };

    /**
     * Saves the selected route as a favorite when one is selected, then opens the favorites screen
     * in every case, even with no route selected.
     */
    private final View.OnClickListener favoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (MyApplication.selectedRoute >= 0) {
                // Favorites are read lazily from the "favs" preference; unreadable JSON is logged
                // and replaced by an empty object so the put below still has a target.
                if (MyApplication.favorites == null) {
                    try {
                        MyApplication.favorites = new JSONObject(MyApplication.prefs.getString("favs", "{}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (MyApplication.favorites == null) {
                        MyApplication.favorites = new JSONObject();
                    }
                }
                Integer routeIndex = MyApplication.selectedRoute;
                // Key built from origin, destination and route index, e.g. from "12", to "34",
                // route 1 gives "12-34-1". An existing key is left alone, so saving the same route
                // twice keeps the first timestamp.
                String favKey = String.format("%s-%s-%d", MyApplication.fromStationId, MyApplication.toStationId, routeIndex);
                if (!MyApplication.favorites.has(favKey)) {
                    try {
                        // Serializing and reparsing yields a new JSONObject, so adding "n" (the
                        // save time in milliseconds) changes only the copy; the whole favorites
                        // object is then written back to "favs" and committed synchronously.
                        JSONObject favorite = new JSONObject(MyApplication.routes.get(MyApplication.selectedRoute).toJsonObject().toString());
                        favorite.put("n", System.currentTimeMillis());
                        MyApplication.favorites.put(favKey, favorite);
                        MyApplication.prefsEditor.putString("favs", MyApplication.favorites.toString());
                        MyApplication.prefsEditor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            Intent intent = new Intent(getContext(), MainFav.class);
            getActivity().startActivityForResult(intent, MainIntroActivity.FAVORITES_REQUEST);
        }
    };

    /**
     * Info window currently open over the Google map; selectStation hides it before creating the
     * next one, and the route and panel handlers hide it too.
     */
    InfoWindow stationInfoWindow;

    LinearLayout slidingPanelContent;
    LinearLayout adContainer;
    TextView lineNameView;
    TextView lineBadgeView;
    TextView stationNameView;
    TextView workingHoursView;
    TextView stationNoteView;
    LinearLayout distanceLayout;
    TextView distanceView;
    Button schemeButton;
    LinearLayout crossLinesContainer;
    LinearLayout crossLinesList;

    /**
     * Fills the sliding panel for one station id (names, line badge, note, working hours, crossing
     * lines, distance, scheme button and panel map), then collapses the panel into view. Station
     * and line are read from metroData under "metro.stations" and "metro.lines"; a missing key
     * throws a JSONException, which is logged and skips every step after it.
     */
    private void showStation(String id){

        try {
            this.currentStationId = id;
            // Both ids are set: selectedStationId feeds the panel's navigation, mini-map and
            // show-on-map actions, currentStationId the from/to buttons.
            this.selectedStationId = id;

            JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
            stationNameView.setText(app.getLocalized(station, "station_name"));

            app.applyLineStyle(station.getString("line_id"), lineBadgeView);

            JSONObject line = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(station.getString("line_id"));
            lineNameView.setText(app.getLocalized(line, "line_name"));

            // In a non-English locale a non-empty English name is appended; "/|" becomes "/" and
            // any other "|" a space, so "A/|B|C" is shown as "A/B C".
            if (!app.isEnglish() && station.getString("station_name_en").length() > 0){
                String eng_name = station.getString("station_name_en").replace("/|", "/").replace("|", " ");
                stationNameView.setText(stationNameView.getText() + " / " + eng_name);
            }

            // A "d" value of 1 shows the station's localized "d_msg" note; any other value hides
            // the note. getInt throws when "d" is absent, which ends the method there.
            if (station.getInt("d") == 1){
                stationNoteView.setText(app.getLocalized(station, "d_msg"));
                stationNoteView.setVisibility(View.VISIBLE);
            }else{
                stationNoteView.setVisibility(View.GONE);
            }

            // Icons indexed by a line's "line_icon" value; an index past the last of the seven
            // entries falls back to entry 0.
            ArrayList<Drawable> lineImages = new ArrayList<Drawable>();
            lineImages.add(getResources().getDrawable(R.drawable.metro_z));

            lineImages.add(getResources().getDrawable(R.drawable.metro_s));
            lineImages.add(getResources().getDrawable(R.drawable.metro_j));
            lineImages.add(getResources().getDrawable(R.drawable.metro_ss));
            lineImages.add(getResources().getDrawable(R.drawable.metro_m));
            lineImages.add(getResources().getDrawable(R.drawable.metro_r));
            lineImages.add(getResources().getDrawable(R.drawable.metro_b));

            try{
                // Empty station "wo"/"wc" values fall back to the line's "line_wo"/"line_wc". Each
                // is split at ":" into hour and minute, so "05:30" and "23:45" pass 5, 30, 23, 45
                // to the R.string.til format. A malformed value throws inside this inner try,
                // which only hides the hours row.
                String wo = station.getString("wo");
                String wc = station.getString("wc");
                if (wo.length() == 0) wo = line.getString("line_wo");
                if (wc.length() == 0) wc = line.getString("line_wc");
                if (wo.length() > 0 && wc.length() > 0){
                    String[] workingFrom = wo.split(":");
                    String[] workingTo = wc.split(":");
                    workingHoursView.setText(
                            String.format(getString(R.string.til), Integer.parseInt(workingFrom[0]), Integer.parseInt(workingFrom[1]), Integer.parseInt(workingTo[0]), Integer.parseInt(workingTo[1])));
                    workingHoursView.setVisibility(View.VISIBLE);
                }else{
                    workingHoursView.setVisibility(View.GONE);
                }
            }catch(Exception e) {
                e.printStackTrace();
                workingHoursView.setVisibility(View.GONE);
            }

            try{
                if (station.has("cross")){
                    // Rows from the previous station are removed first; then each id in the
                    // "cross" array adds one row with that station's localized name, its line
                    // name, badge and icon.
                    crossLinesList.removeAllViews();
                    crossLinesContainer.setVisibility(View.VISIBLE);
                    for (int i = 0; i< station.getJSONArray("cross").length(); i++){
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View crossLineRow  = inflater.inflate(R.layout.cross_lines_row, null);
                        TextView crossStation = (TextView)crossLineRow.findViewById(R.id.stationName);
                        TextView crossLineBadge = (TextView)crossLineRow.findViewById(R.id.lineBadge);
                        TextView crossLineName = (TextView)crossLineRow.findViewById(R.id.lineName);
                        ImageView crossLineIcon = (ImageView)crossLineRow.findViewById(R.id.lineIcon);

                        JSONObject crossingStation = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(station.getJSONArray("cross").getString(i));
                        JSONObject crossingLine = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(crossingStation.getString("line_id"));
                        crossLineName.setText(app.getLocalized(crossingLine, "line_name"));
                        app.applyLineStyle(crossingStation.getString("line_id"), crossLineBadge);

                        crossStation.setText(app.getLocalized(crossingStation, "station_name"));
                        // A crossing row gets the crossing station's English name as a suffix
                        // when it has one.
                        if (!app.isEnglish() && crossingStation.getString("station_name_en").length() > 0){
                            String eng_name = crossingStation.getString("station_name_en").replace("/|", "/").replace("|", " ");
                            crossStation.setText(crossStation.getText() + " / " + eng_name);
                        }

                        if (crossingLine.has("line_icon")) {
                            int lineIcon = crossingLine.getInt("line_icon");
                            // For example a "line_icon" of 9 uses entry 0. A crossing line without
                            // "line_icon" keeps the row's layout image.
                            if (lineIcon >= lineImages.size()) lineIcon = 0;
                            crossLineIcon.setImageDrawable(lineImages.get(lineIcon));
                        }

                        crossLinesList.addView(crossLineRow);
                    }
                }else{
                    crossLinesContainer.setVisibility(View.GONE);
                }

                double lat = station.getDouble("lat");
                double lng = station.getDouble("lon");

                // Zooms the panel map to the station at level 17; skipped while that map is not
                // ready, and its ready callback then shows selectedStationId again.
                if (panelMap!=null) {
                    panelMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
                }

                // Distance stays 0 when either station coordinate is zero or no location is known
                // yet, and a 0 result hides the distance row. distanceTo gives metres, which
                // app.formatDistance turns into text.
                double distance = 0D;

                if (lat!=0 && lng!=0 && this.app.lastLocation != null){
                    Location loc = new Location("");
                    loc.setLatitude(lat);
                    loc.setLongitude(lng);
                    distance = loc.distanceTo(this.app.lastLocation);
                }

                if (distance > 0){
                    distanceView.setText(this.app.formatDistance(distance));
                    distanceLayout.setVisibility(View.VISIBLE);
                }else{
                    distanceLayout.setVisibility(View.GONE);
                }

                // The scheme button shows only when "scheme" is present and equals 1; its listener
                // opens SchemeActivity with the station's "station_id" as the "id" extra.
                if (station.has("scheme") && station.getInt("scheme") == 1){
                    schemeButton.setVisibility(View.VISIBLE);
                    schemeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), SchemeActivity.class);

                            try {
                                intent.putExtra("id", station.getString("station_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            getActivity().startActivity(intent);
                        }
                    });
                }else{
                    schemeButton.setVisibility(View.GONE);
                }

                // Reached only when every lookup above succeeded; a station with bad data leaves
                // the panel in its previous state.
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

            }catch(JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    SlidingUpPanelLayout slidingPanel;

    /**
     * With both ids set, a RouteFinder runs for them. With either missing and a route still
     * selected, the route is reset: "resetRoute" is posted, selectedRoute becomes -1 and lines are
     * redrawn for all stations. "routeComplited" is posted in every case; its handler shows or
     * hides the route controls according to selectedRoute.
     */
    public void startRoute(){
        if (MyApplication.fromStationId.length() > 0 && MyApplication.toStationId.length() > 0){
            RouteFinder route = new RouteFinder(getContext(), MyApplication.fromStationId, MyApplication.toStationId);
            route.findRoutes();
        }else{
            if (MyApplication.selectedRoute >= 0) {
                EventBus.getDefault().post(new MessageEvent("resetRoute"));
                MyApplication.selectedRoute = -1;
                drawLines();
            }
        }
        EventBus.getDefault().post(new MessageEvent("routeComplited"));
    }

    /**
     * Station whose details the sliding panel shows; set to null wherever the panel is hidden, and
     * the navigation button does nothing while it is null.
     */
    String selectedStationId;
    /**
     * Opens a RouteInputFragment info window over the marker and fills the sliding panel for its
     * station. The marker's snippet carries the station_id, as set by drawLines, so the marker
     * must be one drawLines created.
     */
    final void selectStation(Marker marker, boolean animated){
        try {
            // The network data is loaded first when metroData is null or lacks "metro", since
            // every lookup below reads it.
            if((MyApplication.metroData==null) || (!MyApplication.metroData.has("metro"))){
                app.loadMetroData(false);
            }

            // Only one info window is open at a time: the old one and the panel are hidden before
            // the new window is built.
            if (stationInfoWindow != null){
                infoWindowManager.hide(stationInfoWindow, false);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                selectedStationId = null;
            }
            // An offset of 0,0 anchors the window at the marker itself.
            InfoWindow.MarkerSpecification infoWindowPosition = new InfoWindow.MarkerSpecification(0, 0);

            stationInfoWindow = new InfoWindow(marker, infoWindowPosition, new RouteInputFragment());

            infoWindowManager.show(stationInfoWindow, animated);

            currentStationId = marker.getSnippet();
            if (routeOverlay != null)
                routeOverlay.remove();

            JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(currentStationId);

            // The English name goes in the window's subtitle, cleaned the same way as in
            // showStation; the subtitle is cleared in English or when that name is empty.
            if (app.isEnglish() || station.getString("station_name_en").length() == 0){
                ((RouteInputFragment)stationInfoWindow.getWindowFragment()).setSubtitle(null);
            }else{
                String eng_name = station.getString("station_name_en").replace("/|", "/").replace("|", " ");
                ((RouteInputFragment)stationInfoWindow.getWindowFragment()).setSubtitle(eng_name);
            }

            ((RouteInputFragment)stationInfoWindow.getWindowFragment()).setLabels(app.getLocalized(station, "station_name"));

            // For a "d" value of 1 the from/to buttons are hidden and the subtitle is replaced by
            // the "d_msg" note.
            if (station.getInt("d") == 1){
                ((RouteInputFragment)stationInfoWindow.getWindowFragment()).hideContainer();
                ((RouteInputFragment)stationInfoWindow.getWindowFragment()).setSubtitle(app.getLocalized(station, "d_msg"));
            }else{
                ((RouteInputFragment)stationInfoWindow.getWindowFragment()).showContainer();
            }

            // The panel is filled with the id read from the JSON, which matches the snippet for
            // markers made by drawLines.
            showStation(station.getString("station_id"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the camera just north of the tapped marker, selects it and points the window's buttons
     * at the from/to listeners. Returning true consumes the tap, so the map neither opens its own
     * info window nor moves the camera on its own.
     */
    @Override
    public boolean onMarkerClick(Marker marker){
        // Truncated to a whole level so the shift below halves exactly with each zoom step.
        int zoom = (int) infoWindowMap.getCameraPosition().zoom;
        // shift the camera north so the info window above the marker fits on screen
        double y = 90;
        // The shift is 90 / 2^zoom degrees of latitude: at zoom 14 that is 90 / 16384, about
        // 0.0055 degrees, and at zoom 10 about 0.088 degrees.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude + y / Math.pow(2, zoom),
                                                                    marker.getPosition().longitude), zoom);
        infoWindowMap.moveCamera(cameraUpdate);

        // Opened without animation because the camera has just jumped.
        selectStation(marker, false);
        ((RouteInputFragment)stationInfoWindow.getWindowFragment()).fromButton.setText(R.string.route_set_from);
        ((RouteInputFragment)stationInfoWindow.getWindowFragment()).toButton.setText(R.string.route_set_to);

        ((RouteInputFragment)stationInfoWindow.getWindowFragment()).fromButton.setOnClickListener(setFromClickListener);
        ((RouteInputFragment)stationInfoWindow.getWindowFragment()).toButton.setOnClickListener(setToClickListener);
        return true;
    }

    /**
     * Context saved at attach time; loadRewardedAd falls back to it when getContext returns null.
     */
    private Context attachedContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.attachedContext = context;
    }

    @Override
    public void onWindowShowStarted(InfoWindow infoWindow) {
    }

    @Override
    public void onWindowShown(InfoWindow infoWindow) {
    }

    @Override
    public void onWindowHideStarted(InfoWindow infoWindow) {
    }

    @Override
    public void onWindowHidden(InfoWindow infoWindow) {
    }

    /**
     * Slide-down route pager, set up in onActivityCreated and driven by the route events in
     * onMessageEvent.
     */
    private SlideDownView slideDownView;

    ImageButton resetRouteButton;
    private ImageButton removeAdsButton;

    MapInfoWindowFragment infoWindowFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map2, container, false);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means events posted while the fragment is
        // stopped never reach it.
        EventBus.getDefault().register(this);
        // Location updates that were running when the fragment stopped start again.
        if (locationUpdatesOn) startLocationUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Updates are removed but locationUpdatesOn stays true, so onStart requests them again.
        if (locationUpdatesOn) locationManager.removeUpdates(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The offline maps' layers, tile caches and map files are released with the fragment.
        if (mainMapView != null) mainMapView.destroyAll();
        if (miniMapView != null) miniMapView.destroyAll();
    }

    protected LocationManager locationManager;
    // Set once location updates run; they are removed while the fragment is stopped.
    private boolean locationUpdatesOn = false;

    /**
     * Finds and wires every view once the view hierarchy exists: sliding panel, panel map, ads,
     * buttons, offline banner, slide-down pager, the main info-window map and the mode buttons.
     * app and appContext, read by many handlers, are set here. The mode buttons come last so the
     * final updateModeButtons call and the offline check can use everything wired above.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView = getView();
        app = (MyApplication) this.getContext().getApplicationContext();

        slidingPanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        slidingPanelContent = (LinearLayout) rootView.findViewById(R.id.sliding_content);

        // The panel starts hidden and appears only once a station is shown.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(TAG, "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i(TAG, "onPanelStateChanged " + newState);
                // On expansion while offline, the mini-map is created on first need and centred at
                // zoom 17 on selectedStationId; without an offline map file initOfflineMiniMap
                // leaves miniMapView null and nothing is shown. Online, the mini-map is hidden.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED){
                    if (!app.isOnline(appContext)){
                        if (miniMapView==null) initOfflineMiniMap();

                        if (miniMapView!=null){
                            try {
                                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(selectedStationId);
                                double lat = station.getDouble("lat");
                                double lng = station.getDouble("lon");
                                miniMapView.setCenter(new org.mapsforge.core.model.LatLong(lat, lng));
                                miniMapView.setZoomLevel((byte) 17);
                                miniMapView.setVisibility(View.VISIBLE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }else if (miniMapView!=null){
                        miniMapView.setVisibility(View.GONE);
                    }
                }
                // Collapsing or hiding the panel hides the mini-map in either connection state.
                if ((newState == SlidingUpPanelLayout.PanelState.COLLAPSED || newState == SlidingUpPanelLayout.PanelState.HIDDEN)
                        && miniMapView!=null){
                    miniMapView.setVisibility(View.GONE);
                }
            }
        });
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.stationMap);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                panelMap = mMap;
                // When the panel map becomes ready after a station was already picked, that
                // station is shown again so its skipped camera move happens now.
                if (selectedStationId!=null && selectedStationId.length()>0) {
                    showStation(selectedStationId);
                }
                panelMap.getUiSettings().setZoomControlsEnabled(false);
            }
        });

        ImageButton closePanelButton = (ImageButton) rootView.findViewById(R.id.closePanel);
        try {
            closePanelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    selectedStationId = null;

                    // stationInfo exists only once the offline map was built; then the floating
                    // card and the info window are hidden too. The hide is wrapped so a failure
                    // there does not stop the second panel hide.
                    if (stationInfo!=null){
                        stationInfo.setVisibility(View.GONE);

                        try {
                            infoWindowManager.hide(stationInfoWindow, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    }
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
        }

        stationNameView = (TextView) rootView.findViewById(R.id.stationName);
        lineNameView = (TextView) rootView.findViewById(R.id.lineName);
        lineBadgeView = (TextView) rootView.findViewById(R.id.lineBadge);
        stationNoteView = (TextView) rootView.findViewById(R.id.stationNote);

        adContainer = (LinearLayout) rootView.findViewById(R.id.adContainer);

        workingHoursView = (TextView) rootView.findViewById(R.id.stationWorking);

        // The cast expects the layout to give the badge a GradientDrawable background; it starts
        // out red.
        GradientDrawable lineBadgeViewDrawable = (GradientDrawable) lineBadgeView.getBackground();
        lineBadgeViewDrawable.setColor(Color.RED);

        FrameLayout mainContent = (FrameLayout) rootView.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = new AdView(getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);

        // The banner uses MyApplication.bannerAdUnitId when that is non-empty.
        if(MyApplication.bannerAdUnitId!=null && MyApplication.bannerAdUnitId.length() > 0){
            adView.setAdUnitId(MyApplication.bannerAdUnitId);
        }else{
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        }
        adContainer.addView(adView);

        // A banner is requested only when the consent manager allows ads and the
        // "removeadspurchased" preference is not set; otherwise the container is hidden and no
        // request is made.
        if (MyApplication.consentManager.canRequestAds() && !MyApplication.prefs.getBoolean("removeadspurchased", false)){
            adView.loadAd(adRequest);
        }else{
            adContainer.setVisibility(View.GONE);
        }

        Button showOnMapButton = (Button) rootView.findViewById(R.id.routeSubmit);
        showOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SecondMapActivity with the panel's station as "active_station", which is
                // null when none is selected.
                Intent intent = new Intent(getContext(), SecondMapActivity.class);
                intent.putExtra("active_station", selectedStationId);
                getContext().startActivity(intent);
            }
        });



        schemeButton = (Button) rootView.findViewById(R.id.schemeButton);
        crossLinesContainer = (LinearLayout) rootView.findViewById(R.id.crossLinesContainer);
        crossLinesList = (LinearLayout) rootView.findViewById(R.id.crossLinesList);

        distanceLayout = (LinearLayout) rootView.findViewById(R.id.distanceLayout);
        distanceView = (TextView) rootView.findViewById(R.id.stationDistance);
        Button navButton = (Button) rootView.findViewById(R.id.goNav);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a Google Maps walking-directions link whose destination is the station's
                // "lat,lon", through whichever app handles the VIEW intent. Nothing happens while
                // no station is selected.
                if (selectedStationId!=null){
                    try {
                        JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(selectedStationId);
                        double lat = station.getDouble("lat");
                        double lng = station.getDouble("lon");

                        String query=lat+","+lng;

                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("https")
                                .authority("www.google.com")
                                .appendPath("maps")
                                .appendPath("dir")
                                .appendPath("")
                                .appendQueryParameter("api", "1")
                                .appendQueryParameter("travelmode", "walking")
                                .appendQueryParameter("destination", query);
                        String url = builder.build().toString();
                        Intent nav = new Intent(Intent.ACTION_VIEW);
                        nav.setData(Uri.parse(url));
                        startActivity(nav);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        resetRouteButton = (ImageButton) rootView.findViewById(R.id.resetBtn);
        // Raised above the map views and hidden until a route is shown.
        resetRouteButton.bringToFront();
        resetRouteButton.setVisibility(View.GONE);
        resetRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "resetRoute" is posted before the ids are cleared and "cancelRoute" after, so
                // the redraw run by the "cancelRoute" handler already sees selectedRoute -1 and
                // draws every station as part of the route.
                EventBus.getDefault().post(new MessageEvent("resetRoute"));
                MyApplication.fromStationId = "";
                MyApplication.toStationId = "";
                MyApplication.selectedRoute = -1;
                EventBus.getDefault().post(new MessageEvent("cancelRoute"));
            }
        });

        downloadProgress = (ProgressBar) rootView.findViewById(R.id.downloadProgress);
        // The drawable is mutated before tinting so the white filter stays on this bar instead of
        // changing a drawable shared with other bars.
        Drawable d = downloadProgress.getProgressDrawable().mutate();
        d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        downloadProgress.setProgressDrawable(d);
        downloadProgress.setVisibility(View.GONE);

        offlineBanner = (LinearLayout) rootView.findViewById(R.id.offlineBanner);
        offlineBanner.setVisibility(View.GONE);

        offlineBanner.bringToFront();

        downloadButton = (Button) rootView.findViewById(R.id.downloadButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The download and cancel buttons only post events; the "offline-watch" and
                // "offline-cancel" handlers do the work.
                EventBus.getDefault().post(new MessageEvent("offline-watch"));
            }
        });
        // After the remove-ads purchase the button gets the plain download label, since no
        // rewarded ad is shown first.
        if (MyApplication.prefs.getBoolean("removeadspurchased", false)) {
            downloadButton.setText(R.string.download);
        }

        cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent("offline-cancel"));
            }
        });

        // Reads the dismissal preference and may start loading the rewarded ad before the rest of
        // the views are set up.
        showOfflinePrompt();

        slideDownView = (SlideDownView) rootView.findViewById(R.id.slidedown);
        slideDownView.bringToFront();
        slideDownView.setup(mainContent, this, true);

        infoWindowFragment = (MapInfoWindowFragment) getChildFragmentManager().findFragmentById(R.id.infoWindowMap);
        infoWindowManager = infoWindowFragment.infoWindowManager();
        // Flinging the map hides the open info window.
        infoWindowManager.setHideOnFling(true);

        InfoWindowManager.ContainerSpecification containerSpec = new InfoWindowManager.ContainerSpecification(null);
        infoWindowManager.setContainerSpec(containerSpec);

        infoWindowFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                infoWindowMap = googleMap;
                int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, getResources().getDisplayMetrics());
                int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, getResources().getDisplayMetrics());
                // Padding of 20 dp at the top and 40 dp at the bottom shifts the map's controls
                // and camera centring inward by those amounts.
                infoWindowMap.setPadding(0, top, 0, bottom);
                infoWindowMap.getUiSettings().setZoomControlsEnabled(true);

                // Marker taps on the main map go to onMarkerClick.
                googleMap.setOnMarkerClickListener(MetroMapFragment2.this);

            }
        });

        infoWindowManager.setWindowShowListener(this);

        infoWindowManager.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map hides the sliding panel and clears selectedStationId.
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                selectedStationId = null;
            }
        });

        appContext = this.getContext();
        this.locationManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);

        shareButton = (ImageButton) rootView.findViewById(R.id.shareBtn);
        shareButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text ends with the city path from R.string.current_city, then "#map/"
                // plus the origin and destination ids, sent as plain text through a chooser. The
                // button is visible only while a route is shown.
                String shareUrl = "https://transit-maps.example"+getString(R.string.current_city);
                shareUrl += "#map/";
                shareUrl += MyApplication.fromStationId;
                shareUrl += "/";
                shareUrl += MyApplication.toStationId;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_route) + "\n" + shareUrl);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.try_this_route));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_this_route)));
            }
        });

        ImageButton favButton = (ImageButton) rootView.findViewById(R.id.favBtn);
        favButton.setOnClickListener(favoriteClickListener);

        removeAdsButton = (ImageButton) rootView.findViewById(R.id.adsBtn);

        // Hidden once the remove-ads purchase is recorded; a tap calls the hosting activity's
        // purchase flow, so the fragment must live in a MainIntroActivity.
        if (MyApplication.prefs.getBoolean("removeadspurchased", false)) {
            removeAdsButton.setVisibility(View.GONE);
        }

        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainIntroActivity) getActivity()).purchaseRemoveAds();
            }
        });

        ImageButton locButton = (ImageButton) rootView.findViewById(R.id.locBtn);
        locButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when fine-location permission is already granted; it does not ask for
                // it here.
                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    infoWindowMap.setMyLocationEnabled(true);

                    // The Google map jumps to the last known fix at zoom 14 when there is one.
                    if (app.lastLocation!=null) {
                        infoWindowMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(app.lastLocation.getLatitude(), app.lastLocation.getLongitude()), 14));
                    }

                    if (mainMapView!=null){
                        // On the offline map the location overlay is built once: the map_gp icon
                        // plus an accuracy circle in blue with fill alpha 48 and outline alpha 160
                        // of 255, 2 px wide. It is added after the layers present then, so station
                        // overlays added by later redraws are drawn above it.
                        if (locationOverlay==null){
                            try {

                                Drawable pointIcon = getResources().getDrawable(R.drawable.map_gp);
                                org.mapsforge.map.layer.overlay.Marker locationMarker = new org.mapsforge.map.layer.overlay.Marker(null,
                                        AndroidGraphicFactory.convertToBitmap(pointIcon), 0, 0);
                                // define a circle with a translucent blue fill color and a blue outline
                                int fillColor = AndroidGraphicFactory.INSTANCE.createColor(48, 0, 0, 255);
                                int strokeColor = AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255);
                                Circle accuracyCircle = new Circle(null, 0, createPaint(fillColor, 0, Style.FILL), createPaint(strokeColor, 2, Style.STROKE));

                                // create the overlay with the marker and circle and add the overlay to the map
                                locationOverlay = new MyLocationOverlay(locationMarker, accuracyCircle);
                                mainMapView.getLayerManager().getLayers().add(locationOverlay);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // mapPanned is cleared so onLocationChanged keeps following the user; the
                        // overlay and the map centre are moved to the last fix when one is known.
                        mapPanned = false;
                        if (app.lastLocation!=null){
                            if (locationOverlay!=null){
                                locationOverlay.setPosition(app.lastLocation.getLatitude(), app.lastLocation.getLongitude(), app.lastLocation.getAccuracy());
                            }
                            mainMapView.setCenter(new org.mapsforge.core.model.LatLong(app.lastLocation.getLatitude(), app.lastLocation.getLongitude()));
                        }
                        mapPanned = false;
                    }
                }
            }
        });


        modeButton0 = (Button) rootView.findViewById(R.id.mode0);
        modeButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode button stores its index and restyles through updateModeButtons.
                modeIndex = 0;
                updateModeButtons();
            }
        });
        modeButton1 = (Button) rootView.findViewById(R.id.mode1);
        modeButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeIndex = 1;
                updateModeButtons();
            }
        });
        modeButton2 = (Button) rootView.findViewById(R.id.mode2);
        modeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeIndex = 2;
                updateModeButtons();
            }
        });
        updateModeButtons();

        ImageButton modeBtn = (ImageButton) rootView.findViewById(R.id.modeBtn);
        modeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single mode button cycles 0, 1, 2 and back to 0.
                modeIndex++;
                if (modeIndex >= 3) modeIndex = 0;

                updateModeButtons();
            }
        });

        // Without a connection the fragment starts in offline mode, exactly as if the offline mode
        // button were tapped.
        if (!app.isOnline(appContext)){
            modeButton2.performClick();
        }
    }

    /**
     * Resets all three buttons to their plain backgrounds and white text, highlights the one for
     * modeIndex, sets offlineMode and the Google map type, then lets updateMapMode apply the
     * change. Mode 2 leaves the Google map type untouched since that map is hidden. An exception,
     * such as one from a button not yet found, is only logged.
     */
    void updateModeButtons(){
        try {
            if (modeIndex >= 3) modeIndex = 0;
            modeButton0.setBackgroundResource(R.drawable.rounded_btn_all);
            modeButton1.setBackgroundResource(R.drawable.rounded_btn_right);
            modeButton2.setBackgroundResource(R.drawable.rounded_btn_left);

            modeButton0.setTextColor(Color.parseColor("#ffffff"));
            modeButton1.setTextColor(Color.parseColor("#ffffff"));
            modeButton2.setTextColor(Color.parseColor("#ffffff"));

            switch(modeIndex){
                case 1:
                    offlineMode = false;
                    modeButton1.setBackgroundResource(R.drawable.rounded_btn_right2);
                    if (infoWindowMap!=null)
                        infoWindowMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case 2:
                    offlineMode = true;
                    modeButton2.setBackgroundResource(R.drawable.rounded_btn_left2);
                    break;
                case 0:
                    offlineMode = false;
                    modeButton0.setBackgroundResource(R.drawable.rounded_btn_right4);
                    if (infoWindowMap!=null)
                        infoWindowMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    break;
            }
            updateMapMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Switches views only when the requested offlineMode differs from offlineMapShown, so repeated
     * calls with the same mode do nothing. Entering offline mode builds the mapsforge view on
     * first use and hides the Google map; leaving does the reverse. Either way the floating card
     * is hidden and lines are redrawn 700 ms later on the UI thread, skipped if the fragment has
     * lost its activity. Returns the requested mode.
     */
    boolean updateMapMode(){
        boolean mode = this.offlineMode;
        if (mode != offlineMapShown) {
            offlineMapShown = mode;
            if (mode) {
                if (mainMapView == null) initMainMap();
                infoWindowFragment.getView().setVisibility(View.GONE);
                if (mainMapView != null) mainMapView.setVisibility(View.VISIBLE);
            } else {
                infoWindowFragment.getView().setVisibility(View.VISIBLE);
                if (mainMapView != null) mainMapView.setVisibility(View.GONE);
            }
            if (stationInfo != null) stationInfo.setVisibility(View.GONE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                drawLines();
                            }
                        });
                    }
                }
            }, 700);
        }
        return this.offlineMode;
    }

    /**
     * Without permission it asks once and returns; onRequestPermissionsResult or a
     * "locationPermission.1" event calls back here when granted. With permission, GPS updates are
     * requested with a 60000 ms minimum interval and 300 m minimum distance, and the passive
     * provider's last fix, which may be null, is applied at once through onLocationChanged.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (permissionRequested) return;

            permissionRequested = true;
            PermissionUtils.requestPermission(getActivity(), PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);

            return;
        }

        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 300, this);
        locationUpdatesOn = true;
        app.lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        onLocationChanged(app.lastLocation);
    }

    /**
     * Maps station_id to its offline-map overlay; filled by drawLines only while the offline map
     * is shown, and emptied with its layers removed on each such redraw.
     */
    final HashMap stationOverlays = new HashMap();
    private MyLocationOverlay locationOverlay;

    private Polyline routeOverlay;
    TileRendererLayer stationMapLayer;
    /**
     * offlineMode is the mode asked for and offlineMapShown the mode the views show; updateMapMode
     * reconciles the two.
     */
    boolean offlineMode = false;
    boolean offlineMapShown = false;

    /**
     * Builds the full-size mapsforge view in R.id.map2 from "offline.map", plus the floating
     * RouteInfoCard used for station taps. A length of 0 (no file) or above Integer.MAX_VALUE
     * counts as no map: the rewarded ad is loaded unless already loaded, "offline-show" asks for
     * the download banner, and mainMapView stays null.
     */
    void initMainMap(){

        File offlineMapFile = new File(appContext.getFilesDir().getPath(), "offline.map");
        long fileSize = offlineMapFile.length();
        if (fileSize<1 || fileSize>Integer.MAX_VALUE) {
            if (!MyApplication.offlineAdLoaded) loadRewardedAd();
            EventBus.getDefault().post(new MessageEvent("offline-show"));
            return;
        }

        AndroidGraphicFactory.createInstance(app);
        FrameLayout mapContainer = (FrameLayout) rootView.findViewById(R.id.map2);
        mainMapView = new MapView(getContext());
        mapContainer.addView(mainMapView);

        mainMapView.setZoomLevelMin((byte) 8);
        // The fragment observes the frame buffer so onChange can move the card whenever the map
        // redraws.
        mainMapView.getModel().frameBufferModel.addObserver(this);

        TileCache tileCache;
        try {
            mainMapView.setClickable(true);
            mainMapView.getMapScaleBar().setVisible(false);
            mainMapView.setBuiltInZoomControls(false);

            // The card is 300 by 125 dp, added over the map hidden; its position comes from the
            // margins set in showStationInfo and onChange.
            stationInfo = new RouteInfoCard(appContext);
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics());
            stationInfo.layoutParams = new FrameLayout.LayoutParams(width, height);
            mapContainer.addView(stationInfo, stationInfo.layoutParams);
            stationInfo.setVisibility(View.GONE);

            // Tile cache sized from the tile size and overdraw factor, under the name "mapcache",
            // which the mini-map uses too.
            tileCache = AndroidUtil.createTileCache(appContext, "mapcache", mainMapView.getModel().displayModel.getTileSize(), 1f, mainMapView.getModel().frameBufferModel.getOverdrawFactor());
            MapFile mapFile = new MapFile(offlineMapFile);
            // A tap on the map background hides the card and the panel and clears the selected
            // station; long presses are consumed and do nothing. Station overlays added above this
            // layer get taps first.
            stationMapLayer = new TileRendererLayer(tileCache, mapFile, this.mainMapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
                @Override
                public boolean onTap(org.mapsforge.core.model.LatLong tapLatLong, Point layerXY, Point tapXY) {
                    super.onTap(tapLatLong, layerXY, tapXY);
                    stationInfo.setVisibility(View.GONE);
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    selectedStationId = null;

                    return true;
                }

                @Override
                public boolean onLongPress(org.mapsforge.core.model.LatLong tapLatLong, Point layerXY, Point tapXY) {
                    return true;
                }
            };
            stationMapLayer.setXmlRenderTheme(MapsforgeThemes.OSMARENDER);
            this.mainMapView.getLayerManager().getLayers().add(this.stationMapLayer);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private MapView mainMapView = null;
    /**
     * While false, each location update recentres the offline map on the user.
     */
    boolean mapPanned = false;

    /**
     * Stores the fix, null included, in app.lastLocation for the distance displays, and moves the
     * offline location overlay, recentring the offline map while mapPanned is false. Without an
     * overlay only the stored fix changes.
     */
    @Override
    public void onLocationChanged(Location location) {
        app.lastLocation = location;

        if (locationOverlay!=null && location!=null){
            locationOverlay.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            if (mainMapView!=null && !mapPanned){
                mainMapView.setCenter(new org.mapsforge.core.model.LatLong(location.getLatitude(), location.getLongitude()));
                mapPanned = false;
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * Redraws lines after 10 ms on the UI thread, skipped if the fragment has lost its activity by
     * then.
     */
    public void scheduleRedraw(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawLines();
                        }
                    });
                }
            }
        }, 10);
    }

    Button cancelButton;

    public RewardedAd rewardedAd;

    /**
     * Handles EventBus messages on the main thread. Names carrying a value use "name.value" and
     * are split at dots, so "routePage.2" gives "routePage" and "2". Each handler is tested in
     * turn; only the "0" checks and the purchased branch of "offline-watch" return early, ending
     * the method.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        String eventParams[] = event.eventName.split("\\.");

        if (event.eventName.equals("datachanged")) {
            slideDownView.refreshAdapters();
        }

        // With a route selected, the station window and panel close, lines are redrawn for the
        // route 500 ms later, the pager collapses, share and reset buttons appear and the banner
        // moves down 130 dp. With none, those buttons hide and the banner moves back.
        if (event.eventName.equals("routeComplited")) {
            if (MyApplication.selectedRoute >= 0) {

                if (stationInfoWindow!=null) {
                    infoWindowManager.hide(stationInfoWindow, false);

                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    selectedStationId = null;
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity()!=null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    drawLines();
                                }
                            });
                        }
                    }
                }, 500);

                slideDownView.resetAndCollapse();
                shareButton.setVisibility(View.VISIBLE);
                resetRouteButton.setVisibility(View.VISIBLE);
                setOfflineBannerOffset(true);
            } else {
                slideDownView.hideAndRefresh();
                shareButton.setVisibility(View.GONE);
                resetRouteButton.setVisibility(View.GONE);
                setOfflineBannerOffset(false);
            }

        }
        if (event.eventName.equals("removeadspurchased")){
            hideAdsUi();
        }

        // The banner appears only if not dismissed, no offline map exists yet and the rewarded ad
        // is ready.
        if (event.eventName.equals("offline-loaded")){
            if (!offlinePromptHidden && !app.hasOfflineMap())
                if (MyApplication.offlineAdLoaded){
                    offlineBanner.setVisibility(View.VISIBLE);
                }
        }

        if (event.eventName.equals("showMapOffline")){
            modeButton2.performClick();
        }
        // Sent by initMainMap when the map file is missing; it shows the banner when the ad is
        // ready and clears offlinePromptHidden for this fragment without touching the saved
        // preference.
        if (event.eventName.equals("offline-show")){

            if (MyApplication.offlineAdLoaded){

                offlineBanner.setVisibility(View.VISIBLE);

                if (MyApplication.prefs.getBoolean("removeadspurchased", false))
                    downloadButton.setText(R.string.download);
            }

            offlinePromptHidden = false;
        }

        // Dismissal is saved under "offline_prompt_hidden", which showOfflinePrompt reads on the
        // next start.
        if (event.eventName.equals("offline-cancel")){
            offlineBanner.setVisibility(View.GONE);
            offlinePromptHidden = true;
            MyApplication.prefsEditor.putBoolean("offline_prompt_hidden", true);
            MyApplication.prefsEditor.commit();
        }
        // With the purchase the download starts at once. Otherwise a loaded rewarded ad is shown
        // and the download starts only when the reward is earned; with no ad loaded the download
        // starts directly.
        if (event.eventName.equals("offline-watch")){
            app.logEvent("watch_video");
            if (MyApplication.prefs.getBoolean("removeadspurchased", false)){
                startDownload();
                return;
            } else {
                if (rewardedAd != null) {
                    rewardedAd.show(getActivity(), new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            Log.d(TAG, "The user earned the reward.");
                            startDownload();
                        }
                    });
                }else{
                    startDownload();
                }
            }
        }
        // Both route-cancel events redraw lines from the current selectedRoute.
        if (event.eventName.equals("cancelRoute")){
            drawLines();
        }
        if (event.eventName.equals("softCancelRoute")){
            drawLines();
        }

        if (event.eventName.equals("resetRoute")){
            slideDownView.resetPages();
        }
        if (event.eventName.equals("closeHandle")) {
            slideDownView.collapse();
        }
        if (event.eventName.equals("slidedown")) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            selectedStationId = null;
        }

        // Starts location updates and shows the rationale dialog if an earlier refusal left one
        // pending.
        if (event.eventName.equals("location")) {
            startLocationUpdates();
            if (pendingPermissionDialog) {
                showPermissionDialog();
                pendingPermissionDialog = false;
            }
        }

        // "routePage.<n>" selects page n without animation and redraws the lines for that route.
        if (eventParams[0].equals("routePage")) {
            int routeIndex = Integer.parseInt(eventParams[1]);
            slideDownView.selectPage(routeIndex, false);
            drawLines();
        }

        // "openonmap.<id>": a value of "0" means no station. Otherwise OpenOnMapDelay selects the
        // station 2500 ms later while the first camera fit has not ended, or 500 ms later after
        // it.
        if (eventParams[0].equals("openonmap")) {
            try{
                if (eventParams[1].equals("0")) return;

                new Handler().postDelayed(new OpenOnMapDelay(this, eventParams[1]), !boundsFitDone ? 2500 : 500);

            }catch(Exception e){
            }
        }
        // Shows the chosen origin again with the route buttons hidden in both the info window and
        // the card. Any exception, such as an id missing from metroData, ends the handling
        // silently.
        if (eventParams[0].equals("setFrom")) {
            try{
                if (eventParams[1].equals("0")) return;
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(eventParams[1]);
                showStation(station.getString("station_id"));

                selectStation((Marker) stationMarkers.get(eventParams[1]), false);
                ((RouteInputFragment)stationInfoWindow.getWindowFragment()).hideContainer();

                showStationInfo((StationOverlay)stationOverlays.get(eventParams[1]));
                stationInfo.hideButtons();
            }catch(Exception e){
            }

        }
        // The destination counterpart of the origin handler above.
        if (eventParams[0].equals("setTo")) {
            try{
                if (eventParams[1].equals("0")) return;
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(eventParams[1]);
                showStation(station.getString("station_id"));

                selectStation((Marker) stationMarkers.get(eventParams[1]), false);
                ((RouteInputFragment)stationInfoWindow.getWindowFragment()).hideContainer();

                showStationInfo((StationOverlay)stationOverlays.get(eventParams[1]));
                stationInfo.hideButtons();
            }catch(Exception e){
            }

        }

        // "locationPermission.1" starts updates; any other value leaves the rationale dialog
        // pending for the next "location" event.
        if (eventParams[0].equals("locationPermission")) {
            if (eventParams[1].equals("1")){
                startLocationUpdates();
            }else{
                pendingPermissionDialog = true;
            }
        }


    }

    /**
     * Builds a mapsforge paint with the given ARGB color, stroke width in pixels and style.
     */
    private static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    protected BoundingBox cachedBounds;

    /**
     * Runs on each frame-buffer change. Converts the card's station position to screen pixels and
     * sets margins so the card's bottom centre sits on that point: a point at (400, 600) with a
     * 300 by 125 px card gives a left margin of 250 and a top margin of 475.
     */
    @Override
    public synchronized void onChange() {
        this.cachedBounds = null;

        if (stationInfo.position!=null){
            final Point stationPoint = this.mainMapView.getMapViewProjection().toPixels(stationInfo.position);
            // The frame buffer calls this on the map's drawing thread, so the card is moved on the
            // main thread.
            stationInfo.post(() -> {
                int cardWidth = stationInfo.root.getWidth();
                int cardHeight = stationInfo.root.getHeight();
                stationInfo.layoutParams.setMargins((int) stationPoint.x - cardWidth / 2, (int) stationPoint.y - cardHeight,0, 0);
                stationInfo.setLayoutParams(stationInfo.layoutParams);
            });
        }
    }

    /**
     * Floating card on the offline map; null until initMainMap runs with a map file present.
     */
    RouteInfoCard stationInfo;

    /**
     * Loads the rewarded ad that gates the offline download, unless one is already held. With the
     * purchase, offlineAdLoaded is set and "offline-loaded" posted at once so the banner need not
     * wait. Without any Context nothing happens and no retry is scheduled.
     */
    private void loadRewardedAd() {
        if (MyApplication.prefs.getBoolean("removeadspurchased", false)) {
            MyApplication.offlineAdLoaded = true;
            EventBus.getDefault().post(new MessageEvent("offline-loaded"));
        }

        if (rewardedAd!=null) return;

        Context context = getContext();

        if (context==null) context = attachedContext;
        if (context == null) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        String placement;
        if(MyApplication.rewardedAdUnitId!=null && MyApplication.rewardedAdUnitId.length() > 0){
            placement = MyApplication.rewardedAdUnitId;
        }else{
            placement = "YOUR_REWARDED_AD_UNIT_ID";
        }

        // On success the ad is kept and "offline-loaded" posted; after dismissal the reference is
        // dropped, so a later "offline-watch" downloads directly. On failure the load is retried
        // every 15000 ms until one succeeds.
        RewardedAd.load(context, placement, adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // The rewardedAd reference will be null until
                        // an ad is loaded.
                        rewardedAd = ad;
                        Log.d(TAG, "Ad was loaded.");

                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d(TAG, "Ad was dismissed.");
                                rewardedAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d(TAG, "Ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d(TAG, "Ad was shown.");
                            }
                        });

                        MyApplication.offlineAdLoaded = true;
                        EventBus.getDefault().post(new MessageEvent("offline-loaded"));
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, loadAdError.getMessage());
                        rewardedAd = null;

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadRewardedAd();
                            }
                        }, 15000);

                    }
                });
    }

    /**
     * Set once the first camera fit finishes, is cancelled or fails; "openonmap" uses it to choose
     * between a 2500 ms and a 500 ms delay.
     */
    boolean boundsFitDone = false;

    /**
     * Rebuilds every marker and line polyline from "jlines" and fits the camera to the selected
     * route, or to all stations when no route is selected. Any failure sets routeError and
     * boundsFitDone.
     */
    public void drawLines(){
        try {
            // routeBoundsBuilder gets only in-route stations, which is every station when no route
            // is selected; allStationsBoundsBuilder gets every drawn station and limits panning on
            // the offline map.
            LatLngBounds.Builder routeBoundsBuilder = new LatLngBounds.Builder();
            LatLngBounds.Builder allStationsBoundsBuilder = new LatLngBounds.Builder();

            // pointIcon is mutated and re-tinted for each station; since composeBitmap draws it at
            // once, each bitmap keeps the tint current at that moment.
            Drawable pointIcon = getResources().getDrawable(R.drawable.map_point_black_2);
            Drawable classicIcon = getResources().getDrawable(R.drawable.map_point_black);

            ArrayList<Drawable> lineImages = new ArrayList<Drawable>();
            lineImages.add(getResources().getDrawable(R.drawable.metro_z));
            lineImages.add(getResources().getDrawable(R.drawable.metro_s));
            lineImages.add(getResources().getDrawable(R.drawable.metro_j));
            lineImages.add(getResources().getDrawable(R.drawable.metro_ss));
            lineImages.add(getResources().getDrawable(R.drawable.metro_m));
            lineImages.add(getResources().getDrawable(R.drawable.metro_r));
            lineImages.add(getResources().getDrawable(R.drawable.metro_b));

            ArrayList<Drawable> lineImagesWFree = new ArrayList<Drawable>();
            lineImagesWFree.add(getResources().getDrawable(R.drawable.metro_z_wfree));
            lineImagesWFree.add(getResources().getDrawable(R.drawable.metro_s_wfree));
            lineImagesWFree.add(getResources().getDrawable(R.drawable.metro_j_wfree));
            lineImagesWFree.add(getResources().getDrawable(R.drawable.metro_ss_wfree));
            lineImagesWFree.add(getResources().getDrawable(R.drawable.metro_m_wfree));
            lineImagesWFree.add(getResources().getDrawable(R.drawable.metro_r_wfree));
            lineImagesWFree.add(getResources().getDrawable(R.drawable.metro_b_wfree));

            // The Google map and the marker map are cleared on every redraw, the offline overlays
            // only while the offline map is shown.
            infoWindowMap.clear();

            stationMarkers.clear();

            if (offlineMapShown){

                for (Iterator it = stationOverlays.keySet().iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    StationOverlay so = (StationOverlay) stationOverlays.get(key);
                    mainMapView.getLayerManager().getLayers().remove(so);
                }

                stationOverlays.clear();
            }

            LinkedList<org.mapsforge.map.layer.Layer> routeLayers= new LinkedList<org.mapsforge.map.layer.Layer>();
            LinkedList<org.mapsforge.map.layer.Layer> normalLayers= new LinkedList<org.mapsforge.map.layer.Layer>();

            for (int j = 0; j < MyApplication.metroData.getJSONArray("jlines").length(); j++) {
                JSONObject line = MyApplication.metroData.getJSONArray("jlines").getJSONObject(j);
                PolylineOptions lineOptions = new PolylineOptions();
                PolylineOptions lineOptions2 = new PolylineOptions();
                // 0 before the line's first route station, 1 while inside the route, 2 once the
                // line has left it. Route stations after that gap go to lineOptions2, so the line
                // is drawn as two polylines without a link across the gap. Example: A in, B out, C
                // in puts A in lineOptions (status 1), B sets status 2, C goes to lineOptions2.
                // Off-route stations join no polyline.
                int inRouteStatus = 0;
                for (int i = 0; i < line.getJSONArray("stations").length(); i++) {
                    JSONObject station = line.getJSONArray("stations").getJSONObject(i);
                    // Entries with an empty name are drawn only when their "loop" is 1.
                    if (station.getString("station_name").length()>0 || station.getInt("loop")==1){
                        // With no route selected every station counts as in the route.
                        boolean inRoute = MyApplication.selectedRoute < 0 ? true
                                : MyApplication.routes.get(MyApplication.selectedRoute).routeSet.contains(station.getString("station_id"));
                        double lat = station.getDouble("lat");
                        double lng = station.getDouble("lon");

                        if (MyApplication.selectedRoute >= 0 && !inRoute && inRouteStatus == 1){
                            inRouteStatus = 2;
                        }
                        if (inRoute) {
                            if (MyApplication.selectedRoute >= 0 && inRouteStatus == 2){
                                lineOptions2.add(new LatLng(lat, lng));
                            }else{
                                lineOptions.add(new LatLng(lat, lng));
                            }
                            if (inRouteStatus == 0) inRouteStatus = 1;
                        }

                        int lineIcon = line.getInt("line_icon");
                        int stationStatus = station.getInt("d");
                        if (lineIcon >= lineImages.size()) lineIcon = 0;

                        // In-route stations use the line icon, others its "_wfree" variant; an
                        // in-route station whose "d" is 1 uses the plain black point instead.
                        Drawable markerIcon = inRoute ? lineImages.get(lineIcon) : lineImagesWFree.get(lineIcon);
                        if (stationStatus==1 && inRoute) markerIcon = classicIcon;

                        int stationColor = Color.parseColor("#" + line.getString("line_color"));

                        // Components are scaled to 0..1; off-route stations move 80% toward white,
                        // so "ff0000" becomes r 1, g 0.8, b 0.8, that is rgb(255, 204, 204).
                        float r = Color.red(stationColor)/255F;
                        float g = Color.green(stationColor)/255F;
                        float b = Color.blue(stationColor)/255F;

                        // stations off the route are drawn in a paler shade of the line color
                        if (!inRoute){
                            float factor = 0.8F;
                            r += (1F-r)*factor;
                            g += (1F-g)*factor;
                            b += (1F-b)*factor;
                        }

                        stationColor = Color.rgb((int)(255F*r), (int)(255F*g), (int)(255F*b));

                        pointIcon.mutate().setColorFilter(stationColor, PorterDuff.Mode.SRC_IN);

                        Bitmap bitmap = composeBitmap(markerIcon, pointIcon);

                        // Stations with a zero latitude or longitude get no marker or overlay and
                        // are left out of both bounds.
                        if (lat!=0 && lng!=0){
                            // Route markers get z-index 10 and others 1, so route markers are
                            // drawn on top.
                            Marker m = infoWindowMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(lat, lng))
                                    .title(app.getLocalized(station, "station_name"))
                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                    .snippet(station.getString("station_id"))
                                    .zIndex(inRoute?10:1));

                            stationMarkers.put(station.getString("station_id"), m);

                            if (inRoute) routeBoundsBuilder.include(new LatLng(lat, lng));
                            allStationsBoundsBuilder.include(new LatLng(lat, lng));

                            if(offlineMapShown){
                                org.mapsforge.core.graphics.Bitmap overlayBitmap = AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(getResources(), bitmap));

                                StationOverlay so = new StationOverlay(new org.mapsforge.core.model.LatLong(lat, lng),
                                        overlayBitmap, 0, -overlayBitmap.getHeight() / 2) {
                                    @Override
                                    public boolean onTap(org.mapsforge.core.model.LatLong tapLatLong, Point layerXY, Point tapXY) {
                                        if (contains(layerXY, tapXY, mainMapView)){
                                            showStationInfo(this);
                                            return true;
                                        }

                                        return false;
                                    }
                                };
                                so.stationId = station.getString("station_id");
                                // Overlays are gathered into two lists so the route ones can be
                                // added last.
                                if (inRoute){
                                    routeLayers.add(so);
                                }else{
                                    normalLayers.add(so);
                                }
                                stationOverlays.put(so.stationId, so);
                            }
                        }
                    }
                }

                Polyline mapLine = infoWindowMap.addPolyline(lineOptions);
                mapLine.setColor(Color.parseColor("#" + line.getString("line_color")));
                mapLine.setGeodesic(false);
                mapLine.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));

                // A second polyline is added only when the line rejoins the route after a gap.
                if (lineOptions2.getPoints().size()>0){
                    mapLine = infoWindowMap.addPolyline(lineOptions2);
                    mapLine.setColor(Color.parseColor("#" + line.getString("line_color")));
                    mapLine.setGeodesic(false);
                    mapLine.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
                }
            }

            if (offlineMapShown){
                // Off-route overlays are added first so route overlays are drawn above them.
                mainMapView.getLayerManager().getLayers().addAll(normalLayers);
                mainMapView.getLayerManager().getLayers().addAll(routeLayers);
            }

            // Only one camera fit runs at a time. The flag is cleared when the animation finishes
            // or is cancelled, or when the fit fails.
            if(boundsFitting){
                return;
            }

            // From here on the flag is set; the fit's callbacks or the catch below clear it.
            boundsFitting = true;

            // build() throws when no point was included, for example when the data has no
            // stations. That throw goes to the catch and sets boundsFitDone.
            LatLngBounds routeBounds = routeBoundsBuilder.build();

            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());

            LatLngBounds allStationsBounds = allStationsBoundsBuilder.build();
            if (offlineMapShown){
                BoundingBox boundingBox = new BoundingBox(
                        routeBounds.southwest.latitude,
                        routeBounds.southwest.longitude,
                        routeBounds.northeast.latitude,
                        routeBounds.northeast.longitude
                );

                org.mapsforge.core.model.Dimension dim = mainMapView.getModel().mapViewDimension.getDimension();

                // Offline, the map jumps without animation to the route box's centre at the zoom
                // zoomForBounds gives for the view size and tile size.
                mainMapView.getModel().mapViewPosition.setMapPosition(new MapPosition(boundingBox.getCenterPoint(), LatLongUtils.zoomForBounds(dim, boundingBox, mainMapView.getModel().displayModel.getTileSize())));

                BoundingBox boundingAllStations = new BoundingBox(
                        allStationsBounds.southwest.latitude,
                        allStationsBounds.southwest.longitude,
                        allStationsBounds.northeast.latitude,
                        allStationsBounds.northeast.longitude
                );
                // Panning on the offline map is limited to the box around all stations.
                mainMapView.getModel().mapViewPosition.setMapLimit(boundingAllStations);
            }
            // The Google camera fits routeBounds into the root view's width and its height minus
            // twice the 35 dp padding, keeping that padding inside the area.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(routeBounds, rootView.getWidth(), rootView.getHeight()-(padding*2), padding);
            infoWindowMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    boundsFitting = false;
                    boundsFitDone = true;
                }
                @Override
                public void onCancel() {
                    boundsFitting = false;
                    boundsFitDone = true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            routeError = true;
            boundsFitDone = true;
            boundsFitting = false;
        }
    }

    private boolean routeError = false;

    boolean boundsFitting = false;

    ImageButton shareButton;

    /**
     * Reads "offline_prompt_hidden" and, with no offline map, starts loading the rewarded ad,
     * whose callback posts "offline-loaded". A set skipOfflinePrompt flag ends the method first,
     * and an exception reading it is ignored. The method ends with the banner hidden; the
     * "offline-loaded" or "offline-show" handlers show it later.
     */
    void showOfflinePrompt(){
        try {
            // When the flag is set, the method returns early.
            if (FeatureFlags.skipOfflinePrompt.get()) return;
        } catch (Exception e) {
        }

        offlinePromptHidden = MyApplication.prefs.getBoolean("offline_prompt_hidden", false);

        if (!app.hasOfflineMap()){
            loadRewardedAd();
        }

        if (!offlinePromptHidden && !app.hasOfflineMap()) {

            if (MyApplication.offlineAdLoaded){

                offlineBanner.setVisibility(View.VISIBLE);
            }

            loadRewardedAd();
        }

        offlineBanner.setVisibility(View.GONE);

    }

    private void showPermissionDialog()
    {
        PermissionUtils.PermissionRationaleDialog.newInstance(true).show(getChildFragmentManager(), "dialog");
    }

    /**
     * Mirrors the saved dismissal; "offline-show" clears it for this fragment only.
     */
    boolean offlinePromptHidden = false;

    /**
     * Draws base at its intrinsic size into an ARGB_8888 bitmap of that size, then overlay at its
     * own intrinsic size from the top-left corner, so any part of the overlay beyond the base is
     * clipped. A base with no positive intrinsic size makes createBitmap throw.
     */
    private Bitmap composeBitmap(Drawable base, Drawable overlay) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(base.getIntrinsicWidth(), base.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        base.setBounds(0, 0, base.getIntrinsicWidth(), base.getIntrinsicHeight());
        base.draw(canvas);
        overlay.setBounds(0, 0, overlay.getIntrinsicWidth(), overlay.getIntrinsicHeight());
        overlay.draw(canvas);
        return bitmap;
    }
    /**
     * Sets a top margin of 130 dp while a route is shown and 0 otherwise, editing the banner's
     * layout params object in place.
     */
    private void setOfflineBannerOffset(boolean routeShown){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) offlineBanner.getLayoutParams();
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, routeShown?130:0, getResources().getDisplayMetrics());
        params.setMargins(0, margin, 0, 0);
    }

    /**
     * Offline counterpart of selectStation: fills the floating card for an overlay, animates the
     * offline map to the station, places the card above it and fills the sliding panel. Does
     * nothing without a card; since the card is created with mainMapView, that view exists
     * whenever the card does.
     */
    final void showStationInfo(StationOverlay stationOverlay){
        if (stationInfo==null) return;
        try {
            stationInfo.fromButton.setText(R.string.route_set_from);
            stationInfo.toButton.setText(R.string.route_set_to);

            stationInfo.fromButton.setOnClickListener(setFromClickListener);
            stationInfo.toButton.setOnClickListener(setToClickListener);

            InfoWindow.MarkerSpecification offset = new InfoWindow.MarkerSpecification(0, 50);

            currentStationId = stationOverlay.stationId;
            JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationOverlay.stationId);

            if (app.isEnglish() || station.getString("station_name_en").length() == 0){
                stationInfo.setSubtitle(null);
            }else{
                String eng_name = station.getString("station_name_en").replace("/|", "/").replace("|", " ");
                stationInfo.setSubtitle(eng_name);
            }

            stationInfo.setTitle(app.getLocalized(station, "station_name"));

            double lat = station.getDouble("lat");
            double lng = station.getDouble("lon");

            mainMapView.getModel().mapViewPosition.animateTo(new org.mapsforge.core.model.LatLong(lat, lng));

            double distance = 0D;

            if (lat!=0 && lng!=0 && this.app.lastLocation != null){
                Location loc = new Location("");
                loc.setLatitude(lat);
                loc.setLongitude(lng);
                distance = loc.distanceTo(this.app.lastLocation);
            }

            // For a "d" value of 1 the card's buttons hide and the "d_msg" note replaces the
            // subtitle.
            if (station.getInt("d") == 1){
                stationInfo.hideButtons();
                stationInfo.setSubtitle(app.getLocalized(station, "d_msg"));
            }else{
                stationInfo.showButtons();
            }

            // The position is kept so onChange can keep the card on the station while the map
            // moves.
            stationInfo.position = new org.mapsforge.core.model.LatLong(lat, lng);

            Point stationPoint = this.mainMapView.getMapViewProjection().toPixels(stationInfo.position);
            int cardWidth = stationInfo.root.getWidth();
            int cardHeight = stationInfo.root.getHeight();
            stationInfo.layoutParams.setMargins((int) stationPoint.x - cardWidth / 2, (int) stationPoint.y - cardHeight,0, 0);
            stationInfo.setLayoutParams(stationInfo.layoutParams);
            stationInfo.animateIn();

            showStation(station.getString("station_id"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the location request code is handled; a grant restarts startLocationUpdates, a refusal
     * leaves the rationale dialog for the next "location" event.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the location request code, used in startLocationUpdates, is handled here.
        if (requestCode != PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            startLocationUpdates();
        } else {
            pendingPermissionDialog = true;
        }
    }

    /**
     * Shows the banner with the progress bar in place of the download button, posts
     * "offline-start" and downloads the map for app.cityCode into "offline.map" in the app's files
     * directory.
     */
    void startDownload(){

        app.logEvent("download_map");

            offlineBanner.setVisibility(View.VISIBLE);

            EventBus.getDefault().post(new MessageEvent("offline-start"));
            downloadProgress.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            new MapDownloadTask().execute("https://transit-maps.example/uploads/metro/offline/"+app.cityCode+".map", "offline.map");
    }

    private MapView miniMapView = null;
    TileRendererLayer miniMapLayer;

    /**
     * Builds the non-clickable mapsforge mini-map in R.id.map3 for the sliding panel from the same
     * "offline.map", with the default theme. Without a usable file it returns and miniMapView
     * stays null, so the panel listener tries again on the next expansion.
     */
    void initOfflineMiniMap(){

        File offlineMapFile = new File(appContext.getFilesDir().getPath(), "offline.map");
        long fileSize = offlineMapFile.length();
        if (fileSize<1 || fileSize>Integer.MAX_VALUE) {
            return;
        }

        AndroidGraphicFactory.createInstance(app);
        FrameLayout mapContainer = (FrameLayout) rootView.findViewById(R.id.map3);

        miniMapView = new MapView(getContext());
        mapContainer.addView(miniMapView);
        miniMapView.setZoomLevelMin((byte) 8);

        TileCache tileCache;
        try {
            miniMapView.setClickable(false);
            miniMapView.getMapScaleBar().setVisible(false);
            miniMapView.setBuiltInZoomControls(false);

            tileCache = AndroidUtil.createTileCache(appContext, "mapcache", miniMapView.getModel().displayModel.getTileSize(), 1f, miniMapView.getModel().frameBufferModel.getOverdrawFactor());
            MapFile mapFile = new MapFile(offlineMapFile);
            miniMapLayer = new TileRendererLayer(tileCache, mapFile, this.miniMapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
                @Override
                public boolean onTap(org.mapsforge.core.model.LatLong tapLatLong, Point layerXY, Point tapXY) {
                    super.onTap(tapLatLong, layerXY, tapXY);
                    return true;
                }

                @Override
                public boolean onLongPress(org.mapsforge.core.model.LatLong tapLatLong, Point layerXY, Point tapXY) {
                    return true;
                }
            };
            miniMapLayer.setXmlRenderTheme(MapsforgeThemes.DEFAULT);
            this.miniMapView.getLayerManager().getLayers().add(this.miniMapLayer);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Run on "removeadspurchased": hides the banner container and the remove-ads button and
     * relabels the download button; any exception is ignored.
     */
    void hideAdsUi(){
        try {

            adContainer.setVisibility(View.GONE);
            downloadButton.setText(R.string.download);
            removeAdsButton.setVisibility(View.GONE);

        } catch (Exception e) {

        }
    }

    /**
     * Downloads on an AsyncTask worker thread and reports progress and completion on the UI
     * thread. The first parameter is the URL, the second the target file name.
     */
    class MapDownloadTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /** Returns null once the file is in place, else the error that stopped the download. */
        protected String downloadFile(String... aURL) {
            HttpURLConnection urlConnection = null;
            FileOutputStream output = null;
            InputStream inputStream = null;
            try{
                    // The URL passes through MyApplication.resolveUrl before the GET; the response
                    // code is only logged.
                    URL url = new URL(MyApplication.resolveUrl(aURL[0]));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(false);
                    urlConnection.connect();
                    int responseStatus = urlConnection.getResponseCode();
                    Log.d(TAG, "doInBackground: "+responseStatus);
                    // might be -1: server did not report the length
                    int fileLength = urlConnection.getContentLength();

                    // the file is written under a temporary name and renamed when complete
                    output = new FileOutputStream(new File(appContext.getFilesDir().getPath(), aURL[1]+".1"));

                    inputStream = urlConnection.getInputStream();

                    byte buf[] = new byte[1024];
                    long total = 0;
                    int count;
                    // Progress is published after each chunk of up to 1024 bytes as a percentage
                    // of the content length: 512 KiB of 2048 KiB gives "25".
                    while ((count = inputStream.read(buf)) > 0) {
                        total += count;

                        publishProgress("" + (int) ((total * 100) / fileLength));

                        output.write(buf, 0, count);
                    }

                    // The temporary file is closed before the rename. Since initMainMap checks
                    // only "offline.map", a half-written download is never opened as a map, and an
                    // earlier map stays in place until the rename.
                    output.close();

                        File partFile = new File(appContext.getFilesDir().getPath(), aURL[1]+".1");
                        File mapFile = new File(appContext.getFilesDir().getPath(), aURL[1]);
                        if(partFile.exists())
                            partFile.renameTo(mapFile);

                    return null;
            }catch (Exception e) {
                e.printStackTrace();
                return String.valueOf(e);
            } finally {
                try {
                    if (output != null) output.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (urlConnection != null) urlConnection.disconnect();
            }

        }

        /**
         * Runs on the UI thread: updates the bar and posts "offlineprg.<percent>" for other
         * listeners.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d(TAG, progress[0]);
            downloadProgress.setProgress(Integer.parseInt(progress[0]));
            EventBus.getDefault().post(new MessageEvent("offlineprg."+progress[0]));
        }

        @Override
        protected String doInBackground(String... aURL) {
                return downloadFile(aURL);
        }
        @Override
        protected void onPostExecute(String error) {
            onDownloadFinished(error);
        }

        /**
         * Restores the download button and posts "offline-stop" whatever the result; on success it
         * hides the banner and switches to the offline map.
         */
        protected void onDownloadFinished(String error) {
            EventBus.getDefault().post(new MessageEvent("offline-stop"));
            downloadProgress.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            // A failed download leaves the banner with its download button, and the map as it is.
            if (error != null) return;
            offlineBanner.setVisibility(View.GONE);
            // Reset so the click's updateMapMode sees a change and builds the map even if offline
            // mode was already chosen: modeIndex 2 sets offlineMode true, which now differs from
            // false, so initMainMap runs if mainMapView is null.
            offlineMapShown = false;
            modeButton2.performClick();

        }
    }
}
