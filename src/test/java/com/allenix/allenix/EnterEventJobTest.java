package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.allenix.allenix.ui.LuminaireActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class EnterEventJobTest extends ServedAppTest {

    @Test
    public void enterShowsTheLiveGuideWhoseButtonOpensTheLightShow() throws Exception {
        LuminaireActivity luminaire = AppStart.enter(launchWithEventContent().get()).get();
        RecyclerView guide = luminaire.findViewById(R.id.dynamic_event_details_rv);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals("two active widgets; the third is not active", 2, guide.getAdapter().getItemCount());

        // The button widget's action shows the broadcast view; Back returns to the guide.
        guide.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, luminaire.findViewById(R.id.program_guide_container).getVisibility());
        luminaire.findViewById(R.id.back).performClick();
        assertEquals(View.VISIBLE, luminaire.findViewById(R.id.program_guide_container).getVisibility());
        luminaire.findViewById(R.id.back).performClick();
        assertTrue(luminaire.isFinishing());
    }
}
