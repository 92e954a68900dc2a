/*
 * Small replacement for TileView 2's ZoomPanLayout (com.qozix.tileview), which no registry here serves.
 * Written from the app's callers: a view whose content has a base size and is shown at a scale, panned by
 * dragging and flinging, zoomed by pinching and double tapping, and moved by code (scroll or animated slide).
 */
package com.qozix.tileview.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a content size and a scale that setScaleFromPosition keeps between maxScale and a minimum,
 * which the FIT or FILL mode raises to what the view's width and height need; scrollTo clamps
 * every scroll position, and a scale change keeps the content point under the focus fixed. Each
 * touch goes to the children first, then to the pinch detector and then to the gesture detector.
 * Once a drag, fling or pinch has begun, the panning or zooming field is set, and
 * onInterceptTouchEvent then takes the rest of the touch stream from the children. Those two
 * fields also label the listener callbacks. A centring call made before the view has a width is
 * kept in pendingCenter and applied in onSizeChanged.
 */
public abstract class ZoomPanLayout extends ViewGroup {

    /** How the smallest scale follows the view's size: the content fits in it, fills it, or no rule. */
    public enum MinimumScaleMode { FIT, FILL, NONE }

    /** Told of pans and scale changes; the origination is null for changes made by code. */
    public interface ZoomPanListener {
        enum Origination { DRAG, FLING, PINCH }

        void onPanBegin(int x, int y, Origination origin);

        void onPanUpdate(int x, int y, Origination origin);

        void onPanEnd(int x, int y, Origination origin);

        void onZoomBegin(float scale, Origination origin);

        void onZoomUpdate(float scale, Origination origin);

        void onZoomEnd(float scale, Origination origin);
    }

    private int baseWidth;
    private int baseHeight;
    private float scale = 1;
    private float minScale = 0;
    private float maxScale = 1;
    private MinimumScaleMode minimumScaleMode = MinimumScaleMode.FILL;
    private boolean shouldLoopScale = true;
    private double[] pendingCenter;
    private ZoomPanListener.Origination panning;
    private ZoomPanListener.Origination zooming;
    private ValueAnimator slideAnimator;
    private final List<ZoomPanListener> listeners = new ArrayList<>();
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private boolean touchReachedSelf;

    public ZoomPanLayout(Context context) {
        super(context);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                endPan();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zooming == null) {
                    beginPan(ZoomPanListener.Origination.DRAG);
                    scrollTo(getScrollX() + (int) dx, getScrollY() + (int) dy);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (zooming != null) {
                    return false;
                }
                endPan();
                beginPan(ZoomPanListener.Origination.FLING);
                scroller.fling(getScrollX(), getScrollY(), (int) -vx, (int) -vy,
                        minScrollX(), maxScrollX(), minScrollY(), maxScrollY());
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (touchReachedSelf) {
                    onTap((int) e.getX(), (int) e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = scale >= maxScale && shouldLoopScale ? getMinScale() : scale * 2;
                slideToAndCenterWithScale((getScrollX() + e.getX()) / scale, (getScrollY() + e.getY()) / scale, target);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                endPan();
                beginZoom(ZoomPanListener.Origination.PINCH);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScaleFromPosition(scale * detector.getScaleFactor(), (int) detector.getFocusX(), (int) detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                endZoom();
            }
        });
    }

    /** Called with view coordinates when the view itself (no child) was tapped. */
    protected void onTap(int x, int y) {
    }

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        setScale(scale);
        requestLayout();
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public int getScaledWidth() {
        return (int) (baseWidth * scale);
    }

    public int getScaledHeight() {
        return (int) (baseHeight * scale);
    }

    public float getScale() {
        return scale;
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        minimumScaleMode = mode;
        setScale(scale);
    }

    public void setShouldLoopScale(boolean shouldLoopScale) {
        this.shouldLoopScale = shouldLoopScale;
    }

    private float getMinScale() {
        if (minimumScaleMode == MinimumScaleMode.NONE || baseWidth <= 0 || baseHeight <= 0 || getWidth() <= 0) {
            return minScale;
        }
        float sx = getWidth() / (float) baseWidth;
        float sy = getHeight() / (float) baseHeight;
        return Math.max(minScale, minimumScaleMode == MinimumScaleMode.FIT ? Math.min(sx, sy) : Math.max(sx, sy));
    }

    /** Sets the scale (within the limits), keeping the content point at the view's centre in place. */
    public void setScale(float scale) {
        setScaleFromPosition(scale, getWidth() / 2, getHeight() / 2);
    }

    private void setScaleFromPosition(float newScale, int focusX, int focusY) {
        newScale = Math.max(getMinScale(), Math.min(newScale, maxScale));
        double mapX = scale > 0 ? (getScrollX() + focusX) / (double) scale : 0;
        double mapY = scale > 0 ? (getScrollY() + focusY) / (double) scale : 0;
        boolean changed = newScale != scale;
        scale = newScale;
        if (changed) {
            onScaleChanged(scale);
            for (ZoomPanListener listener : listeners) {
                listener.onZoomUpdate(scale, zooming);
            }
            requestLayout();
            invalidate();
        }
        scrollTo((int) Math.round(mapX * scale) - focusX, (int) Math.round(mapY * scale) - focusY);
    }

    /** Called after the scale changed, before the listeners hear of it. */
    protected void onScaleChanged(float scale) {
    }

    public void addZoomPanListener(ZoomPanListener listener) {
        listeners.add(listener);
    }

    /** Scrolls at once so that the map point (x, y) is at the view's centre. */
    public void scrollToAndCenter(double x, double y) {
        if (getWidth() == 0) {
            pendingCenter = new double[]{x, y};
            return;
        }
        scrollTo((int) Math.round(x * scale) - getWidth() / 2, (int) Math.round(y * scale) - getHeight() / 2);
    }

    /** Animates the scroll so that the map point (x, y) comes to the view's centre. */
    public void slideToAndCenter(double x, double y) {
        slideToAndCenterWithScale(x, y, scale);
    }

    /** Animates scroll and scale together, ending with the map point (x, y) at the centre at the given scale. */
    public void slideToAndCenterWithScale(final double x, final double y, float toScale) {
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        if (getWidth() == 0) {
            setScale(toScale);
            scrollToAndCenter(x, y);
            return;
        }
        final float fromScale = scale;
        final float endScale = Math.max(getMinScale(), Math.min(toScale, maxScale));
        final double fromX = (getScrollX() + getWidth() / 2.0) / scale;
        final double fromY = (getScrollY() + getHeight() / 2.0) / scale;
        slideAnimator = ValueAnimator.ofFloat(0, 1);
        slideAnimator.setDuration(400);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                setScaleFromPosition(fromScale + (endScale - fromScale) * t, 0, 0);
                scrollToAndCenter(fromX + (x - fromX) * t, fromY + (y - fromY) * t);
            }
        });
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (ZoomPanListener listener : listeners) {
                    listener.onPanBegin(getScrollX(), getScrollY(), null);
                    if (endScale != fromScale) {
                        listener.onZoomBegin(scale, null);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (ZoomPanListener listener : listeners) {
                    listener.onPanEnd(getScrollX(), getScrollY(), null);
                    if (endScale != fromScale) {
                        listener.onZoomEnd(scale, null);
                    }
                }
            }
        });
        slideAnimator.start();
    }

    private int minScrollX() {
        return Math.min(0, (getScaledWidth() - getWidth()) / 2);
    }

    private int maxScrollX() {
        return Math.max(minScrollX(), getScaledWidth() - getWidth());
    }

    private int minScrollY() {
        return Math.min(0, (getScaledHeight() - getHeight()) / 2);
    }

    private int maxScrollY() {
        return Math.max(minScrollY(), getScaledHeight() - getHeight());
    }

    /** Scroll positions are kept within the content; content smaller than the view is centred. */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(minScrollX(), Math.min(x, maxScrollX())), Math.max(minScrollY(), Math.min(y, maxScrollY())));
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        for (ZoomPanListener listener : listeners) {
            listener.onPanUpdate(x, y, panning);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (panning == ZoomPanListener.Origination.FLING) {
            endPan();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScale(scale);
        if (pendingCenter != null) {
            scrollToAndCenter(pendingCenter[0], pendingCenter[1]);
            pendingCenter = null;
        }
    }

    protected boolean isPanning() {
        return panning != null || zooming != null;
    }

    private void beginPan(ZoomPanListener.Origination origin) {
        if (panning == null) {
            panning = origin;
            getParent().requestDisallowInterceptTouchEvent(true);
            for (ZoomPanListener listener : listeners) {
                listener.onPanBegin(getScrollX(), getScrollY(), origin);
            }
        }
    }

    private void endPan() {
        if (panning != null) {
            ZoomPanListener.Origination origin = panning;
            panning = null;
            for (ZoomPanListener listener : listeners) {
                listener.onPanEnd(getScrollX(), getScrollY(), origin);
            }
            onPanFinished();
        }
    }

    /** Called when a drag, fling or pinch has ended. */
    protected void onPanFinished() {
    }

    private void beginZoom(ZoomPanListener.Origination origin) {
        zooming = origin;
        for (ZoomPanListener listener : listeners) {
            listener.onZoomBegin(scale, origin);
        }
    }

    private void endZoom() {
        ZoomPanListener.Origination origin = zooming;
        zooming = null;
        for (ZoomPanListener listener : listeners) {
            listener.onZoomEnd(scale, origin);
        }
        onPanFinished();
    }

    /** Children get the touch first; once a drag or pinch has started, it is taken from them. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchReachedSelf = false;
            if (slideAnimator != null) {
                slideAnimator.cancel();
            }
        }
        boolean handled = super.dispatchTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && panning == ZoomPanListener.Origination.DRAG) {
            endPan();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return panning != null || zooming != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchReachedSelf = true;
        }
        return true;
    }
}
