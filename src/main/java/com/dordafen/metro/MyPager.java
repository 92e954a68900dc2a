/*
 * Extends ViewPager so that each change of scroll position, remembered in lastScrollX and
 * lastScrollY, is reported to a custom listener together with the previous position.
 */
package com.dordafen.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class MyPager extends ViewPager {

    ScrollChangeListener scrollListener = null;
    public MyPager( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }


    /**
     * Both start at 0, so a first scrollTo(0, 0) reports nothing.
     */
    private int lastScrollX = 0,lastScrollY = 0;

    @Override
    public void scrollTo( int x, int y )
    {
        super.scrollTo( x, y );

        final int oldX = lastScrollX;
        final int oldY = lastScrollY;

        lastScrollX = x;
        lastScrollY = y;

        if( lastScrollX != oldX || lastScrollY != oldY )
        {
            invalidate();

            // Called without a null check, so a listener must be set before the pager first
            // scrolls to a new position.
            scrollListener.onScrollChanged(this, lastScrollX, lastScrollY, oldX, oldY);
            if (!awakenScrollBars()) {
                postInvalidateOnAnimation();
            }
        }
    }

    public interface ScrollChangeListener
    {

        void onScrollChanged(View view, int x, int y, int oldX, int oldY);
    }


    public void setCustomScrollChangeListener(ScrollChangeListener listener)
    {
        scrollListener = listener;
    }


}
