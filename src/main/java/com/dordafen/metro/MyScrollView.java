/*
 * A ScrollView that reports over-scrolls to a listener only while a finger is down. A touch
 * listener keeps the touching flag and overScrollBy records the requested deltas. When the
 * framework then calls onOverScrolled from overScrollBy, those deltas, not scroll positions, go to
 * the listener if either axis was clamped.
 */
package com.dordafen.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    private OverScrollListener overScrollListener;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, so over-scrolls from a fling after
     * lift-off are not reported.
     */
    boolean touching;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs
        );
        initTouchListener();
    }

    void initTouchListener() {
        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touching = false;
                        break;
                }
                // Returns false so the ScrollView still handles the touch and scrolls.
                return false;
            }
        });
    }

    public OverScrollListener getOnOverScrolledListener() {
        return overScrollListener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (touching) {
            OverScrollListener l = overScrollListener;
            if (l != null && (clampedX || clampedY)) {
                // For example, dragging down while already at the top gives a negative deltaY with
                // clampedY true.
                l.onOverScrolled(this, lastDeltaX, lastDeltaY, clampedX, clampedY);
            }
        }
    }

    @Override
    protected void onScrollChanged (int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    private int lastDeltaX;
    private int lastDeltaY;

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
                                   int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // Stored before calling super, because super.overScrollBy calls onOverScrolled, which
        // reads these values.
        lastDeltaX = deltaX;
        lastDeltaY = deltaY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setOnOverScrolledListener (OverScrollListener listener) {
        overScrollListener = listener;
    }

    // The listener is ignored; scroll changes are not reported.
    public void setOnScrollChangedListener(ScrollChangedListener listener) {
    }

    public interface OverScrollListener {
        public abstract void onOverScrolled(ScrollView scrollView, int x, int y,
                                            boolean clampedX, boolean clampedY);
    }
    public interface ScrollChangedListener {
    }
}
