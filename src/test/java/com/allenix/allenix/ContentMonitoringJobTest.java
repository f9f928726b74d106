/*
 * Checks that, once the active event's downloaded content is deleted, the app's periodic content
 * monitoring notices the missing pack and offers it on the download banner. The banner starts
 * hidden. After a minute of simulated main-looper time it must appear. Tapping its download text
 * must bring the pack's media folder back and hide the banner again.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.allenix.allenix.appixcontentlibrary.content.EventManager;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.ui.LuminaireActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ContentMonitoringJobTest extends ServedAppTest {

    @Test
    public void aPackUpdateFoundByMonitoringIsOfferedOnTheBanner() throws Exception {
        LuminaireActivity luminaire = AppStart.enter(launchWithEventContent().get()).get();
        EventManager events = AllenixManager.getInstance().getEventManager();
        // Deleting the content of the event just entered leaves its pack missing, which is what
        // monitoring has to detect.
        events.deleteEventContent(events.getActiveEvent());
        View banner = luminaire.findViewById(R.id.download_banner);
        assertEquals(View.GONE, banner.getVisibility());

        // 61 s of simulated time passes on the main looper, so any delayed monitoring tasks posted
        // there get to run without waiting in real time.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(AppStart.waitFor(() -> banner.getVisibility() == View.VISIBLE));

        luminaire.findViewById(R.id.download_tv).performClick();
        // The pack is unpacked under the event id, then the pack id, then media, so this directory
        // appearing shows the download finished.
        assertTrue(AppStart.waitFor(() -> new File(luminaire.getFilesDir(), "demo-event/demo-pack/media").isDirectory()));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
