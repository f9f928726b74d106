/*
 * Runs a loaded script as a timeline: its commands are sorted by start time, and one shared
 * Runnable posted on a Handler fires each command at its offset from a recorded start time. Script
 * messages are routed to start, resume, pause and stop methods, which all act through the active
 * script and its state field. Each state change is broadcast locally without extras, so listeners
 * read getScriptState() from the singleton. Audio commands create MediaPlayers kept in a list so
 * that pause, resume and stop reach them, and a content-updated broadcast stops and drops the
 * active script. Callers stop the active script, then load one, then start it.
 */
package com.allenix.allenix.components.scripting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allenix.allenix.AllenixApp;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.components.messages.BaseMessage;
import com.allenix.allenix.components.messages.ScriptMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ScriptManager {
    /**
     * Action of the local broadcast sent on every state change; its intent carries no extras.
     */
    public static final String ACTION_SCRIPT_DID_UPDATE_NOTIFICATION = "action_script_did_update_notification";
    private static String SCRIPT_DID_UPDATE_NOTIFICATION_SCRIPT_ID = "ScriptDidUpdateNotificationScriptId";
    private static String SCRIPT_DID_UPDATE_NOTIFICATION_SCRIPT_STATE = "ScriptDidUpdateNotificationScriptState";
    public static final String ACTION_SCRIPT_COMMAND_NOTIFICATION = "action_script_command_notification";
    /**
     * Extra key under which runCommand puts the command type in ACTION_SCRIPT_COMMAND_NOTIFICATION
     * broadcasts.
     */
    public static String SCRIPT_COMMAND_NOTIFICATION_COMMAND_TYPE = "ScriptCommandNotificationCommandType";
    private static ScriptManager mInstance = null;

    /**
     * UNDEFINED is the initial state and the state after unload; NOT_PLAYING follows a load or a
     * stop, even when the lookup found no script.
     */
    public enum ScriptStateType {
        SCRIPT_STATE_TYPE_UNDEFINED,
        SCRIPT_STATE_TYPE_PLAYING,
        SCRIPT_STATE_TYPE_PAUSED,
        SCRIPT_STATE_TYPE_NOT_PLAYING
    }

    static final String TAG = ScriptManager.class.getSimpleName();
    private Script mActiveScript;
    /**
     * Players created by audio commands; completion removes a player, and loadScript releases
     * whatever remains.
     */
    private List<MediaPlayer> mediaPlayerList = new ArrayList<>();

    private ScriptStateType mScriptState = ScriptStateType.SCRIPT_STATE_TYPE_UNDEFINED;
    /**
     * Copy of the active script's commands in ascending start time; the timeline walks it by
     * nextCommandIndex.
     */
    private List<ScriptCommand> mSortedScriptCommand = new ArrayList<>();

    /**
     * Position in mSortedScriptCommand of the command waiting to run; only startActiveScript
     * resets it to 0, and pause keeps it.
     */
    private int nextCommandIndex;

    /**
     * Moment the timeline counts from; resume moves it later by the length of the pause, and stop
     * sets it to null.
     */
    private Date scriptExecutionStartTime;
    private Date scriptExecutionPauseTime;
    /**
     * Created with new Handler(), so it posts to the Looper of the thread that first starts,
     * pauses or stops a script.
     */
    private Handler scriptExecutionTimerHandler;

    public ScriptStateType getScriptState() {
        return mScriptState;
    }

    /**
     * Any content update ends playback and drops the active script, so old commands are not run
     * against new data.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            Log.d(TAG, "Broadcast receive " + action);
            switch (action) {
                case AllenixManager.ACTION_CONTENT_UPDATED:
                    stopActiveScript();
                    unloadActiveScript();
                    break;
            }
        }
    };

    /**
     * The receiver is registered once, when the singleton is first created, so AllenixApp.get() must
     * already be usable at that point.
     */
    private ScriptManager() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AllenixManager.ACTION_CONTENT_UPDATED);
        LocalBroadcastManager.getInstance(AllenixApp.get()).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    public Script getActiveScript() {
        return mActiveScript;
    }

    /**
     * The first call creates the instance and registers its broadcast receiver; there is no
     * locking.
     */
    public static ScriptManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new ScriptManager();
        }
        return mInstance;
    }

    /**
     * Messages of other types are ignored; each ScriptMessage command maps to one of the public
     * id-based methods.
     */
    public void processMessage(BaseMessage message) {
        if (message instanceof ScriptMessage) {
            ScriptMessage scriptMessage = (ScriptMessage) message;

            switch (scriptMessage.command()) {
                case Start:
                    startScript(scriptMessage.scriptId());
                    break;

                case StartOrResume:
                    startOrResumeScript(scriptMessage.scriptId());
                    break;

                case Pause:
                    pauseScript(scriptMessage.scriptId());
                    break;

                case PauseOrResume:
                    pauseOrResumeScript(scriptMessage.scriptId());
                    break;

                case Stop:
                    stopScript(scriptMessage.scriptId());
                    break;
            }
        }
    }

    /**
     * A different active script is always replaced; otherwise the script is reloaded and restarted
     * from zero unless it is already playing, so a repeated Start for a running script is ignored.
     * With no active script the state is not PLAYING, so the else branch loads it.
     */
    public void startScript(String scriptId) {
        Log.e(TAG, "startScript: "+scriptId);
        if (mActiveScript != null && !mActiveScript.getId().equals(scriptId)) {
            stopActiveScript();
            loadScript(scriptId);
            startActiveScript();
        }
        else if (mScriptState != ScriptStateType.SCRIPT_STATE_TYPE_PLAYING) {
            stopActiveScript();
            loadScript(scriptId);
            startActiveScript();
        }
    }

    /**
     * For the active id, PAUSED resumes, PLAYING is left alone, and any other state restarts from
     * the first command. Any other id, or no active script, loads and starts from scratch.
     */
    public void startOrResumeScript(String scriptId) {
        Log.e(TAG, "startOrResumeScript: "+scriptId);
        if (mActiveScript != null && mActiveScript.getId().equals(scriptId)) {
            if (mScriptState == ScriptStateType.SCRIPT_STATE_TYPE_PAUSED) {
                resumeActiveScript();
            }
            else if (mScriptState != ScriptStateType.SCRIPT_STATE_TYPE_PLAYING) {
                stopActiveScript();
                loadScript(scriptId);
                startActiveScript();
            }
        }
        else {
            stopActiveScript();
            loadScript(scriptId);
            startActiveScript();
        }
    }

    /**
     * Requests for an id that is not the active script are ignored, here and in stopScript.
     */
    public void pauseScript(String scriptId) {
        Log.e(TAG, "pauseScript: "+scriptId);
        if (mActiveScript != null && mActiveScript.getId().equals(scriptId)) {
            pauseActiveScript();
        }
    }

    /**
     * Toggles only between PLAYING and PAUSED; a stopped or unloaded script is not started.
     */
    public void pauseOrResumeScript(String scriptId) {
        Log.e(TAG, "pauseOrResumeScript: "+scriptId);
        if (mActiveScript != null && mActiveScript.getId().equals(scriptId)) {
            if (mScriptState == ScriptStateType.SCRIPT_STATE_TYPE_PAUSED) {
                resumeActiveScript();
            }
            else if (mScriptState == ScriptStateType.SCRIPT_STATE_TYPE_PLAYING) {
                pauseActiveScript();
            }
        }
    }

    public void stopScript(String scriptId) {
        Log.e(TAG, "stopScript: "+scriptId);
        if (mActiveScript != null && mActiveScript.getId().equals(scriptId)) {
            stopActiveScript();
        }
    }

    /**
     * Callers stop the active script first, so stopAllAudio still sees the old players before they
     * are released and the list is cleared here. The state is set without a broadcast. If the
     * lookup returns null, the start methods do nothing.
     */
    public void loadScript(String scriptId) {
        Log.e(TAG, "loadScript: "+scriptId);
        mActiveScript = DataManager.getInstance().getScriptById(scriptId);
        // Set directly rather than through updateScriptState, so no broadcast goes out.
        mScriptState = ScriptStateType.SCRIPT_STATE_TYPE_NOT_PLAYING;
        if (mActiveScript != null) {
            // When the lookup fails the previous command list stays, but with mActiveScript null
            // no start method uses it.
            mSortedScriptCommand.clear();
            mSortedScriptCommand.addAll(mActiveScript.getCommands());
            // Sort commands by start time
            Collections.sort(mSortedScriptCommand, new Comparator<ScriptCommand>() {
                @Override
                public int compare(ScriptCommand first, ScriptCommand second) {

                    // Equal start times return 0, and Collections.sort is stable, so such commands
                    // keep their order from getCommands().
                    if(first.getStartTime() > second.getStartTime()){
                        return 1;
                    }else if(first.getStartTime() < second.getStartTime()){
                        return -1;
                    }
                    return 0;
                }
            });
        }
        for (MediaPlayer mediaPlayer : mediaPlayerList) {
            mediaPlayer.release();
        }
        mediaPlayerList.clear();
    }

    /**
     * Every state change that listeners must see goes through here.
     */
    void updateScriptState(ScriptStateType newScriptState) {
        mScriptState = newScriptState;
        notifyScriptState();
    }

    void notifyScriptState() {
        // No extras are attached; receivers read the new state with getScriptState().
        Intent intent = new Intent(ACTION_SCRIPT_DID_UPDATE_NOTIFICATION);

        LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(intent);
    }

    public void startActiveScript() {
        if (mActiveScript != null) {
            Log.e(TAG, "startActiveScript: ");
            // Example: a command with start time 2.5 is due 2500 ms after this moment.
            scriptExecutionStartTime = new Date();
            if (scriptExecutionTimerHandler != null) {
                // Removing the shared Runnable cancels any pending step, so only one command chain
                // is scheduled.
                scriptExecutionTimerHandler.removeCallbacks(mScriptRunnable);
            } else {
                scriptExecutionTimerHandler = new Handler();
            }

            nextCommandIndex = 0;

            // Must come before triggerNextCommand, which schedules nothing unless the state is
            // PLAYING.
            updateScriptState(ScriptStateType.SCRIPT_STATE_TYPE_PLAYING);

            triggerNextCommand();
        }
    }

    /**
     * nextCommandIndex is kept, so a later resume continues with the command that was pending when
     * the script was paused. Only a playing script is paused.
     */
    public void pauseActiveScript() {
        if (mActiveScript != null && mScriptState == ScriptStateType.SCRIPT_STATE_TYPE_PLAYING) {
            Log.e(TAG, "pauseActiveScript:");
            // resumeActiveScript subtracts this from the resume time to get the length of the
            // pause.
            scriptExecutionPauseTime = new Date();
            if (scriptExecutionTimerHandler != null) {
                scriptExecutionTimerHandler.removeCallbacks(mScriptRunnable);
            } else {
                scriptExecutionTimerHandler = new Handler();
            }
            updateScriptState(ScriptStateType.SCRIPT_STATE_TYPE_PAUSED);
            pauseAllAudio();
        }
    }

    /**
     * Callers check for PAUSED first, so scriptExecutionPauseTime has been set by a pause.
     */
    public void resumeActiveScript() {
        if (mActiveScript != null) {
            Log.e(TAG, "resumeActiveScript: ");
            Date date = new Date();
            // Example: paused at 10000 ms and resumed at 14000 ms gives 4000, so a command due at
            // 12000 is now due at 16000 and keeps its remaining 2000 ms.
            long executionWasPausedFor = date.getTime()-this.scriptExecutionPauseTime.getTime();
            scriptExecutionStartTime.setTime(this.scriptExecutionStartTime.getTime()+executionWasPausedFor);

            updateScriptState(ScriptStateType.SCRIPT_STATE_TYPE_PLAYING);

            resumeAllAudio();
            // Reschedules the command at nextCommandIndex against the shifted start time.
            triggerNextCommand();
        }
    }

    public void stopActiveScript() {
        if (mActiveScript != null) {
            Log.e(TAG, "stopActiveScript: ");
            if (scriptExecutionTimerHandler != null) {
                // Cancels the pending command; nextCommandIndex stays as it is until the next
                // start resets it.
                scriptExecutionTimerHandler.removeCallbacks(mScriptRunnable);
            } else {
                scriptExecutionTimerHandler = new Handler();
            }
            updateScriptState(ScriptStateType.SCRIPT_STATE_TYPE_NOT_PLAYING);
            scriptExecutionStartTime = null;

            // Players stay in the list after this; loadScript releases them.
            stopAllAudio();
        }
    }

    /**
     * Called after stopActiveScript by both the receiver and the unload command; players and the
     * sorted commands are not cleared here.
     */
    public void unloadActiveScript() {
        if (mActiveScript != null) {
            mActiveScript = null;

            updateScriptState(ScriptStateType.SCRIPT_STATE_TYPE_UNDEFINED);
        }
    }

    /**
     * Pause and resume act on each listed player; finished ones were already removed by their
     * completion listener.
     */
    private void pauseAllAudio() {
        for (int i = 0; i < mediaPlayerList.size(); i++) {
            mediaPlayerList.get(i).pause();
        }
    }

    private void resumeAllAudio() {
        for (int i = 0; i< mediaPlayerList.size(); i++) {
            mediaPlayerList.get(i).start();
        }
    }

    /**
     * Only players reporting isPlaying are stopped; none are released or removed here.
     */
    private void stopAllAudio() {
        for (int i = 0; i< mediaPlayerList.size(); i++) {
            if (mediaPlayerList.get(i) != null && mediaPlayerList.get(i).isPlaying()) {
                mediaPlayerList.get(i).stop();
            }
        }
    }

    /**
     * Posts one run of mScriptRunnable for the command at nextCommandIndex, and nothing when the
     * script is not playing or the list is used up.
     */
    private void triggerNextCommand() {
        if (mScriptState == ScriptStateType.SCRIPT_STATE_TYPE_PLAYING && nextCommandIndex < mSortedScriptCommand.size()) {
            ScriptCommand command = mSortedScriptCommand.get(nextCommandIndex);

            Date commandExecutionDate = new Date();
            // The start time is taken in seconds: 2.5 becomes 2500 ms after
            // scriptExecutionStartTime.
            commandExecutionDate.setTime(scriptExecutionStartTime.getTime() + (long)(command.getStartTime() * 1000.0));

            Date date = new Date();
            long executionDelta = commandExecutionDate.getTime() - date.getTime();
            // An overdue command, as after several commands share one time, is posted 10 ms ahead
            // instead of run here, so each command runs in its own Handler message.
            if (executionDelta <= 0) {
                scriptExecutionTimerHandler.postDelayed(mScriptRunnable, 10);
            } else {
                if (scriptExecutionTimerHandler == null) {
                    scriptExecutionTimerHandler = new Handler();
                }
                scriptExecutionTimerHandler.postDelayed(mScriptRunnable, executionDelta);
            }
        }
    }

    /**
     * Runs on the Handler; each run executes one command and then schedules the next, forming a
     * chain.
     */
    private void runNextCommand() {
        if (mScriptState == ScriptStateType.SCRIPT_STATE_TYPE_PLAYING) {
            ScriptCommand command = mSortedScriptCommand.get(nextCommandIndex);
            runCommand(command);

            nextCommandIndex++;

            // After the last command a looping script restarts at index 0 with a new start time of
            // now, so the next cycle is timed from when the last command ran. The mActiveScript
            // check covers a script unloaded by its own command.
            if (nextCommandIndex >= mSortedScriptCommand.size()) {
                if (mActiveScript != null) {
                    if (mActiveScript.isLoop()) {
                        startActiveScript();
                    }
                    else {
                        stopActiveScript();
                    }
                }
            } else {
                // Schedules nothing if the command just run left the state other than PLAYING.
                triggerNextCommand();
            }
        }
    }

    /**
     * Command types not listed in the switch have no effect.
     */
    private void runCommand(ScriptCommand command) {
        if (command == null) return;

        switch (command.getCommandType()) {
            case SCRIPT_COMMAND_TYPE_PLAY_AUDIO:
                try {
                    if (command.getCommandData() != null) {
                        // The audio path is taken relative to the media directory from
                        // DataManager.
                        String filePath = DataManager.getInstance().getMediaFilePath() + "/" + command.getCommandData().getAudioPath();
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setDataSource(filePath);
                            // prepare() is synchronous, so the clip is loaded before start(); on
                            // failure the player is released and the exception goes to the outer
                            // catch, which only logs it.
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            mediaPlayer.release();
                            throw e;
                        }
                        // Added to the list before start so that pause, resume and stop can reach
                        // it.
                        mediaPlayerList.add(mediaPlayer);
                        mediaPlayer.setVolume(1, 1);
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                // A finished clip is released, so a later resume does not replay it.
                                mediaPlayerList.remove(mediaPlayer);
                                mediaPlayer.release();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case SCRIPT_COMMAND_TYPE_ALLENIX_BEACON_INJECTION:
                // Each non-empty entry is injected in list order; empty or null entries are
                // skipped.
                if (command.getCommandData().getAllenixBeaconDataList() != null) {
                    for (String allenixBeaconData : command.getCommandData().getAllenixBeaconDataList()) {
                        if (!TextUtils.isEmpty(allenixBeaconData)) {
                            AllenixManager.getInstance().injectScriptAllenixBeaconPacket(allenixBeaconData);
                        }
                    }
                }
                break;

            case SCRIPT_COMMAND_TYPE_STOP_CAMERA:
            case SCRIPT_COMMAND_TYPE_START_CAMERA:
            case SCRIPT_COMMAND_TYPE_FLASH_ON:
            case SCRIPT_COMMAND_TYPE_FLASH_OFF:
                // These four types are broadcast only on API level 31 and above; on older versions
                // they do nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Intent intent = new Intent(ACTION_SCRIPT_COMMAND_NOTIFICATION);
                    intent.putExtra(SCRIPT_COMMAND_NOTIFICATION_COMMAND_TYPE, command.getCommandType());
                    LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(intent);
                }
                break;
            case SCRIPT_COMMAND_TYPE_SET_KEEP_SCREEN_ON:
                AllenixManager.getInstance().setKeepScreenOn(true);
                break;
            case SCRIPT_COMMAND_TYPE_CLEAR_KEEP_SCREEN_ON:
                AllenixManager.getInstance().setKeepScreenOn(false);
                break;
            // Ends playback and clears the script from inside the timeline; runNextCommand then
            // finds no script or PLAYING state to continue with.
            case SCRIPT_COMMAND_TYPE_UNLOAD_ACTIVE_SCRIPT:
                stopActiveScript();
                unloadActiveScript();
                break;
            case SCRIPT_COMMAND_TYPE_SWAP_FROM_BROADCAST_TO_DPG:
            case SCRIPT_COMMAND_TYPE_SWAP_FROM_DPG_TO_BROADCAST:
                // Broadcast on every API level, with the same extra as the camera and flash
                // commands.
                Intent intent = new Intent(ACTION_SCRIPT_COMMAND_NOTIFICATION);
                intent.putExtra(SCRIPT_COMMAND_NOTIFICATION_COMMAND_TYPE, command.getCommandType());
                LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(intent);
                break;
        }
    }

    /**
     * One shared instance, so removeCallbacks(mScriptRunnable) cancels whichever step is pending.
     */
    Runnable mScriptRunnable = new Runnable() {
        @Override
        public void run() {
            runNextCommand();
        }
    };
}
