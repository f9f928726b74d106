/*
 * Sends script packets to the app and follows the script through what it does: Unity calls seen in
 * the log, the keep-screen-on flag, the active script and its state, and the shadow media players.
 * Looper time is advanced by hand, so each wait decides which timed commands have fired.
 */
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScriptsJobTest extends ServedAppTest {

    // CUSTOM type, script sub-type, script id 00000001, then the command
    static final String START = "BA1150011E02000000011" + "00000000000";
    static final String PAUSE = "BA1150011E02000000013" + "00000000000";
    static final String START_OR_RESUME = "BA1150011E02000000012" + "00000000000";
    static final String PAUSE_OR_RESUME = "BA1150011E02000000014" + "00000000000";
    static final String STOP = "BA1150011E02000000015" + "00000000000";
    /**
     * The _BEEP packets send the same commands to script 00000002.
     */
    static final String START_BEEP = "BA1150011E02000000021" + "00000000000";
    static final String PAUSE_BEEP = "BA1150011E02000000023" + "00000000000";
    static final String START_OR_RESUME_BEEP = "BA1150011E02000000022" + "00000000000";

    @Test
    public void aScriptRunsItsTimedCommandsAndPausesAndResumes() throws Exception {
        LuminaireActivity luminaire = AppStart.enter(launchWithEventContent().get()).get();
        inject(LightShowJobTest.HEARTBEAT);
        // Cleared after the heartbeat so that the count below sees only the script's calls.
        ShadowLog.clear();

        inject(START);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("0 s: the colour scene packet is injected", 1, unityCommands("UpdateLayers"));
        // The 1 s command has not run after 100 ms.
        assertFalse(AllenixManager.getInstance().keepScreenOn());

        inject(PAUSE);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse("paused: the 1 s command waits", AllenixManager.getInstance().keepScreenOn());

        inject(START_OR_RESUME);
        // 1.1 s after resuming, the 1 s command has turned keep-screen-on on.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(AllenixManager.getInstance().keepScreenOn());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertNull("2 s: unloaded", ScriptManager.getInstance().getActiveScript());

        // The guide's multi-button starts the script too.
        luminaire.findViewById(41).performClick();
        assertEquals("1", ScriptManager.getInstance().getActiveScript().getId());

        // A stopped script is not paused, so a later toggle leaves it stopped.
        inject(STOP, PAUSE, PAUSE_OR_RESUME);
        assertEquals(ScriptManager.ScriptStateType.SCRIPT_STATE_TYPE_NOT_PLAYING, ScriptManager.getInstance().getScriptState());

        // A clip that has finished is released, not played again on resume.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps each new player's shadow so that the first one's state can be read at the end.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        inject(START_BEEP);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        inject(PAUSE_BEEP, START_OR_RESUME_BEEP);
        // END is the state a player reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
