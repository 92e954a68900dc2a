/*
 * Shows a station scheme as a zoomable tiled image. The station id comes from the intent extra
 * "id", and the station's localized name and its sw/sh size come from the shared metro JSON. Four
 * detail levels load tiles from the scheme server at full, half, quarter and eighth scale.
 */
package com.dordafen.metro;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.qozix.tileview.TileView;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.title_scheme);

        schemeView = new TileView(this);
        schemeView.setId(R.id.scheme_view);
        FrameLayout content = findViewById(R.id.content_frame);
        content.addView(schemeView);

        schemeView.setMinimumScaleMode(com.qozix.tileview.widgets.ZoomPanLayout.MinimumScaleMode.FIT);
        schemeView.setScaleLimits(0, 6);
        // If the id is not found, the JSONException is printed and the title and size keep their
        // defaults, title_scheme and 2000 × 1344.
        String station = getIntent().getStringExtra("id");
        int w = 2000, h = 1344;
        try {
            JSONObject point = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(station);
            setTitle(app.getLocalized(point, "station_name"));
            w = point.getInt("sw");
            h = point.getInt("sh");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        schemeView.setSize(w, h);
        // Each level's URL holds the station id, a folder for its scale and a %d_%d pattern that
        // TileView fills for each tile.
        schemeView.addDetailLevel(1, "https://schemes.example/uploads/metro/schemes/" + station + "/1000/%d_%d.jpg");
        schemeView.addDetailLevel(.5f, "https://schemes.example/uploads/metro/schemes/" + station + "/500/%d_%d.jpg");
        schemeView.addDetailLevel(.25f, "https://schemes.example/uploads/metro/schemes/" + station + "/250/%d_%d.jpg");
        schemeView.addDetailLevel(.125f, "https://schemes.example/uploads/metro/schemes/" + station + "/125/%d_%d.jpg");

        schemeView.setBitmapProvider(new SchemeBitmapProvider());
        // Scale 0 together with the FIT minimum mode opens the scheme at the smallest scale that
        // still fits the view.
        schemeView.setScale(0f);
        schemeView.setShouldRenderWhilePanning(true);
        schemeView.setShouldLoopScale(false);

        schemeView.setMarkerAnchorPoints(-.5f, -1f);

        // The centre of the scheme's size (of the fallback 2000×1344 size when sw/sh are missing).
        centerOn(w / 2.0, h / 2.0);

    }

    TileView schemeView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button only finishes this activity.
        if (id == android.R.id.home) {
            finish();

        }
        return super.onOptionsItemSelected(item);
    }

    public void centerOn(final double x, final double y) {
        // Posted so the scroll runs after the view has been laid out and has a size.
        schemeView.post(new Runnable() {
            @Override
            public void run() {
                schemeView.scrollToAndCenter(x, y);
            }
        });
    }


}
