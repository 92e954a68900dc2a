/*
 * Stand-in for Google Play services maps' GoogleMap (com.google.android.gms.maps), which no registry here
 * serves. Written from the app's calls. It keeps the markers, polylines, map type, camera, padding,
 * listeners and UiSettings it is given; camera moves take effect at once. SupportMapFragment's view draws
 * the lines and markers plainly on a flat background (no tiles) and passes taps to the click listeners.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each Marker and Polyline gets runnables that remove it from these lists or report a change, and
 * every addition, removal or change posts an invalidate of the attached view; camera and padding
 * changes also fire the camera move listener, and with no view attached nothing is drawn and
 * projections use a zero size.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final Map<Marker, MarkerOptions> markerOptions = new HashMap<Marker, MarkerOptions>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private View view;
    // a marker's or a line's change shows at once
    private final Runnable changed = new Runnable() {
        @Override
        public void run() {
            redraw();
        }
    };

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] made = new Marker[1];
        made[0] = new Marker(options, changed, new Runnable() {
            @Override
            public void run() {
                markers.remove(made[0]);
                markerOptions.remove(made[0]);
                redraw();
            }
        });
        markers.add(made[0]);
        markerOptions.put(made[0], options);
        redraw();
        return made[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] made = new Polyline[1];
        made[0] = new Polyline(options, changed, new Runnable() {
            @Override
            public void run() {
                polylines.remove(made[0]);
                redraw();
            }
        });
        polylines.add(made[0]);
        redraw();
        return made[0];
    }

    public void clear() {
        markers.clear();
        markerOptions.clear();
        polylines.clear();
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.move.apply(this));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The move takes effect at once; the callback then gets onFinish. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // The real map animates and calls onFinish when the animation ends, or onCancel if it is
        // interrupted; here the move is instant and onFinish runs before this method returns.
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight(), padding, density());
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        cameraMoved();
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This stub only stores the flag, where the real map throws SecurityException without
        // location permission and then shows the location dot.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    // ---- used by SupportMapFragment's view and CameraUpdateFactory ----

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    float density() {
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics().density;
    }

    void setView(View view) {
        this.view = view;
    }

    /** The view's size changed: what it shows moved as a camera move would. */
    void cameraMoved() {
        redraw();
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        cameraMoved();
    }

    private void redraw() {
        if (view != null) view.postInvalidate();
    }

    /** Markers from bottom to top: by z-index, later added above on a tie. */
    private List<Marker> markersInDrawOrder() {
        List<Marker> ordered = new ArrayList<Marker>(markers);
        Collections.sort(ordered, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return ordered;
    }

    private Bitmap iconOf(Marker marker) {
        MarkerOptions options = markerOptions.get(marker);
        return options.getIcon() == null ? null : options.getIcon().getBitmap();
    }

    /** Where a marker's icon is drawn: its bottom centre on the marker's position. */
    private Rect iconBounds(Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = iconOf(marker);
        // A marker without an icon is drawn as a 16 dp red dot in this stub, where the real map
        // draws its default pin.
        int w = icon != null ? icon.getWidth() : Math.round(16 * density());
        int h = icon != null ? icon.getHeight() : Math.round(16 * density());
        return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
    }

    void draw(Canvas canvas) {
        canvas.drawColor(mapType == MAP_TYPE_HYBRID ? 0xff4b5a45 : 0xffece8df);
        Projection projection = getProjection();
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : polylines) {
            if (line.getPoints().size() < 2) continue;
            Path path = new Path();
            for (int i = 0; i < line.getPoints().size(); i++) {
                Point p = projection.toScreenLocation(line.getPoints().get(i));
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            linePaint.setColor(line.getColor());
            linePaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, linePaint);
        }
        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(0xffd32f2f);
        for (Marker marker : markersInDrawOrder()) {
            Rect bounds = iconBounds(marker, projection);
            if (iconOf(marker) != null) {
                canvas.drawBitmap(iconOf(marker), bounds.left, bounds.top, null);
            } else {
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, dotPaint);
            }
        }
    }

    /** A tap on the view: the topmost marker under it gets the marker listener, else the map listener. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Marker marker : markersInDrawOrder()) {
            if (iconBounds(marker, projection).contains((int) x, (int) y)) hit = marker;
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
                // With no listener, or a listener that returns false, this stub only centres the
                // camera on the marker; the real map also opens the marker's info window.
                setCamera(new CameraPosition(hit.getPosition(), camera.zoom));
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}
