/*
 * Callback for program guide views: reports widget clicks and supplies the header image.
 */
package com.allenix.allenix.ui;

import android.graphics.drawable.Drawable;

import com.allenix.allenix.components.programguide.widgets.BaseProgramGuideWidget;

interface ProgramGuideViewListener {
    void onWidgetClicked(BaseProgramGuideWidget widget);

    Drawable getHeaderImageDrawable();

}
