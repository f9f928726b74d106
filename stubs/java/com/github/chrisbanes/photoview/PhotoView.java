/*
 * Replacement for PhotoView (com.github.chrisbanes.photoview), which no package registry serves:
 * an ImageView usable from a layout that keeps the maximum zoom scale the app sets.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private float mMaximumScale = 3f;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the scale; unlike the library's PhotoView, this view never zooms.
     */
    public void setMaximumScale(float maximumScale) {
        mMaximumScale = maximumScale;
    }
}
