/*
 * Shows a pannable metro scheme whose tap targets open a shared station card and a sliding details
 * panel, and turns from/to picks into route searches. Station data, chosen end stations, found
 * routes, the chosen route index and favourites all live in static fields of MyApplication, which
 * any component can change. Control flows through the EventBus: taps post "setFrom.<id>" or
 * "setTo.<id>", updateRoute runs RouteFinder, and "routeComplited" then shows or hides route
 * controls and refits the view. The views built in onActivityCreated must exist before onStart
 * renders the scheme and registers for events.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.qozix.tileview.TileView;
import com.qozix.tileview.hotspots.HotSpot;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * Fragment that shows the metro scheme and a sliding station panel, and drives route selection. It
 * reacts to string events on the EventBus while started (registered in onStart, unregistered in onStop),
 * and keeps route state in static fields of MyApplication.
 */
public class MetroMapFragment extends Fragment {
    /**
     * Tag used only by the sliding-panel slide and state logs.
     */
    static String LOG_TAG = "main";
    private ImageButton removeAdsButton;
    private ImageView headerImage;
    TextView stationNameView;
    TextView stationNoticeView;
    TextView lineNameView;
    TextView lineBadgeView;
    TextView workingHoursView;
    /**
     * Overlay placed inside the TileView's scaling layer; it receives zoom and pan updates and is
     * given the hotspot list after each render.
     */
    private MetroMapView metroMapView;
    private GoogleMap googleMap;
    SlidingUpPanelLayout slidingPanel;
    ImageButton resetRouteButton;
    /**
     * Station whose details fill the sliding panel, or null when the panel is closed. The close
     * button, any touch on the scheme and the "slidedown" event clear it. The Google map callback,
     * the directions button, the second-map button and the offline map read it.
     */
    String selectedStationId;
    protected LocationManager locationManager;
    /**
     * Green pulsing start marker, and below it the blue destination marker. Each sits in its own
     * scaling group and is moved by layout margins in scheme pixels when "setFrom" or "setTo"
     * arrives.
     */
    PulsatorLayout fromMarker;
    PulsatorLayout toMarker;
    RelativeLayout overlayLayout;
    TileView mapView;
    View rootView;
    LinearLayout panelContent;
    TextView distanceView;
    LinearLayout distanceLayout;
    LinearLayout adContainer;
    /**
     * Stays null until initMapsforge finds a usable offline map file, so every use checks for null
     * first.
     */
    private MapView mapsforgeView = null;
    public MyApplication app;
    LinearLayout crossLinesContainer;
    LinearLayout crossLinesLayout;
    Button schemeButton;
    TileRendererLayer tileLayer;
    ImageButton shareButton;
    /**
     * Default size only. onActivityCreated replaces it with 40dp in pixels, for example 120 px at
     * a display density of 3.
     */
    int markerSize = 80;
    private Context context = getContext();
    private SlideDownView routeSlidePanel;

    /**
     * Picks one banner of type 2 and loads it blurred into the header. The first match is always
     * taken, and each later match replaces it with probability 1/2, so later entries are favoured.
     */
    private void loadRandomBanner() {
        try {
            // A missing "img" key, a missing field or a wrong type ends in the catch below, and
            // the header keeps whatever image it already had.
            JSONArray data = MyApplication.metroData.getJSONArray("img");
            Random generator = new Random();
            String randomImg = null;

            for (int i = 0; i < data.length(); i++) {
                if(data.getJSONObject(i).getInt("type")==2) {
                    // With three type-2 entries the picks come out as: third 1/2, second 1/4,
                    // first 1/4, because each later match gets its own coin flip against the
                    // current choice.
                    if (randomImg==null || generator.nextInt(100) < 50)
                        randomImg = data.getJSONObject(i).getString("img");
                }
            }

            // Nothing is loaded when no type-2 entry exists, or when the chosen name has fewer
            // than two characters. BlurTransformation blurs with radius 8 after downsampling by 4.
            if (randomImg!=null && randomImg.length()>1)
                Picasso.get()
                        .load("https://metro-guide.example/uploads/i/i/" + randomImg)
                        .transform(new BlurTransformation(context, 8, 4))
                        .into(headerImage);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the scheme from MyApplication.metroData. It sizes the TileView, centres it, reloads
     * the overlay, recreates every station and icon hotspot, and refreshes the banner. It is
     * called from onActivityCreated, from onStart and on the "reloadMap" event, so it must
     * tolerate repeated calls.
     */
    private void renderStationMap() {
        // Asks the application to reload the shared data when it is absent or lacks its "metro"
        // section.
        if (MyApplication.metroData == null || !MyApplication.metroData.has("metro")) {
            app.loadMetroData(false);
        }

        mapView.setSize(MyApplication.mapWidth, MyApplication.mapHeight);
        // A scale of 0 sets no lower limit here, since setMinimumScaleMode(FIT) in
        // onActivityCreated governs how far the user can zoom out. 8.0 caps zoom at eight times
        // the scheme size.
        mapView.setScaleLimits(0, 8.0f);

        // centerMap posts the scroll, so it runs after the TileView has taken its new size.
        centerMap(MyApplication.mapWidth/2,MyApplication.mapHeight/2);

        metroMapView.reload();
        // Clearing first stops repeated renders, such as onActivityCreated followed by onStart,
        // from stacking duplicate hotspots.
        mapView.getHotSpotManager().clear();

        // station hotspots
        try {
            // Only a holder. Each hotspot string below replaces it with a freshly parsed
            // rectangle.
            Rect rect = new Rect();

            // Stations are read per line from "jlines". A station with several rectangles gets one
            // HotSpot for each, and all of them share the same sdata array.
            for (int i = 0; i < MyApplication.metroData.getJSONArray("jlines").length(); i++) {
                JSONObject jline = MyApplication.metroData.getJSONArray("jlines").getJSONObject(i);
                for (int s = 0; s < jline.getJSONArray("stations").length(); s++) {
                    JSONObject station = jline.getJSONArray("stations").getJSONObject(s);
                    if(station.has("hotspots")) {

                        JSONArray hotspots = station.getJSONArray("hotspots");

                        // Each station hotspot carries {x_p, y_p, station_id}. stationTapListener
                        // reads it back in this order.
                        int[] sdata = new int[]{station.getInt("x_p"), station.getInt("y_p"), station.getInt("station_id")};

                        for (int hotspotIndex = 0; hotspotIndex < hotspots.length(); hotspotIndex++) {

                            // Rect.unflattenFromString expects the four edges as space-separated
                            // integers in left, top, right, bottom order, such as "10 20 50 60".
                            // It returns null for any other text.
                            rect = Rect.unflattenFromString(hotspots.getString(hotspotIndex));

                            HotSpot spot = new HotSpot();
                            spot.setTag(sdata);
                            spot.set(rect);
                            spot.setHotSpotTapListener(stationTapListener);

                            mapView.addHotSpot(spot);

                        }

                    }

                }

            }

        } catch (JSONException e) {
            // A JSON error stops adding the remaining station hotspots. The icon block below still
            // runs, because it has its own try.
            e.printStackTrace();
        }

        // icon hotspots
        try {

            // Icons are optional; a scheme without "icons" gets only station hotspots.
            if(MyApplication.metroData.getJSONObject("metro").has("icons")) {
                JSONArray icons = MyApplication.metroData.getJSONObject("metro").getJSONArray("icons");
                for (int i = 0; i < icons.length(); i++) {
                    JSONObject iconData = icons.getJSONObject(i);
                    int x = iconData.getInt("x");
                    int y = iconData.getInt("y");
                    int icon = iconData.getInt("icon");
                    // Only icons with positive coordinates and an icon type of 0, 1 or 2 get a tap
                    // target.
                    if(x>0 && y>0 && icon<3) {
                        // A 32 by 32 target offset from the icon's x and y. For x=500, y=200 it
                        // spans (584,234) to (616,266), centred at (600,250). iconTapListener
                        // anchors its card at x+100, y+34, the top centre of this box.
                        Rect iconRect = new Rect(x + 84, y + 34, x + 116, y + 66);
                        HotSpot spot = new HotSpot();
                        // The whole icon object is kept as the tag, because iconTapListener needs
                        // its text, image, link and coordinates.
                        spot.setTag(iconData);
                        spot.set(iconRect);
                        spot.setHotSpotTapListener(iconTapListener);
                        mapView.addHotSpot(spot);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Assigned after both loops, so the list handed over includes station hotspots and icon
        // hotspots.
        metroMapView.hotSpots = mapView.getHotSpotManager().getHotSpots();

        // A new random header banner is picked on every render.
        loadRandomBanner();

    }

    /**
     * Creates the offline map view lazily, the first time the panel expands without a connection.
     * When no usable file is found it returns with mapsforgeView still null, so the next expansion
     * tries again.
     */
    void initMapsforge() {
        boolean offlineFileExists = false;
        File offlineMap = new File(context.getFilesDir().getPath(), "offline.map");

        long length = offlineMap.length();
        // File.length() gives 0 for a missing file, so this range rejects both a missing and an
        // empty file, as well as any file longer than Integer.MAX_VALUE bytes.
        if( length >= 1L && length <= Integer.MAX_VALUE ) offlineFileExists = true;
        if(!offlineFileExists) return;

        // The graphic factory has to exist before the MapView and the tile layer are created
        // below.
        AndroidGraphicFactory.createInstance(app);

        FrameLayout mapsforgeContainer = rootView.findViewById(R.id.mapsforge_layout);
        // The view is attached to the panel container before it is configured. Zoom levels below 8
        // are blocked.
        mapsforgeView = new MapView(getContext());
        mapsforgeContainer.addView(mapsforgeView);
        mapsforgeView.setZoomLevelMin((byte) 8);

        try {
            // Clicks, the scale bar and the zoom controls are turned off, so the offline map
            // serves only as a display inside the panel.
            mapsforgeView.setClickable(false);
            mapsforgeView.getMapScaleBar().setVisible(false);
            mapsforgeView.setBuiltInZoomControls(false);

            // Tile cache named "mapcache", using the display model's tile size, a screen ratio of
            // 1 and the frame buffer's overdraw factor.
            TileCache tileCache = AndroidUtil.createTileCache(context, "mapcache",
                    mapsforgeView.getModel().displayModel.getTileSize(), 1f,
                    mapsforgeView.getModel().frameBufferModel.getOverdrawFactor());
            MapFile mapFile = new MapFile(offlineMap);
            tileLayer = new TileRendererLayer(tileCache, mapFile,
                    mapsforgeView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
                // Taps get the layer's default handling and are then reported as consumed, and
                // long presses are consumed with no action, so neither reaches other layers.
                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    super.onTap(tapLatLong, layerXY, tapXY);
                    return true;
                }

                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    return true;
                }
            };
            // Tiles are drawn with mapsforge's built-in default render theme.
            tileLayer.setXmlRenderTheme(MapsforgeThemes.DEFAULT);
            mapsforgeView.getLayerManager().getLayers().add(tileLayer);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles taps on station hotspots. It slides the scheme to the station, fills the panel
     * through showStation, then configures and shows the single shared card, which it creates on
     * first use with the from and to handlers attached.
     */
    private final HotSpot.HotSpotTapListener stationTapListener = new HotSpot.HotSpotTapListener() {
        @Override
        public void onHotSpotTap(HotSpot hotspot, int x, int y) {
            try {
                final int[] coords = (int[]) hotspot.getTag();
                mapView.slideToAndCenter((double) coords[0], (double) coords[1]);
                // Station objects are keyed by their id as a string, so the integer taken from the
                // tag is turned back into a key.
                JSONObject stationData = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject("" + coords[2]);
                showStation(stationData.getString("station_id"));
                if (stationPopup == null) {
                    stationPopup = new RouteInfoCard(context);
                    stationPopup.fromButton.setOnClickListener(fromClick);
                    stationPopup.toButton.setOnClickListener(toClick);
                }
                stationPopup.fromButton.setText(R.string.station_overlay_from);
                stationPopup.toButton.setText(R.string.station_overlay_to);
                stationPopup.setTitle(app.getLocalized(stationData, "station_name"));
                // The English name is shown as a subtitle only in non-English locales. "/|"
                // becomes "/" and then any other "|" becomes a space, so "A/|B|C" reads "A/B C".
                // The same conversion is used wherever station names are shown.
                if(!app.isEnglish() && stationData.getString("station_name_en").length()>0) {
                    String subtitle = stationData.getString("station_name_en").replace("/|", "/").replace("|"," ");
                    stationPopup.setSubtitle(subtitle);
                } else {
                    stationPopup.setSubtitle(null);
                }

                // When "d" is 1 the route buttons are hidden and the subtitle shows the "d_msg"
                // text, so the station cannot be picked as a start or an end.
                if (stationData.getInt("d") == 1) {
                    stationPopup.hideButtons();
                    stationPopup.setSubtitle(app.getLocalized(stationData, "d_msg"));
                } else {
                    // These resets are needed because the card is shared: an icon tap may have
                    // hidden the from and to buttons and shown the extra button.
                    stationPopup.fromButton.setVisibility(View.VISIBLE);
                    stationPopup.toButton.setVisibility(View.VISIBLE);
                    stationPopup.extraButton.setVisibility(View.GONE);
                    stationPopup.showButtons();
                }

                // Anchors of -0.5 and -1.0 place the card's bottom centre on the station point, so
                // it appears just above the station.
                mapView.addCallout(stationPopup, coords[0], coords[1], -0.5f, -1.0f);

                stationPopup.animateIn();
                // fromClick and toClick read "station_id" from this object when a route button is
                // pressed.
                stationPopup.data = stationData;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles taps on scheme icons with the same shared card. It shows the icon's text and image,
     * and, when "link_android" is non-empty, replaces the route buttons with one button that opens
     * the store page for that id.
     */
    private final HotSpot.HotSpotTapListener iconTapListener = new HotSpot.HotSpotTapListener() {
        @Override
        public void onHotSpotTap(HotSpot hotspot, int x, int y) {
            try {
                // The tag is the icon's JSON object, set in renderStationMap.
                final JSONObject iconData = (JSONObject) hotspot.getTag();

                if (stationPopup == null) {
                    stationPopup = new RouteInfoCard(context);
                    stationPopup.fromButton.setOnClickListener(fromClick);
                    stationPopup.toButton.setOnClickListener(toClick);
                }

                stationPopup.setTitle(app.getLocalized(iconData, "imsg"));
                stationPopup.setImg(iconData.getString("img"));

                stationPopup.setSubtitle(null);
                String link = iconData.getString("link_android");
                // An empty link hides every button, so the card only shows the text and the image.
                if (link.length() > 0) {

                    stationPopup.showButtons();
                    stationPopup.fromButton.setVisibility(View.GONE);
                    stationPopup.toButton.setVisibility(View.GONE);
                    stationPopup.extraButton.setVisibility(link.length() > 0 ? View.VISIBLE : View.GONE);
                    stationPopup.extraButton.setText("  " + getText(R.string.blog_open_in_google) + "  ");
                    stationPopup.extraButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // open the linked app in the store app, falling back to the web store
                            try {
                                startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + link)
                                ));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + link)
                                ));
                            }
                        }
                    });
                    LinearLayout.LayoutParams buttonContainerLayout;
                    // The button container gets full width with wrap-content height. Station paths
                    // never set these params back.
                    buttonContainerLayout = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    stationPopup.buttonContainer.setLayoutParams(buttonContainerLayout);

                } else {
                    stationPopup.hideButtons();
                }

                // The same +100 and +34 offsets as the icon hotspot, so the card sits at the top
                // centre of the tap box.
                mapView.addCallout(stationPopup, iconData.getInt("x") + 100, iconData.getInt("y") + 34, -0.5f, -1.0f);

                stationPopup.animateIn();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The one card shared by station taps, icon taps, "open", "setFrom" and "setTo". Each path
     * creates it if needed and sets up its own buttons, so its state depends on the path used
     * last.
     */
    RouteInfoCard stationPopup = null;

    /**
     * Builds the whole screen once the view exists: the sliding panel and its offline map, the
     * Google map, ads, buttons, the TileView with its overlay and markers, then the first render
     * and a deferred location event. The order matters because the listeners set up here use
     * fields assigned earlier in the method.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The context is re-read here because getContext() may have been null when the field initialiser
        // ran.
        context = getContext();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        rootView = getView();

        app = (MyApplication)this.getContext().getApplicationContext();
        slidingPanel = rootView.findViewById(R.id.sliding_panel);
        panelContent = rootView.findViewById(R.id.panel_content);

        // The panel starts hidden. showStation opens it to COLLAPSED when a station is shown.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View slidingPane, float slideOffset) {
                Log.i(LOG_TAG, "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View slidingPane, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i(LOG_TAG, "onPanelStateChanged " + newState);

                // Expanding without a connection shows the offline map centred on the selected
                // station at zoom 17. Expanding with a connection hides it.
                if(newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    // without a connection the offline map is shown instead
                    if(!app.isOnline(context)) {
                        // A null view here means either the first expansion offline or an earlier
                        // search that found no file, so the file check runs again.
                        if (mapsforgeView == null) {
                            initMapsforge();
                        }

                        if (mapsforgeView != null) {
                            try {
                                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(selectedStationId);
                                double lat = station.getDouble("lat");
                                double lon = station.getDouble("lon");
                                mapsforgeView.setCenter(new LatLong(lat, lon));
                                mapsforgeView.setZoomLevel((byte) 17);
                                mapsforgeView.setVisibility(View.VISIBLE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if(mapsforgeView != null) mapsforgeView.setVisibility(View.GONE);
                    }

                }
                // Collapsing or hiding the panel always hides the offline map, so it never stays
                // over the collapsed header.
                if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED || newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
                    if(mapsforgeView != null) {
                        mapsforgeView.setVisibility(View.GONE);
                    }
                }
            }
        });

        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
        // The Google map arrives asynchronously. If a station was chosen before it was ready,
        // showStation is run again so the camera, which moves only when googleMap is set, catches
        // up.
        GoogleMapLoader mGMHelper =
                new GoogleMapLoader(mapFragment, new GoogleMapLoader.OnMapLoadedListener() {
                    @Override
                    public void onMapReady(GoogleMap mGoogleMap) {
                        googleMap = mGoogleMap;
                        if (selectedStationId != null && selectedStationId.length() > 0) {
                            showStation(selectedStationId);
                        }
                        googleMap.getUiSettings().setZoomControlsEnabled(false);

                    }
                });

        ImageButton closeButton = rootView.findViewById(R.id.close_button);
        // Hides the panel, clears the selection and takes the card off the scheme. The route state
        // is left unchanged.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                selectedStationId = null;
                if(stationPopup != null) {
                    mapView.removeCallout(stationPopup);
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }
            }
        });

        stationNameView = rootView.findViewById(R.id.station_name);
        lineNameView = rootView.findViewById(R.id.train_line_name);
        lineBadgeView = rootView.findViewById(R.id.line_no);
        stationNoticeView = rootView.findViewById(R.id.station_message);

        adContainer = rootView.findViewById(R.id.bannerAdHolder);

        workingHoursView = rootView.findViewById(R.id.working_hours);

        // The line badge's background must be a GradientDrawable. It starts red until showStation
        // applies the line's own style.
        GradientDrawable baseShape = (GradientDrawable) lineBadgeView.getBackground();
        baseShape.setColor(Color.RED);

        // MAP
        mapView = new TileView(context);
        // A fixed id together with saving enabled lets Android save and restore the TileView's
        // view state by that id.
        mapView.setId(R.id.map_view);
        mapView.setSaveEnabled(true);

        // AD

        Bundle extras = new Bundle();
        // The "npa" extra set to "1" asks AdMob for non-personalised ads.
        extras.putString("npa", "1");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        AdView adview = new AdView(getActivity());
        // SMART_BANNER sizes the banner to the screen width.
        adview.setAdSize(AdSize.SMART_BANNER);

        // A configured unit id wins. Otherwise the fixed id literal in the else branch is used.
        if(MyApplication.bannerAdUnitId != null && MyApplication.bannerAdUnitId.length()>0)
            adview.setAdUnitId(MyApplication.bannerAdUnitId);
        else
            adview.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.addView(adview);
        // Ads load only when consent allows them and no ad removal has been bought. Otherwise the
        // container is hidden. The remove-ads button below uses the opposite test.
        if(MyApplication.consentManager.canRequestAds() && !MyApplication.prefs.getBoolean("removeadspurchased", false)) {
            adview.loadAd(adRequest);
        } else {
            adContainer.setVisibility(View.GONE);
        }

        Button showMapButton = rootView.findViewById(R.id.od_scheme_button);
        showMapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SecondMapActivity.class);
                // The selected station id goes along as "active_station" and may be null when no
                // station is shown.
                intent.putExtra("active_station", selectedStationId);
                getContext().startActivity(intent);
            }
        });

        schemeButton = rootView.findViewById(R.id.scheme_button);

        FrameLayout mainContent = rootView.findViewById(R.id.content_holder);
        mainContent.addView(mapView);

        // CROSS

        crossLinesLayout = rootView.findViewById(R.id.cross_line_layout);
        crossLinesContainer = rootView.findViewById(R.id.cross_lines_container);
        distanceLayout = rootView.findViewById(R.id.distance_layout);
        distanceView = rootView.findViewById(R.id.distance_value);

        Button mapDirections = rootView.findViewById(R.id.to_google_map);
        mapDirections.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(selectedStationId != null) {
                    try {
                        JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(selectedStationId);
                        double lat = station.getDouble("lat");
                        double lon = station.getDouble("lon");

                        // walking directions to the station in Google Maps
                        Uri.Builder builder = new Uri.Builder();
                        // The empty path segment ends the path in "maps/dir/". The destination is
                        // passed as "lat,lon".
                        builder.scheme("https").authority("www.google.com").appendPath("maps").appendPath("dir").appendPath("").appendQueryParameter("api", "1").appendQueryParameter("travelmode", "walking").appendQueryParameter("destination", lat + "," + lon);
                        String url = builder.build().toString();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        resetRouteButton = rootView.findViewById(R.id.reset_route_button);
        resetRouteButton.bringToFront();
        resetRouteButton.setVisibility(View.GONE);
        resetRouteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Because these are MAIN-mode events posted from the main thread, EventBus runs
                // the "resetRoute" handler before the ids are cleared. "cancelRoute" then hides
                // the markers, calls resetRoute() and recentres the scheme.
                EventBus.getDefault().post(new MessageEvent("resetRoute"));

                MyApplication.fromStationId = "";
                MyApplication.toStationId = "";

                MyApplication.selectedRoute = -1;
                EventBus.getDefault().post(new MessageEvent("cancelRoute"));

            }
        });

        ImageButton toFavoritesButton = rootView.findViewById(R.id.to_favorites_button);
        toFavoritesButton.bringToFront();
        // Saves the current route to favourites, if there is one, and then always opens the
        // favourites screen.
        toFavoritesButton.setOnClickListener(onFavoriteClick);

        removeAdsButton = rootView.findViewById(R.id.remove_ads_button);
        removeAdsButton.bringToFront();
        // The button is hidden on the same grounds that hide the ad container above.
        if(!MyApplication.consentManager.canRequestAds() || MyApplication.prefs.getBoolean("removeadspurchased", false))
            removeAdsButton.setVisibility(View.GONE);
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            // The click casts the host activity to MainIntroActivity, so this fragment must be
            // hosted by that activity.
            public void onClick(View v) {
                ((MainIntroActivity)getActivity()).purchaseRemoveAds();
            }
        });

        ImageButton locateButton = rootView.findViewById(R.id.locate_button);
        locateButton.setOnClickListener(onLocateClick);
        locateButton.bringToFront();

        headerImage = rootView.findViewById(R.id.header_img);

        shareButton = rootView.findViewById(R.id.share_button);
        shareButton.setVisibility(View.GONE);
        shareButton.bringToFront();
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The shared link ends in "#scheme/<from>/<to>". With ids 12 and 45 it ends in
                // "#scheme/12/45".
                String shareUrl = "https://metro-guide.example" + getString(R.string.kyiv_subway_path) + "#scheme/" + MyApplication.fromStationId + "/" + MyApplication.toStationId;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_route) + "\n" + shareUrl);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.map_title));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.cancel_button_label)));
            }
        });

        routeSlidePanel = rootView.findViewById(R.id.bottom_panel);
        routeSlidePanel.bringToFront();
        // The bottom route panel gets the content holder and this fragment.
        routeSlidePanel.setup(mainContent, this, false);

        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Any touch on the scheme closes the panel and clears the selection. A tap that
                // lands on a station hotspot then shows it again through showStation.
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                selectedStationId = null;

                // "clearFocus" is posted once per gesture, on the first finger down.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    EventBus.getDefault().post(new MessageEvent("clearFocus"));
                }

                // Returning false leaves the touch to the TileView, so panning, zooming and
                // hotspot taps still work.
                return false;
            }
        });
        // FIT stops the user from zooming out beyond the size at which the whole scheme fits the
        // view.
        mapView.setMinimumScaleMode(com.qozix.tileview.widgets.ZoomPanLayout.MinimumScaleMode.FIT);
        // Anchors of -0.5 centre markers added through the TileView on their coordinates.
        mapView.setMarkerAnchorPoints(-0.5f,-0.5f);

        mapView.setShouldRenderWhilePanning(true);

        overlayLayout = new RelativeLayout(getContext());

        // metroMapView
        metroMapView = new MetroMapView(getContext());
        // The cast expects MetroMapView to have set RelativeLayout params itself before being
        // added. The margins are, in order, left 50, top 300, right 100 and bottom 200 pixels.
        ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams)metroMapView.getLayoutParams();
        layoutParams.setMargins(50, 300, 100, 200);
        metroMapView.setLayoutParams(layoutParams);
        // Lets the overlay follow every zoom and pan of the TileView.
        mapView.addZoomPanListener(metroMapView);

        // Converts 40dp to pixels for all three markers. The marker margins later subtract half
        // this size to centre each marker.
        markerSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        // start marker
        {
            // Each marker gets its own RelativeLayout registered as a scaling group, so it scales
            // and moves with the scheme. Its position is then set through leftMargin and topMargin
            // in scheme pixels.
            ViewGroup clparent = new RelativeLayout(getContext());

            RelativeLayout.LayoutParams clparams = new RelativeLayout.LayoutParams(markerSize, markerSize);
            clparams.leftMargin = 0;
            clparams.topMargin = 0;
            fromMarker = new PulsatorLayout(getContext());
            fromMarker.setColor(Color.parseColor("#00FF00"));
            fromMarker.setDuration(3000);
            clparent.addView(fromMarker, clparams);
            mapView.addScalingViewGroup(clparent);
        }
        // destination marker
        {
            ViewGroup clparent = new RelativeLayout(getContext());

            RelativeLayout.LayoutParams clparams = new RelativeLayout.LayoutParams(markerSize, markerSize);
            clparams.leftMargin = 0;
            clparams.topMargin = 0;
            toMarker = new PulsatorLayout(getContext());
            toMarker.setColor(getResources().getColor(android.R.color.holo_blue_dark));
            toMarker.setDuration(3000);

            clparent.addView(toMarker, clparams);
            mapView.addScalingViewGroup(clparent);
        }

        {
            ViewGroup clparent = new RelativeLayout(getContext());

            RelativeLayout.LayoutParams clparams = new RelativeLayout.LayoutParams(markerSize, markerSize);
            clparams.leftMargin = 0;
            clparams.topMargin = 0;
            PulsatorLayout redMarker = new PulsatorLayout(getContext());
            redMarker.setColor(Color.parseColor("#FF0000"));
            redMarker.setDuration(3000);
            clparent.addView(redMarker, clparams);
            mapView.addScalingViewGroup(clparent);
        }

        overlayLayout.addView(metroMapView, layoutParams);

        // From here on, context is the TileView's context, and the card is created with it on
        // later taps.
        context = mapView.getContext();

        // Added after the markers, together with the overlay that holds metroMapView and its
        // margins.
        mapView.addScalingViewGroup(overlayLayout);

        if (MyApplication.metroData == null || !MyApplication.metroData.has("metro")) {
            app.loadMetroData(false);
        }

        // A load that failed leaves metroData null, and then no map is drawn.
        if (MyApplication.metroData != null && MyApplication.metroData.has("metro")) {
            renderStationMap();
        }

        // The location event is posted only when fine location is already granted, 300 ms later,
        // through a Handler created on the main thread.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new MessageEvent("location"));
                }
            }, 300);
        }

    }

    public void centerMap(final double x, final double y) {
        // center
        mapView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the scroll happens after pending layout. x and y are scheme pixels,
                // for example half the map width and height for the centre.
                mapView.scrollToAndCenter(x, y);
            }
        });
    }

    /**
     * With permission it finds the nearest named station by straight-line distance from the last
     * passive fix and opens it through an "open.<id>" event. Without permission it asks for it,
     * and the result comes back as the "locationPermission" event.
     */
    void requestLocation() {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // PASSIVE_PROVIDER returns only a fix that is already cached and may return null. In
            // that case distanceTo throws, and the empty catch leaves the scheme unchanged.
            app.lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            // find nearest station
            try {
                Iterator<String> stationIds = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys();
                // 99999999 metres is about 100,000 km, more than any distance between two points
                // on Earth, so the first valid station always becomes nearest.
                double nearestDistance = 99999999 ;
                JSONObject nearestStation = null;
                while (stationIds.hasNext()) {
                    String stationId = stationIds.next();
                    JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);
                    String stationName = station.getString("station_name");
                    // Stations with an empty name or a zero coordinate are skipped.
                    if(stationName.length() > 0) {
                        double lat = station.getDouble("lat");
                        double lon = station.getDouble("lon");
                        if (lat != 0 && lon != 0) {
                            Location selectedLocation = new Location("provider");
                            selectedLocation.setLatitude(lat);
                            selectedLocation.setLongitude(lon);

                            // Location.distanceTo returns metres.
                            double distance = app.lastLocation.distanceTo(selectedLocation);
                            if(distance < nearestDistance) {
                                nearestDistance = distance;
                                nearestStation = station;
                            }
                        }

                    }

                }

                if(nearestStation!=null) {
                    // The id travels inside a dot-separated event name, so onMessageEvent reads it
                    // back as the second part.
                    EventBus.getDefault().post(new MessageEvent("open." + nearestStation.getString("station_id")));
                }
            } catch (Exception e) {
            }

        } else {
            String[] locationPermissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            ActivityCompat.requestPermissions(getActivity(), locationPermissions, PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE);
        }

    }

    public void updateRoute() {
        // A search runs only when both ends are set. It closes the card and the panel, lets the
        // application prepare, then runs RouteFinder.
        if(MyApplication.fromStationId.length() > 0 && MyApplication.toStationId.length() > 0) {
            RouteFinder routeFinder = new RouteFinder(getContext(), MyApplication.fromStationId, MyApplication.toStationId);
            if(stationPopup != null) {
                mapView.removeCallout(stationPopup);
               slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
               selectedStationId = null;
            }
            app.prepareRouteSearch(getActivity());
            routeFinder.findRoutes();
        } else {
            // With an end missing, a route that is still shown is dropped.
            if(MyApplication.selectedRoute >= 0) {
                EventBus.getDefault().post(new MessageEvent("resetRoute"));
                MyApplication.selectedRoute = -1;
            }
        }
        // Posted in both branches. Its handler shows or hides the route controls based on
        // selectedRoute.
        EventBus.getDefault().post(new MessageEvent("routeComplited"));
    }

    private final View.OnClickListener onLocateClick = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            requestLocation();
        }
    };

    public void refreshBanner() {
        loadRandomBanner();
    }

    /**
     * Clears the same state as the reset button, but ends with "routeComplited" instead of
     * "cancelRoute". That lets the "cancelRoute" handler call it without posting "cancelRoute"
     * again.
     */
    public void resetRoute() {
        EventBus.getDefault().post(new MessageEvent("resetRoute"));
        MyApplication.fromStationId = "";
        MyApplication.toStationId = "";
        MyApplication.selectedRoute = -1;
        EventBus.getDefault().post(new MessageEvent("routeComplited"));
    }

    void hideAds() {
        try {
            // The empty catch covers calls made before onActivityCreated has assigned these views.
            adContainer.setVisibility(View.GONE);
            removeAdsButton.setVisibility(View.GONE);

        } catch (Exception e) {
        }
    }
    private final View.OnClickListener onFavoriteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // store the selected route in favorites if it is not there yet
            if(MyApplication.selectedRoute >= 0) {

                // Favourites are read from the "favs" preference on first use. An unreadable value
                // falls back to an empty object.
                if(MyApplication.favorites == null) {
                    try {
                        MyApplication.favorites = new JSONObject(MyApplication.prefs.getString("favs", "{}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (MyApplication.favorites == null) MyApplication.favorites = new JSONObject();
                }

                // Key built from the two ends and the route index. From "12" to "45" on route 1
                // gives "12-45-1", so the same route is stored only once.
                String favKey = String.format("%s-%s-%d", MyApplication.fromStationId, MyApplication.toStationId, MyApplication.selectedRoute);

                if(!MyApplication.favorites.has(favKey)) {
                    try {
                        // The toString round trip gives a separate JSONObject to stamp. "n" holds
                        // the save time in milliseconds.
                        JSONObject json = new JSONObject(MyApplication.routes.get(MyApplication.selectedRoute).toJsonObject().toString());
                        json.put("n", System.currentTimeMillis());
                        MyApplication.favorites.put(favKey, json);

                        MyApplication.prefsEditor.putString("favs", MyApplication.favorites.toString());
                        // commit() writes the preferences synchronously before the favourites
                        // screen opens.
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
     * Makes the card's station the start. Its "setFrom" handler runs at once on the main thread,
     * placing the marker and filling the panel, and updateRoute then searches if an end is already
     * set.
     */
    private final View.OnClickListener fromClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stationPopup.hideButtons();
            try {
                MyApplication.fromStationId = stationPopup.data.getString("station_id");
                EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.fromStationId));

                updateRoute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same as fromClick, for the destination.
     */
    private final View.OnClickListener toClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stationPopup.hideButtons();
            try {
                MyApplication.toStationId = stationPopup.data.getString("station_id");
                EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.toStationId));

                updateRoute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Zooms and centres the scheme on the chosen route. It takes the bounding box of the route's
     * stations in scheme pixels, fits it inside the view minus dp margins, caps the scale at 6 and
     * shifts the centre for the bottom panel.
     */
    public void fitRouteToView() {

        try {
            if(MyApplication.selectedRoute >= 0) {

               // bounding box of the route stations
               int left = MyApplication.mapWidth;
               int top = MyApplication.mapHeight;
               int right = 0;
               int bottom = 0;

               // Each id in rawRoute is looked up in the station map. Stations with non-positive
               // coordinates are left out of the box.
               for(String stationId : MyApplication.routes.get(MyApplication.selectedRoute).rawRoute) {
                   JSONObject stationJson = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);
                   int posX = stationJson.getInt("x_p");
                   int posY = stationJson.getInt("y_p");
                   if(posX > 0 && posY > 0) {
                       if (posX > right) right = posX;
                       if (posX < left) left = posX;
                       if (posY > bottom) bottom = posY;
                       if (posY < top) top = posY;
                   }
               }

               // At density 3 the margins are 300 px across, 270 px at the top and 225 px at the
               // bottom.
               int hMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
               int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
               int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());

               // Example in a 1080 by 1920 view with a box from (100,200) to (600,500): wScale is
               // (1080-300)/500 = 1.56 and hScale is (1920-270-225)/300 = 4.75.
               float wScale = (float)(rootView.getWidth() - hMargin)/(float)(right - left);
               float hScale = (float)((rootView.getHeight()-topMargin-bottomMargin))/(float)(bottom - top);

               // The smaller scale wins so both axes fit, giving 1.56 in the example. A zero-width
               // or zero-height box gives an infinite scale on that axis, and the cap below then
               // applies.
               float bestZoom = hScale < wScale ? hScale : wScale;
               if(bestZoom > 6.0f) bestZoom = 6.0f;

               // Centre of the box, (350,350) in the example.
               int posX = left + (right - left) / 2;
               int posY = top + (bottom - top) / 2;

                final double centerX = posX;
               // Dividing by the zoom turns screen pixels into scheme units, which moves the
               // centre up to leave room for the bottom panel. In the example it is 350 -
               // 225/1.56/2, about 278.
               final double centerY = posY - bottomMargin/bestZoom/2.0;
               float zoom = bestZoom;

               // Posted so the slide uses the view's current size after layout.
               mapView.post(new Runnable() {
                   @Override
                   public void run() {
                       mapView.slideToAndCenterWithScale(centerX, centerY, zoom);
                   }
               });

           }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. All wiring happens in onActivityCreated, once getView()
        // returns this view.
        View view = inflater.inflate(R.layout.map_activcity, container, false);

        return view;
    }

    /**
     * Handles events by string on the main thread. Plain names are matched exactly and "name.arg"
     * events by their first part. The tests are separate ifs, so one event is checked against
     * every branch until a return.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        Log.d("event", "onMessageEvent: " + event.eventName);
        // Splits on literal dots: "open.123" gives ["open","123"], and a name without a dot gives
        // a single part.
        String eventParts[] = event.eventName.split("\\.");

        if(event.eventName.equals("removeadspurchased")) {
            hideAds();
        }

        if(event.eventName.equals("route")) {
            updateRoute();
        }

        if(event.eventName.equals("datachanged")) {
                routeSlidePanel.refreshAdapters();
        }

        if(event.eventName.equals("showDetailedRoute")) {
                routeSlidePanel.expand();
        }

        if(event.eventName.equals("killIntro")) {
            ((MainIntroActivity) getActivity()).hideIntro();
            getView().clearFocus();
        }

        if(event.eventName.equals("routeComplited")) {
            // A selected route shows the collapsed route panel together with the reset and share
            // buttons. Without one, all three are hidden.
            if(MyApplication.selectedRoute >= 0) {
                routeSlidePanel.resetAndCollapse();
                resetRouteButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
            } else {
                routeSlidePanel.hideAndRefresh();
                resetRouteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);

            }

            metroMapView.invalidate();
            fitRouteToView();
        }

        // Runs when the location permission result reports "1", the permission granted.
        if(eventParts[0].equals("locationPermission") && eventParts[1].equals("1"))
            requestLocation();

        // Hides only the markers whose end has been cleared. If a route was shown, it is dropped,
        // the route controls are updated and the scheme returns to its centre at scale 1.
        if(event.eventName.equals("softCancelRoute")) {
            if(MyApplication.fromStationId.length()==0) {
                fromMarker.setVisibility(View.GONE);
                fromMarker.stop();
            }
            if(MyApplication.toStationId.length()==0) {
                toMarker.setVisibility(View.GONE);
                toMarker.stop();
            }

            if(MyApplication.selectedRoute >= 0) {
                MyApplication.selectedRoute = -1;
                EventBus.getDefault().post(new MessageEvent("routeComplited"));
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.slideToAndCenterWithScale(MyApplication.mapWidth/2.0, MyApplication.mapHeight/2.0, 1f);
                    }
                });
            }

        }

        // Full cancel: both markers are stopped and hidden, the route state is cleared through
        // resetRoute(), and the scheme slides back to its centre at scale 1.
        if(event.eventName.equals("cancelRoute")) {
            fromMarker.setVisibility(View.GONE);
            toMarker.setVisibility(View.GONE);
            fromMarker.stop();
            toMarker.stop();
            resetRoute();
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    mapView.slideToAndCenterWithScale(MyApplication.mapWidth/2.0, MyApplication.mapHeight/2.0, 1f);
                }
            });
        }

        // Rebuilds the scheme after the shared data has changed.
        if(event.eventName.equals("reloadMap")) {

            if (MyApplication.metroData.has("metro")) {
                renderStationMap();
            }
        }

        // Opens a station's card, as posted by requestLocation. Unlike a tap it leaves the sliding
        // panel as it is and always shows the from and to buttons, whatever the station's "d"
        // value.
        if(eventParts[0].equals("open")) {
            try {
                String stationId = eventParts[1];
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);
                mapView.slideToAndCenter(station.getDouble("x_p"), station.getDouble("y_p"));

                if (stationPopup == null) {
                    stationPopup = new RouteInfoCard(context);
                    stationPopup.fromButton.setOnClickListener(fromClick);
                    stationPopup.toButton.setOnClickListener(toClick);
                }
                stationPopup.fromButton.setText(R.string.station_overlay_from);
                stationPopup.toButton.setText(R.string.station_overlay_to);
                stationPopup.fromButton.setVisibility(View.VISIBLE);
                stationPopup.toButton.setVisibility(View.VISIBLE);
                stationPopup.extraButton.setVisibility(View.GONE);
                stationPopup.showButtons();

                mapView.addCallout(stationPopup, station.getDouble("x_p"), station.getDouble("y_p"), -0.5f, -1.0f);
                stationPopup.animateIn();
                // Set for fromClick and toClick, which read "station_id" from the card.
                stationPopup.data = station;
                stationPopup.setTitle(app.getLocalized(station, "station_name"));
                if(!app.isEnglish() && station.getString("station_name_en").length()>0) {
                    String subtitle = station.getString("station_name_en").replace("/|", "/").replace("|"," ");
                    stationPopup.setSubtitle(subtitle);
                } else {
                    stationPopup.setSubtitle(null);
                }

            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(event.eventName.equals("resetRoute")) {
            routeSlidePanel.resetPages();

        }

        if(event.eventName.equals("closeHandle")) {
                routeSlidePanel.collapse();

        }

        if(event.eventName.equals("slidedown")) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            selectedStationId = null;
        }

        // Switches the route panel page and redraws and refits the scheme. The page number must
        // parse as an integer.
        if(eventParts[0].equals("routePage")) {
                int page = Integer.parseInt(eventParts[1]);
            routeSlidePanel.selectPage(page, false);
            metroMapView.invalidate();
            fitRouteToView();
        }

        if(eventParts[0].equals("setFrom")) {
            // "0" marks no station. The return also skips every later check in this handler.
            if(eventParts[1].equals("0")) return;
                try {

                    JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(eventParts[1]);
                    showStation(station.getString("station_id"));
                    MyApplication.fromStationId = eventParts[1];
                    mapView.slideToAndCenter(station.getDouble("x_p"), station.getDouble("y_p"));

                    RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) fromMarker.getLayoutParams();
                    // Centres the marker on the station. For x_p=400 and markerSize=120 the left
                    // margin is 340.
                    relative.leftMargin = station.getInt("x_p") - markerSize/2;
                    relative.topMargin = station.getInt("y_p") - markerSize/2;
                    fromMarker.setLayoutParams(relative);
                    fromMarker.setVisibility(View.VISIBLE);
                    fromMarker.start();

                    if (stationPopup == null) {
                        stationPopup = new RouteInfoCard(context);
                        stationPopup.fromButton.setOnClickListener(fromClick);
                        stationPopup.toButton.setOnClickListener(toClick);
                    }
                    stationPopup.fromButton.setText(R.string.station_overlay_from);
                    stationPopup.toButton.setText(R.string.station_overlay_to);
                    // The route buttons stay hidden because this station has just been chosen as
                    // the start.
                    stationPopup.hideButtons();

                    // Failures from addCallout here are ignored, and the card is still animated
                    // and filled in.
                    try {
                        mapView.addCallout(stationPopup, station.getDouble("x_p"), station.getDouble("y_p"), -0.5f, -1.0f);
                    } catch (Exception e) {
                    }
                    stationPopup.animateIn();
                    stationPopup.data = station;
                    stationPopup.setTitle(app.getLocalized(station, "station_name"));
                    if(!app.isEnglish() && station.getString("station_name_en").length()>0) {
                        String subtitle = station.getString("station_name_en").replace("/|", "/").replace("|"," ");
                        stationPopup.setSubtitle(subtitle);
                    } else {
                        stationPopup.setSubtitle(null);
                    }

                    double lat = station.getDouble("lat");
                    double lon = station.getDouble("lon");
                    double distance = 0;
                    if (lat != 0 && lon != 0 && app.lastLocation != null) {
                        Location selectedLocation = new Location("");
                        selectedLocation.setLatitude(lat);
                        selectedLocation.setLongitude(lon);

                        distance = app.lastLocation.distanceTo(selectedLocation);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        if(eventParts[0].equals("setTo")) {
            if(eventParts[1].equals("0")) return;
            try {

                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(eventParts[1]);
                // Sets the id before showStation, unlike the start case. Both happen before the
                // scheme slides.
                MyApplication.toStationId = eventParts[1];
                showStation(station.getString("station_id"));
                mapView.slideToAndCenter(station.getDouble("x_p"), station.getDouble("y_p"));

                // Placed the same way as the start marker, half the marker size left and up from
                // the station point.
                RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) toMarker.getLayoutParams();
                relative.leftMargin = station.getInt("x_p") - markerSize/2;
                relative.topMargin = station.getInt("y_p") - markerSize/2;
                toMarker.setLayoutParams(relative);
                toMarker.setVisibility(View.VISIBLE);
                toMarker.start();

                if (stationPopup == null) {
                    stationPopup = new RouteInfoCard(context);
                    stationPopup.fromButton.setOnClickListener(fromClick);
                    stationPopup.toButton.setOnClickListener(toClick);
                }
                stationPopup.fromButton.setText(R.string.station_overlay_from);
                stationPopup.toButton.setText(R.string.station_overlay_to);
                stationPopup.hideButtons();

                try {
                    mapView.addCallout(stationPopup, station.getDouble("x_p"), station.getDouble("y_p"), -0.5f, -1.0f);
                } catch (Exception e) {
                }
                stationPopup.animateIn();
                stationPopup.data = station;
                stationPopup.setTitle(app.getLocalized(station, "station_name"));
                if (!app.isEnglish() && station.getString("station_name_en").length() > 0) {
                    String subtitle = station.getString("station_name_en").replace("/|", "/").replace("|", " ");
                    stationPopup.setSubtitle(subtitle);
                } else {
                    stationPopup.setSubtitle(null);
                }

                // stations without a scheme get no clickable icon
                if (!station.has("scheme") || station.getInt("scheme") != 1) {
                    stationPopup.setIconVisible(false);
                    stationPopup.imageContainer.setClickable(false);
                    stationPopup.setKm(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Fills the sliding panel for a station and collapses it into view. A lookup failure in the
     * first block returns early. A bad hours value only hides the hours, while the last block
     * handles transfers, the Google camera, distance and the scheme button.
     */
    private void showStation(String stationId) {
        JSONObject station;
        JSONObject line;
        ArrayList<Drawable> lineIcons;
        try {
            // Set before the lookup, so the id is kept even when the station cannot be found.
            selectedStationId = stationId;
            station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);

            stationNameView.setText(app.getLocalized(station, "station_name"));
            app.applyLineStyle(station.getString("line_id"), lineBadgeView);

            line = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(station.getString("line_id"));

            lineNameView.setText(app.getLocalized(line, "line_name"));

            if(!app.isEnglish() && station.getString("station_name_en").length()>0) {
                String subtitle = station.getString("station_name_en").replace("/|", "/").replace("|"," ");
                stationNameView.setText(stationNameView.getText() + " / " + subtitle);
            }

            // "d" equal to 1 shows the station's "d_msg" notice.
            if(station.getInt("d") == 1) {
                stationNoticeView.setText(app.getLocalized(station, "d_msg"));
                stationNoticeView.setVisibility(View.VISIBLE);
            } else {
                stationNoticeView.setVisibility(View.GONE);
            }

            // Transfer icons are indexed by the line's "line_icon", from 0 to 6.
            lineIcons = new ArrayList<Drawable>();
            lineIcons.add(getResources().getDrawable(R.drawable.line_icon1));
            lineIcons.add(getResources().getDrawable(R.drawable.line_icon2));
            lineIcons.add(getResources().getDrawable(R.drawable.line_icon3));
            lineIcons.add(getResources().getDrawable(R.drawable.line_icon4));
            lineIcons.add(getResources().getDrawable(R.drawable.line_icon5));
            lineIcons.add(getResources().getDrawable(R.drawable.line_icon6));
            lineIcons.add(getResources().getDrawable(R.drawable.line_icon7));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // working hours of the station, falling back to those of its line
        try {
            // Times are "HH:MM" strings. An empty station value falls back to the line's "line_wo"
            // or "line_wc". For "05:40" and "00:00" the label gets 5, 40, 0, 0.
            String workingHoursFrom = station.getString("wo");
            String workingHoursTo = station.getString("wc");

            if(workingHoursFrom.length()==0)
                workingHoursFrom = line.getString("line_wo");
            if(workingHoursTo.length()==0)
                workingHoursTo = line.getString("line_wc");

            if(workingHoursFrom.length()>0 && workingHoursTo.length()>0) {

                String[] fromParts = workingHoursFrom.split(":");
                String[] toParts = workingHoursTo.split(":");

                // A value without a colon or with non-numeric parts ends in the catch, which hides
                // the hours row.
                workingHoursView.setText(String.format(getString(R.string.working_hours_label), Integer.parseInt(fromParts[0]), Integer.parseInt(fromParts[1]), Integer.parseInt(toParts[0]), Integer.parseInt(toParts[1])));
                workingHoursView.setVisibility(View.VISIBLE);
            } else {
                workingHoursView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            workingHoursView.setVisibility(View.GONE);
        }

        try {
            if(station.has("cross")) {
                // Cleared first, so showing another station does not pile up old transfer rows.
                crossLinesContainer.removeAllViews();
                crossLinesLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < station.getJSONArray("cross").length(); i++) {

                    LayoutInflater vi = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = vi.inflate(R.layout.cross_line_item, null);
                    TextView crossStationName = v.findViewById(R.id.cross_station_name);
                    TextView crossLineNo = v.findViewById(R.id.cross_line_no);
                    TextView crossLineName = v.findViewById(R.id.cross_line_name);
                    ImageView crossLineIcon = v.findViewById(R.id.cross_line_icon);
                    // Every id in "cross" must exist in the station map, and its line in the line
                    // map. Otherwise the catch skips the rest of this block.
                    JSONObject crossStation = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(station.getJSONArray("cross").getString(i));
                    JSONObject crossStationLine = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(crossStation.getString("line_id"));
                    crossLineName.setText(app.getLocalized(crossStationLine, "line_name"));
                    app.applyLineStyle(crossStation.getString("line_id"), crossLineNo);

                    crossStationName.setText(app.getLocalized(crossStation, "station_name"));

                    if(!app.isEnglish() && crossStation.getString("station_name_en").length()>0) {
                        String subtitle = crossStation.getString("station_name_en").replace("/|", "/").replace("|", " ");
                        crossStationName.setText(crossStationName.getText() + " / " + subtitle);
                    }

                    if(crossStationLine.has("line_icon")) {
                        int iconIdx = crossStationLine.getInt("line_icon");
                        // An out-of-range index falls back to the first icon, so 9 shows
                        // line_icon1.
                        if(iconIdx >= lineIcons.size()) iconIdx = 0;
                        crossLineIcon.setImageDrawable(lineIcons.get(iconIdx));
                    }

                    crossLinesContainer.addView(v);
                }
            } else {
                crossLinesLayout.setVisibility(View.GONE);
            }

            double lat = station.getDouble("lat");
            double lon = station.getDouble("lon");

            // The camera moves only when the map is ready. onMapReady runs this method again for
            // the selected station.
            if (googleMap != null) googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 17f));
            double distance = 0;

            if (lat != 0 && lon != 0 && app.lastLocation != null) {
                Location selectedLocation = new Location("");
                selectedLocation.setLatitude(lat);
                selectedLocation.setLongitude(lon);

                // Distance in metres from the last known fix. It stays 0 when there is no fix or a
                // coordinate is zero, and the row is then hidden.
                distance = selectedLocation.distanceTo(app.lastLocation);
            }

            if (distance > 0) {
                distanceView.setText(app.formatDistance(distance));
                distanceLayout.setVisibility(View.VISIBLE);
            } else {
                distanceLayout.setVisibility(View.GONE);
            }

            // Only stations with "scheme" equal to 1 get the scheme button, which opens
            // SchemeActivity with the station id.
            if (station.has("scheme") && station.getInt("scheme") == 1) {

               schemeButton.setVisibility(View.VISIBLE);
               schemeButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
                   Intent intent = new Intent(getContext(), SchemeActivity.class);
                   try {
                    intent.putExtra("id",station.getString("station_id"));
                   } catch (JSONException e) {
                        e.printStackTrace();
                   }
                	MetroMapFragment.this.getActivity().startActivity(intent);
                }  });
            } else {
                schemeButton.setVisibility(View.GONE);
            }

            // COLLAPSED shows the panel's header. The user can then drag it open, which triggers
            // the offline map logic.
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers first, so events posted during the render below reach this fragment. Events
        // posted while stopped are not delivered here.
        EventBus.getDefault().register(this);
        // Every start renders again and slides back to the scheme centre at scale 1, so returning
        // to this screen resets the view.
        if (MyApplication.metroData == null || !MyApplication.metroData.has("metro")) {
            app.loadMetroData(false);
        }

        if (MyApplication.metroData != null &&  MyApplication.metroData.has("metro")) {
            renderStationMap();

            mapView.post(new Runnable() {
                @Override
                public void run() {
                    mapView.slideToAndCenterWithScale(MyApplication.mapWidth/2.0, MyApplication.mapHeight/2.0, 1f);
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters in the method paired with onStart's registration, so the fragment receives
        // events only while it is started.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The offline map's layer, tile cache and map file are released with the fragment.
        if (mapsforgeView != null) mapsforgeView.destroyAll();
    }

}
