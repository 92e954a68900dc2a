package com.dordafen.metro;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dordafen.billing.RemoveAdsBilling;

import org.greenrobot.eventbus.EventBus;

/**
 * The launcher: the station toolbar over the five tabs, with an intro overlay until the scheme is
 * up. Permission answers, the favourites screen's result and the remove-ads purchase come here.
 */
public class MainIntroActivity extends BaseActivity {
    /**
     * Only results that come back under this code are handled in onActivityResult.
     */
    static final int FAVORITES_REQUEST = 111;

    private View intro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        intro = findViewById(R.id.intro);

        // runs after the first layout, when the tabs and the scheme are up
        intro.post(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread after the first layout. The overlay is hidden right
                // after the event is posted.
                EventBus.getDefault().post(new MessageEvent("killIntro"));
                hideIntro();
            }
        });
    }

    public void hideIntro() {
        intro.setVisibility(View.GONE);
    }

    /**
     * Every location answer goes to the map tabs as "locationPermission.1" (granted) or ".0"; a
     * camera or location grant restarts the radar when its tab is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean restartRadar = false;
        // Both arrays bound the loop. An empty answer, as from a cancelled request, posts nothing
        // and restarts nothing.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Fine location is reported whether granted or denied. Other permissions post
                // nothing.
                EventBus.getDefault().post(new MessageEvent("locationPermission." + (granted ? "1" : "0")));
            }
            if (granted && (permissions[i].equals(Manifest.permission.CAMERA) || permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION))) {
                restartRadar = true;
            }
        }
        if (restartRadar) {
            RadarFragment radar = findRadar();
            // Only a radar on the tab being shown is restarted.
            if (radar != null && radar.getUserVisibleHint()) {
                radar.startSensing();
            }
        }
    }

    private RadarFragment findRadar() {
        Fragment tabs = getSupportFragmentManager().findFragmentById(R.id.main_tabs_fragment);
        if (tabs == null) {
            return null;
        }
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (fragment instanceof RadarFragment) {
                return (RadarFragment) fragment;
            }
        }
        return null;
    }

    /**
     * The favourites screen returns the key ("&lt;fromId&gt;-&lt;toId&gt;-&lt;routeIndex&gt;") of
     * the chosen favourite in "fav" (empty when none was chosen): both ends are set, the routes
     * are found again, and that route is selected and shown in detail.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FAVORITES_REQUEST || resultCode != RESULT_OK || data == null) {
            return;
        }
        String key = data.getStringExtra("fav");
        if (key == null || !MyApplication.favorites.has(key)) {
            return;
        }
        // A key splits on "-". For example, "12-34-1" gives from 12, to 34 and route 1, so station
        // ids must not contain "-".
        String[] parts = key.split("-");
        MyApplication.fromStationId = parts[0];
        EventBus.getDefault().post(new MessageEvent("setFrom." + parts[0]));
        MyApplication.toStationId = parts[1];
        EventBus.getDefault().post(new MessageEvent("setTo." + parts[1]));
        EventBus.getDefault().post(new MessageEvent("route"));
        // The index is checked against the routes as they stand once "route" is posted. An index
        // past the end keeps the previous selection.
        int index = Integer.parseInt(parts[2]);
        if (index < MyApplication.routes.size()) {
            MyApplication.selectedRoute = index;
            EventBus.getDefault().post(new MessageEvent("routePage." + index));
        }
        // This is posted even when the index was out of range.
        EventBus.getDefault().post(new MessageEvent("showDetailedRoute"));
    }

    public void onLanguageChanged() {
        // Recreating runs BaseActivity.onCreate again, which applies the newly stored language.
        recreate();
    }

    public void onThemeChanged() {
        recreate();
    }

    /** Buys the ad removal through the store's billing; only a paid answer changes anything. */
    public void purchaseRemoveAds() {
        RemoveAdsBilling.purchase(this, new RemoveAdsBilling.Callback() {
            @Override
            public void onResult(boolean paid) {
                // An unpaid answer changes nothing.
                if (paid) {
                    app.removeAdsPurchased();
                }
            }
        });
    }
}
