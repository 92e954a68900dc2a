/*
 * Small replacement for appolica InteractiveInfoWindow's MapInfoWindowFragment
 * (com.appolica.interactiveinfowindow.fragment), which no registry here serves. Written from the app's
 * calls: a fragment whose view holds a child SupportMapFragment (the maps stand-in) with the info window
 * container of its InfoWindowManager on top.
 */
package com.appolica.interactiveinfowindow.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;

public class MapInfoWindowFragment extends Fragment {

    /** Id of the map's frame in this fragment's view; fixed, so the restored map fragment finds it. */
    private static final int MAP_ID = 0x0a1f0001;

    private InfoWindowManager infoWindowManager;
    private SupportMapFragment mapFragment;
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

    public InfoWindowManager infoWindowManager() {
        if (infoWindowManager == null) infoWindowManager = new InfoWindowManager(getChildFragmentManager());
        return infoWindowManager;
    }

    /** Hands the map once it is ready, on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapFragment == null) {
            waiting.add(callback);
        } else {
            mapFragment.getMapAsync(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout mapFrame = new FrameLayout(inflater.getContext());
        mapFrame.setId(MAP_ID);
        root.addView(mapFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(MAP_ID);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().add(MAP_ID, mapFragment).commitNow();
        }
        infoWindowManager().onParentViewCreated((FrameLayout) view);
        mapFragment.getMapAsync(infoWindowManager());
        for (OnMapReadyCallback callback : waiting) mapFragment.getMapAsync(callback);
        waiting.clear();
    }

    @Override
    public void onDestroyView() {
        infoWindowManager().onParentViewDestroyed();
        super.onDestroyView();
    }
}
