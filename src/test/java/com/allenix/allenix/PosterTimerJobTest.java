/*
 * Checks the poster event type against served data from the poster folder. The main screen shows
 * only the poster and hides the event details view. The test steps the looper clock to show
 * LuminaireActivity starts on its own once five seconds have passed, not at four, and is never
 * started a second time. Each started activity is taken off the shadow's queue, so each later
 * check only sees new starts.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.ui.LuminaireActivity;
import com.allenix.allenix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class PosterTimerJobTest extends ServedAppTest {

    /**
     * Swaps the served data for the poster content, whose event enters by itself on a timer.
     */
    @Override
    protected File dataFolder() {
        return new File("src/test/resources/servers/poster");
    }

    @Test
    public void aPosterEventEntersByItselfAfterItsTimer() throws Exception {
        MainActivity main = launchWithEventContent().get();
        assertTrue(AppStart.waitFor(() -> AllenixManager.getInstance().getEventManager().getActiveEvent() != null));
        assertEquals("poster only", View.GONE, main.findViewById(R.id.event_details_view).getVisibility());

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Four seconds in, nothing has started yet, so the timer is longer than 4 s.
        assertNull(Shadows.shadowOf(main).peekNextStartedActivity());
        // One more second makes 5 s in all, and LuminaireActivity must start within that window.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(LuminaireActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Ten further seconds with no new start show that the timer fires only once.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull("once", Shadows.shadowOf(main).peekNextStartedActivity());
    }
}
