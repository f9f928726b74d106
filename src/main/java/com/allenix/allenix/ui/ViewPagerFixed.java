/*
 * Wraps both of ViewPager's touch entry points in the same catch. An event that makes ViewPager
 * throw IllegalArgumentException is logged and reported as not handled, and every other event
 * passes through to ViewPager unchanged.
 */
package com.allenix.allenix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for zoomable slideshow pages. A pinch on a page can make ViewPager's touch handling
 * throw "pointerIndex out of range"; such an event is dropped instead of crashing the activity.
 */
public class ViewPagerFixed extends ViewPager {

    private static final String LOG_TAG = ViewPagerFixed.class.getSimpleName();

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Dropped touch event: " + e.getMessage());
        }
        // Returning false reports the event as not consumed, so the rest of that gesture may go to
        // the parent instead.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Dropped touch event: " + e.getMessage());
        }
        // false here means the pager does not intercept, so the touch carries on to the child
        // page.
        return false;
    }
}
