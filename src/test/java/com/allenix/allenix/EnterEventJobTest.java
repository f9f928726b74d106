/*
 * Enters the demo event and drives its live guide, a RecyclerView of event widgets, through two
 * widget types. One widget opens a slideshow, and another opens the broadcast view by hiding the
 * guide container. Back from either view returns to the guide, and Back from the guide finishes
 * LuminaireActivity. Each tap is preceded by a scroll and a looper idle so that the view holder at
 * the wanted adapter position is laid out.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allenix.allenix.ui.LuminaireActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class EnterEventJobTest extends ServedAppTest {

    @Test
    public void enterShowsTheLiveGuideWhoseWidgetsOpenTheirViews() throws Exception {
        LuminaireActivity luminaire = AppStart.enter(launchWithEventContent().get()).get();
        RecyclerView guide = luminaire.findViewById(R.id.dynamic_event_details_rv);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The adapter count is the number of active widgets, so an inactive widget in the content
        // gives no row.
        assertEquals("four active widgets; widget 3 is not active", 4, guide.getAdapter().getItemCount());

        // The UFC fight widget opens its slideshow; Back returns to the guide.
        guide.scrollToPosition(3);
        // RecyclerView only binds rows near the visible area, so the scroll has to be laid out
        // before findViewHolderForAdapterPosition(3) can return a holder.
        ShadowLooper.idleMainLooper();
        guide.findViewHolderForAdapterPosition(3).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, luminaire.findViewById(R.id.slideshow_vp).getVisibility());
        // The slideshow title shows the current page and the total, so "1 of 2" means it opened on
        // the first of two pages.
        assertEquals("1 of 2", ((TextView) luminaire.findViewById(R.id.title_tv)).getText().toString());
        luminaire.findViewById(R.id.back).performClick();
        assertEquals(View.GONE, luminaire.findViewById(R.id.slideshow_vp).getVisibility());

        // The button widget's action shows the broadcast view; Back returns to the guide.
        guide.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        // After scrolling back to the top, adapter position 1 is the button widget.
        guide.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, luminaire.findViewById(R.id.program_guide_container).getVisibility());
        luminaire.findViewById(R.id.back).performClick();
        assertEquals(View.VISIBLE, luminaire.findViewById(R.id.program_guide_container).getVisibility());
        // The second Back is pressed from the guide itself, and that one leaves the activity.
        luminaire.findViewById(R.id.back).performClick();
        assertTrue(luminaire.isFinishing());
    }
}
