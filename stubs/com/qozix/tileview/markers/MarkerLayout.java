/*
 * Small replacement for TileView 2's MarkerLayout (com.qozix.tileview), which no registry here serves.
 * Written from the app's callers: views placed at map coordinates, shifted by anchors given as fractions of
 * their own size (-0.5, -1 puts the bottom centre on the point), kept at their size while the map scales.
 */
package com.qozix.tileview.markers;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class MarkerLayout extends ViewGroup {

    public interface MarkerTapListener {
        void onMarkerTap(View view, int x, int y);
    }

    /** Where a marker goes: map point (x, y) and anchors; null anchors take the layout's. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public double x;
        public double y;
        public Float anchorX;
        public Float anchorY;

        public LayoutParams(int width, int height, double x, double y) {
            super(width, height);
            this.x = x;
            this.y = y;
        }
    }

    private float scale = 1;
    private float anchorX = -0.5f;
    private float anchorY = -1f;
    private MarkerTapListener markerTapListener;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public void setScale(float scale) {
        this.scale = scale;
        requestLayout();
    }

    public void setAnchors(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        requestLayout();
    }

    public void setMarkerTapListener(MarkerTapListener listener) {
        markerTapListener = listener;
    }

    /** Adds the view at the map point, or moves it there if it is already here; it keeps a size it was given. */
    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        ViewGroup.LayoutParams size = view.getLayoutParams();
        LayoutParams params = size == null ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, x, y)
                : new LayoutParams(size.width, size.height, x, y);
        params.anchorX = anchorX;
        params.anchorY = anchorY;
        if (view.getParent() == this) {
            view.setLayoutParams(params);
        } else {
            addView(view, params);
        }
        return view;
    }

    /** Tells the topmost marker under the tap (view coordinates of this layout); returns whether one was hit. */
    public boolean processTap(int x, int y) {
        Rect hit = new Rect();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getHitRect(hit);
            if (child.getVisibility() == VISIBLE && hit.contains(x, y)) {
                if (markerTapListener != null) {
                    markerTapListener.onMarkerTap(child, x, y);
                }
                return true;
            }
        }
        return false;
    }

    /** Markers are measured against the given size (the view's), whatever size this layout is laid out at. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (!(lp instanceof LayoutParams)) {
                continue;
            }
            LayoutParams params = (LayoutParams) lp;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            float ax = params.anchorX != null ? params.anchorX : anchorX;
            float ay = params.anchorY != null ? params.anchorY : anchorY;
            int left = (int) Math.round(params.x * scale + ax * w);
            int top = (int) Math.round(params.y * scale + ay * h);
            child.layout(left, top, left + w, top + h);
        }
    }
}
