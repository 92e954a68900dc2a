/*
 * Small replacement for appolica InteractiveInfoWindow's InfoWindowManager
 * (com.appolica.interactiveinfowindow), which no registry here serves. Written from the app's calls.
 * It shows one InfoWindow at a time: show adds the window's fragment at once (so its views exist when show
 * returns) into a container over the map, placed at the marker by the window's offsets and kept there
 * when the camera moves; hide removes it. A tap on the map hides the window and reaches the map click
 * listener. MapInfoWindowFragment creates it and gives it its view and its map.
 */
package com.appolica.interactiveinfowindow;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public class InfoWindowManager implements OnMapReadyCallback {

    /** Id of the window container in the map fragment's view; fixed, so a restored window fragment finds it. */
    private static final int CONTAINER_ID = 0x0a1f0002;

    public interface WindowShowListener {
        void onWindowShowStarted(InfoWindow infoWindow);

        void onWindowShown(InfoWindow infoWindow);

        void onWindowHideStarted(InfoWindow infoWindow);

        void onWindowHidden(InfoWindow infoWindow);
    }

    /** How the window container looks: its background (none when null). */
    public static class ContainerSpecification {

        final Drawable background;

        public ContainerSpecification(Drawable background) {
            this.background = background;
        }
    }

    private final FragmentManager fragmentManager;
    private FrameLayout container;
    private GoogleMap map;
    private InfoWindow shown;
    private boolean hideOnFling;
    private ContainerSpecification containerSpec;
    private WindowShowListener windowShowListener;
    private GoogleMap.OnMapClickListener mapClickListener;

    /** fragmentManager: the child fragment manager of the fragment whose view holds the map. */
    public InfoWindowManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** Adds the window container on top of parent, which also holds the map's view. */
    public void onParentViewCreated(FrameLayout parent) {
        container = new FrameLayout(parent.getContext());
        container.setId(CONTAINER_ID);
        container.setVisibility(View.GONE);
        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                place();
            }
        });
        parent.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        // A window fragment restored with the parent's state has no InfoWindow here any more.
        Fragment left = fragmentManager.findFragmentById(CONTAINER_ID);
        if (left != null) fragmentManager.beginTransaction().remove(left).commitNowAllowingStateLoss();
    }

    public void onParentViewDestroyed() {
        container = null;
        shown = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (shown != null) hide(shown, true);
                if (mapClickListener != null) mapClickListener.onMapClick(latLng);
            }
        });
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                place();
            }
        });
    }

    /** Shows the window at once (animated is not used), hiding the one shown before. */
    public void show(InfoWindow window, boolean animated) {
        if (shown != null) hide(shown, false);
        if (windowShowListener != null) windowShowListener.onWindowShowStarted(window);
        shown = window;
        container.setBackground(containerSpec == null ? null : containerSpec.background);
        fragmentManager.beginTransaction().replace(CONTAINER_ID, window.getWindowFragment()).commitNowAllowingStateLoss();
        container.setVisibility(View.VISIBLE);
        place();
        if (windowShowListener != null) windowShowListener.onWindowShown(window);
    }

    /** Hides the window if it is the one shown (animated is not used). */
    public void hide(InfoWindow window, boolean animated) {
        if (window == null || window != shown) return;
        if (windowShowListener != null) windowShowListener.onWindowHideStarted(window);
        shown = null;
        fragmentManager.beginTransaction().remove(window.getWindowFragment()).commitNowAllowingStateLoss();
        container.setVisibility(View.GONE);
        if (windowShowListener != null) windowShowListener.onWindowHidden(window);
    }

    /** Kept as given: the stand-in map has no fling gesture. */
    public void setHideOnFling(boolean hideOnFling) {
        this.hideOnFling = hideOnFling;
    }

    public void setContainerSpec(ContainerSpecification containerSpec) {
        this.containerSpec = containerSpec;
    }

    public void setWindowShowListener(WindowShowListener windowShowListener) {
        this.windowShowListener = windowShowListener;
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener mapClickListener) {
        this.mapClickListener = mapClickListener;
    }

    /** Puts the container's bottom centre at the marker's screen point, moved by the window's offsets. */
    private void place() {
        if (shown == null || map == null || container == null) return;
        Point p = map.getProjection().toScreenLocation(shown.getPosition());
        container.setTranslationX(p.x + shown.getMarkerSpec().offsetX - container.getWidth() / 2f);
        container.setTranslationY(p.y - shown.getMarkerSpec().offsetY - container.getHeight());
    }
}
