package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.scripting.ScriptManager;
import com.allenix.allenix.ui.LuminaireActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class ScriptsJobTest extends ServedAppTest {

    // CUSTOM type, script sub-type, script id 00000001, then the command
    static final String START = "BA1150011E02000000011" + "00000000000";
    static final String PAUSE = "BA1150011E02000000013" + "00000000000";
    static final String START_OR_RESUME = "BA1150011E02000000012" + "00000000000";

    @Test
    public void aScriptRunsItsTimedCommandsAndPausesAndResumes() throws Exception {
        LuminaireActivity luminaire = AppStart.enter(launchWithEventContent().get()).get();
        inject(LightShowJobTest.HEARTBEAT);
        ShadowLog.clear();

        inject(START);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("0 s: the colour scene packet is injected", 1, unityCommands("UpdateLayers"));
        assertFalse(AllenixManager.getInstance().keepScreenOn());

        inject(PAUSE);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse("paused: the 1 s command waits", AllenixManager.getInstance().keepScreenOn());

        inject(START_OR_RESUME);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(AllenixManager.getInstance().keepScreenOn());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertNull("2 s: unloaded", ScriptManager.getInstance().getActiveScript());

        // The guide's multi-button starts the script too.
        luminaire.findViewById(41).performClick();
        assertEquals("1", ScriptManager.getInstance().getActiveScript().getId());
    }
}
