package com.dordafen.metro;

import android.os.Bundle;
import android.view.View;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the map tab's map on its own, opened on the station of the "active_station" extra.
 */
public class SecondMapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_map);

        MetroMapFragment2 mapFragment = (MetroMapFragment2) getSupportFragmentManager().findFragmentById(R.id.second_map_container);
        // After a recreation the fragment manager has already restored the fragment, so one is
        // added only when it is missing. commitNow makes it exist before the post below runs.
        if (mapFragment == null) {
            mapFragment = new MetroMapFragment2();
            getSupportFragmentManager().beginTransaction().add(R.id.second_map_container, mapFragment).commitNow();
        }
        final MetroMapFragment2 map = mapFragment;
        final String stationId = getIntent().getStringExtra("active_station");

        // runs after the first layout, when the fragment is started and listens on the bus
        findViewById(R.id.second_map_container).post(new Runnable() {
            @Override
            public void run() {
                map.scheduleRedraw();
                // the purchase runs in the main activity only
                findViewById(R.id.adsBtn).setVisibility(View.GONE);
                // A missing or empty extra opens the map without focusing on a station.
                if (stationId != null && stationId.length() > 0) {
                    EventBus.getDefault().post(new MessageEvent("openonmap." + stationId));
                }
            }
        });
    }
}
