/*
 * Shows a tiled world map with a marker for each entry of metroData's "map" array that has
 * positive x and y. Tapping a marker slides the map to it and opens a callout card with the
 * entry's localized texts. When the entry has an "android" value, the card's extra button opens
 * that app's store listing, trying the market: scheme first and the web page if no app handles it.
 * The toolbar's up button closes the screen.
 */
package com.dordafen.metro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.qozix.tileview.TileView;
import com.qozix.tileview.markers.MarkerLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscovermoreActivity extends BaseActivity {
    TileView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovermore);
        Toolbar toolbar = findViewById(R.id.toolbar3);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.discovermore);

        mapView = new TileView(this);
        mapView.setId(R.id.discovermore_map);
        ((FrameLayout) findViewById(R.id.bar_map_layout)).addView(mapView);

        mapView.setScaleLimits(0, 4);
        // Need to specify the size of the map, in pixels, along with the relative path to the image tiles.
        String localMap = "tiles/worldmap/";
        // The base size is 4096 × 2428 pixels; each detail level serves its scale from its own
        // tile folder, from full size down to one eighth.
        mapView.setSize(4096, 2428);
        mapView.addDetailLevel(1f, localMap + "1000/%d_%d.png");
        mapView.addDetailLevel(0.5f, localMap + "500/%d_%d.png");
        mapView.addDetailLevel(0.25f, localMap + "250/%d_%d.png");
        mapView.addDetailLevel(0.125f, localMap + "125/%d_%d.png");
        mapView.setScale(0);
        mapView.setShouldRenderWhilePanning(true);
        mapView.setShouldLoopScale(false);
        // Anchors of −0.5 and −1 shift each marker left by half its width and up by its full
        // height, so its bottom centre lands on the point.
        mapView.setMarkerAnchorPoints(-0.5f, -1f);
        // 2048, 1214 is half the map size, so the screen opens on the map's centre.
        centerMap(2048, 1214);

        try {
            final JSONArray ar = MyApplication.metroData.getJSONArray("map");
            for (int i = 0; i < ar.length(); i++) {
                JSONObject f = ar.getJSONObject(i);
                int x = f.getInt("x");
                int y = f.getInt("y");
                // Skipped entries still use up their array position, since i, not a separate
                // counter, becomes the tag.
                if (x <= 0 || y <= 0) {
                    continue;
                }
                ImageView marker = new ImageView(this);
                // The tag is the index that the tap listener parses back to find the same entry.
                marker.setTag("" + i);
                marker.setImageResource(R.drawable.marker_640x480);
                mapView.getMarkerLayout().setMarkerTapListener(markerTapListener);
                mapView.addMarker(marker, x, y, null, null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Up finishes the activity; super still runs for every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void centerMap(final double x, final double y) {
        // Posting defers the scroll until the view has been laid out and has a size.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                mapView.scrollToAndCenter(x, y);
            }
        });
    }

    private final MarkerLayout.MarkerTapListener markerTapListener = new MarkerLayout.MarkerTapListener() {
        @Override
        public void onMarkerTap(View v, int x, int y) {
            try {
                int markerId = Integer.parseInt((String) v.getTag());
                JSONObject datum = MyApplication.metroData.getJSONArray("map").getJSONObject(markerId);
                mapView.slideToAndCenter(datum.getDouble("x"), datum.getDouble("y"));
                RouteInfoCard calloutView = new RouteInfoCard(v.getContext());
                // The callout uses the same bottom-centre anchor as the markers.
                mapView.addCallout(calloutView, datum.getInt("x"), datum.getInt("y"), -0.5f, -1f);
                calloutView.animateIn();
                calloutView.setTitle(app.getLocalized(datum, "atext1"));
                calloutView.setSubtitle(app.getLocalized(datum, "atext2"));
                // Stays empty when the entry has no "android" key, which hides the extra button.
                String appId = "";
                if (datum.has("android")) {
                    appId = datum.getString("android");
                }

                // Only the extra button is used on this card; the from and to buttons are hidden.
                calloutView.fromButton.setVisibility(View.GONE);
                calloutView.toButton.setVisibility(View.GONE);
                calloutView.extraButton.setVisibility(appId.length() > 0 ? View.VISIBLE : View.GONE);
                calloutView.extraButton.setText("  " + getText(R.string.discovermore) + "  ");

                final String finalAppId = appId;
                calloutView.extraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // market: needs a store app; without one, ActivityNotFoundException
                            // leads to the https store page.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + finalAppId)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + finalAppId)));
                        }

                    }
                });
                // The button container is widened to the card's full width.
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                calloutView.buttonContainer.setLayoutParams(layoutParams1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
