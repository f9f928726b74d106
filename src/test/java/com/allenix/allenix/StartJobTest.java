/*
 * Launches the main screen with no server running and checks the empty state. The drawer exists,
 * the event name and date show the no-events and check-later texts, and the enter button is gone.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.allenix.allenix.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void launcherShowsTheEventScreenWithNoEvent() {
        // No content server is started, so no event reaches the app.
        MainActivity activity = AppStart.launch().get();
        assertNotNull(activity.findViewById(R.id.nav_view));
        assertEquals(activity.getString(R.string.no_events),
                ((TextView) activity.findViewById(R.id.event_name_tv)).getText().toString());
        assertEquals(activity.getString(R.string.check_later),
                ((TextView) activity.findViewById(R.id.event_date_tv)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.enter_event_btn).getVisibility());
    }
}
