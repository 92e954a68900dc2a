/*
 * Stand-in for Google Play services maps' SupportMapFragment (com.google.android.gms.maps), which no
 * registry here serves. Written from the app's calls: an androidx Fragment whose view shows its GoogleMap
 * stand-in (lines and markers drawn plainly, no tiles); getMapAsync hands the map on the main thread once
 * the view exists, and not at all once the fragment is destroyed.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null) {
            waiting.add(callback);
        } else {
            handOver(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapSurface(inflater.getContext(), map);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map.setView(view);
        for (OnMapReadyCallback callback : waiting) handOver(callback);
        waiting.clear();
    }

    @Override
    public void onDestroyView() {
        map.setView(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A map handed after the fragment is gone would reach callers whose fragments are gone too.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void handOver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** Draws the map and turns a tap (a touch that does not move) into GoogleMap.onTap. */
    private static final class MapSurface extends View {

        private final GoogleMap map;
        private final int touchSlop;
        private float downX;
        private float downY;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            map.draw(canvas);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            map.cameraMoved();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only taps are handled: dragging or pinching never moves the camera, unlike the real
            // map.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop) {
                performClick();
                map.onTap(event.getX(), event.getY());
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
