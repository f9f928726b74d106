/*
 * Feeds encoded light-show messages into the entered event through inject and checks how they turn
 * into UpdateLayers commands and media layers in LuminaireManager. A colour scene that arrives
 * before any heartbeat is dropped. After a heartbeat, the scene is sent at once, but it takes
 * effect at the next cue, two seconds later, and clears the media layers then. Later steps open
 * the broadcast view to show image, video and stat layers, stop a stat layer, and wait past the
 * out-of-venue timeout. The constants are package-level so LightShowQueueTest can reuse them.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.allenix.allenix.components.luminaire.LuminaireManager;
import com.allenix.allenix.components.luminaire.SimpleImageLayer;
import com.allenix.allenix.components.luminaire.SimpleUFCStatLayer;
import com.allenix.allenix.ui.LuminaireActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LightShowJobTest extends ServedAppTest {

    static final String HEARTBEAT = "BA115001100040478000000000000000";
    // beat mode 1 at 120 BPM in 4/4: a cue every 2 s, the last one just now
    static final String HEARTBEAT_ON_CUE = "BA115001100041478000000000000000";
    static final String COLOUR_SCENE = "BA115001120100102030000000000000";
    static final String SPONSOR_IMAGE = "BA1150011B0100011000000000000000";
    static final String SPONSOR_VIDEO = "BA1150011B0100021000000000000000";
    static final String UFC_STAT = "BA1150011C0A00010002005007000000";
    static final String STOP_UFC_STAT_NOW = "BA115001166500000000000000000000";

    @Test
    public void colourScenesFollowTheHeartbeatCue() throws Exception {
        LuminaireActivity luminaire = AppStart.enter(launchWithEventContent().get()).get();
        ShadowLog.clear();

        inject(COLOUR_SCENE);
        // With no heartbeat yet there is no beat to sync to, so the scene gives no UpdateLayers
        // command.
        assertEquals("out of sync: ignored", 0, unityCommands("UpdateLayers"));

        // Injecting the on-cue heartbeat first sets the beat. The sponsor image then gives a media
        // layer for the next scene to clear.
        inject(HEARTBEAT_ON_CUE, SPONSOR_IMAGE);
        assertTrue(LuminaireManager.getInstance().getSimpleMediaLayers().get(0) instanceof SimpleImageLayer);
        inject(COLOUR_SCENE);
        assertEquals(1, unityCommands("UpdateLayers"));
        String command = lastUnityCommand("UpdateLayers");
        assertTrue(command.contains("FF0000") && command.contains("00FF00") && command.contains("0000FFFF"));

        // The scene starts at the next cue, two seconds on: media layers go then, not before.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, LuminaireManager.getInstance().getSimpleMediaLayers().size());
        // A further 2 s takes the time past the cue, when the scene takes over and the media
        // layers are emptied.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(LuminaireManager.getInstance().getSimpleMediaLayers().isEmpty());

        // Media layers show in the broadcast view, which the guide's button opens, in any locale.
        Locale locale = Locale.getDefault();
        // In the Turkish locale, upper and lower case for 'i' differ from most locales, so the
        // click runs under it. The saved default is put back right after, so later steps and tests
        // use the usual locale.
        Locale.setDefault(new Locale("tr", "TR"));
        ((RecyclerView) luminaire.findViewById(R.id.dynamic_event_details_rv)).getChildAt(1).performClick();
        Locale.setDefault(locale);
        assertEquals(View.GONE, luminaire.findViewById(R.id.program_guide_container).getVisibility());
        inject(SPONSOR_VIDEO);
        // Idling lets the posted layer update run before the video view's visibility is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, luminaire.findViewById(R.id.video_layer_view).getVisibility());

        inject(UFC_STAT);
        assertTrue(LuminaireManager.getInstance().getSimpleMediaLayers().get(0) instanceof SimpleUFCStatLayer);
        // The stop-now message removes every stat layer at once, with no wait for a cue.
        inject(STOP_UFC_STAT_NOW);
        assertTrue(LuminaireManager.getInstance().getSimpleMediaLayers().stream()
                .noneMatch(layer -> layer instanceof SimpleUFCStatLayer));

        // No message for the out-of-venue timeout (60 s): every layer is cleared.
        ShadowLog.clear();
        // 61 s is one second past the 60 s timeout, so the clearing has surely fired.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(1, unityCommands("UpdateLayers"));
        assertTrue(lastUnityCommand("UpdateLayers").contains("\"blocks\": []"));
    }
}
