/*
 * A ViewPager that ignores swipes until setPagingEnabled(true): while the flag is false, its
 * default, it reports that it cannot scroll horizontally and takes no touch events.
 */
package com.dordafen.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DeactivatedViewPager extends ViewPager {
    private boolean pagingEnabled = false;
    public DeactivatedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean canScrollHorizontally(int direction) {
        return pagingEnabled;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so ViewPager's own handling is not reached while paging is off.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
