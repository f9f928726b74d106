/*
 * Checks the first event sync against a stub content server that is started before and stopped
 * after each test on the default port. With no local events, the server's single event becomes
 * active on its own. The test waits until the event has a downloaded details URL, then checks that
 * the header and details images were saved under the event id. Last, it reads the event's name,
 * venue, address and date from MainActivity's text views.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.ui.MainActivity;
import com.allenix.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventSyncJobTest {

    private final ContentServer mServer = new ContentServer(ContentServer.DEFAULT_DATA);

    @Before
    public void startServer() throws Exception {
        mServer.start(ContentServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void theSingleOfferedEventIsSelectedAndShown() throws Exception {
        // Without the bundled local event the server's event is the only one offered.
        AllenixManager.getInstance().getEventManager().storeLocalEvents(new ArrayList<Event>());
        final MainActivity activity = AppStart.launch().get();

        assertTrue(AppStart.waitFor(() -> {
            Event event = AllenixManager.getInstance().getEventManager().getActiveEvent();
            // The test waits for downloadedDetailsUrl as well as the active event, because the
            // event can be active before its images are fetched.
            return event != null && event.downloadedDetailsUrl != null;
        }));
        File eventFolder = new File(activity.getFilesDir(), "demo-event");
        assertTrue(new File(eventFolder, "header.png").isFile());
        assertTrue(new File(eventFolder, "details.png").isFile());
        assertEquals("Demo Light Show", text(activity, R.id.event_name_tv));
        assertEquals("Demo Arena", text(activity, R.id.event_venue_tv));
        assertTrue(text(activity, R.id.event_address_tv).contains("1 Arena Way"));
        assertTrue(text(activity, R.id.event_date_tv).contains("2099"));
    }

    /**
     * Reads a view's text by id. An id whose view is not a TextView fails with a
     * ClassCastException, and one that isn't found fails with a NullPointerException.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
