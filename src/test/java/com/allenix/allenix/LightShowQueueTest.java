/*
 * Checks that a colour scene received while only MainActivity is open is held until the light show
 * opens. No UpdateLayers command is logged on the main screen. Entering the event then plays the
 * queued scene once.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allenix.allenix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LightShowQueueTest extends ServedAppTest {

    @Test
    public void scenesWhileTheLightShowIsHiddenPlayWhenItOpens() throws Exception {
        MainActivity main = launchWithEventContent().get();
        inject(LightShowJobTest.HEARTBEAT, LightShowJobTest.COLOUR_SCENE);
        assertEquals(0, unityCommands("UpdateLayers"));

        AppStart.enter(main);
        // Exactly one command shows the held scene is played once on entry and not sent twice.
        assertEquals(1, unityCommands("UpdateLayers"));
        assertTrue(lastUnityCommand("UpdateLayers").contains("FF0000"));
    }
}
