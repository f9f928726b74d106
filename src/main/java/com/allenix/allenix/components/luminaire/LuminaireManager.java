/*
 * Turns incoming show-control messages into timed, layered JSON effect commands for the Unity
 * renderer, and into native media layers that the app UI draws above it. The public
 * processMessage() re-arms a heartbeat watchdog on every message and then dispatches by type to
 * private overloads. Those overloads pick a start time (the next cue boundary or the message
 * time), queue the message while the luminaire is hidden, and otherwise build blocks of effects
 * timed in frames at 30 per second. Heartbeats supply the bar duration and cue clock that later
 * scenes read, and color scenes and flashes are ignored until a heartbeat has marked the manager
 * in sync. stop() saves the offline queue to preferences and processQueuedMessages() replays it
 * through the same entry point, while UI listeners learn of changes through local broadcasts.
 */
package com.allenix.allenix.components.luminaire;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allenix.allenix.AllenixApp;
import com.allenix.allenix.R;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.data.AllenixEvent;
import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.components.data.Sponsor;
import com.allenix.allenix.components.data.UFCStat;
import com.allenix.allenix.components.messages.BaseMessage;
import com.allenix.allenix.components.messages.ColorSceneMessage;
import com.allenix.allenix.components.messages.FlashMessage;
import com.allenix.allenix.components.messages.HeartbeatMessage;
import com.allenix.allenix.components.messages.MediaSceneMessage;
import com.allenix.allenix.components.messages.NotificationMessage;
import com.allenix.allenix.components.messages.ProgramGuideMessage;
import com.allenix.allenix.components.messages.ProgrammedSceneMessage;
import com.allenix.allenix.components.messages.QueuedMessage;
import com.allenix.allenix.components.messages.RedBullStatMessage;
import com.allenix.allenix.components.messages.ScriptMessage;
import com.allenix.allenix.components.messages.StopMessage;
import com.allenix.allenix.components.messages.UFCStatMessage;
import com.allenix.allenix.components.messages.VibrationMessage;
import com.allenix.allenix.helpers.Utils;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All scheduling state lives in the one shared instance: beat timing from heartbeats, the offline
 * queue, the set of layers using the flashlight, and the stack of native media layers. These are
 * plain fields changed without locks, and the Handler callbacks scheduled here run on the looper
 * of the thread that created each Handler.
 */
public class LuminaireManager {

    private static final String LOG_TAG = LuminaireManager.class.getSimpleName();
    /**
     * Preference key under which stop() writes the serialized queue, as entries
     * "data,timeReference,barDuration" joined by ';'. processQueuedMessages() reads this value
     * back and clearMessageQueue() deletes it.
     */
    private static final String PREF_MESSAGE_QUEUE_KEY = "pref_message_queue_key";
    /**
     * Preference flag toggled by clearState(), which stores the negation of each call's argument.
     * A later clearState(true) therefore clears Unity only if the call before it passed false.
     */
    private static final String PREF_LUMINAIRE_CLEAR_STATE = "pref_luminaire_clear_state";
    /**
     * Every offset, loop period and gradient period sent to Unity is counted in frames at this
     * rate, and SMPTEFrames() converts seconds with it.
     */
    private static final float SMPTE_FRAMES_PER_SECOND = 30f;

    // Local broadcast actions
    public static final String ACTION_PREPARE_CAMERA = "action_prepare_camera";
    /**
     * Sent by stopFlashForLayer() once no layer in mFlashLayers still uses the flashlight.
     * ACTION_PREPARE_CAMERA above is its counterpart, sent by setFlashForLayer().
     */
    public static final String ACTION_STOP_CAMERA = "action_stop_camera";
    /**
     * Sent by processAdminMessage(); receivers fetch the new message with getAdminMessage().
     */
    public static final String ACTION_UPDATE_ADMIN_LAYER = "action_update_admin_layer";
    /**
     * Sent whenever mSimpleMediaLayers changes; receivers re-read the list through
     * getSimpleMediaLayers().
     */
    public static final String ACTION_UPDATE_MEDIA_LAYER = "action_update_media_layer";

    /**
     * Keys of the payload given to Unity. It holds a "layers" array of layer objects, each with a
     * layer number, a time reference in seconds and a "blocks" array. Each block has start and
     * optional stop offsets, an optional loop period and an "effects" array of timed effects named
     * by the UNITY_EFFECT_SET_* values.
     */
    private static final String UNITY_LAYERS_KEY = "layers";
    private static final String UNITY_LAYER_BLOCK_LAYER_NUM_KEY = "layer";
    private static final String UNITY_LAYER_BLOCK_TIME_REFERENCE_KEY = "timeReference";
    private static final String UNITY_LAYER_BLOCK_BLOCKS_KEY = "blocks";
    private static final String UNITY_LAYER_BLOCK_CLOSEABLE_KEY = "closeable";
    private static final String UNITY_BLOCK_EFFECTS_KEY = "effects";
    private static final String UNITY_BLOCK_START_OFFSET_KEY = "startOffset";
    private static final String UNITY_BLOCK_STOP_OFFSET_KEY = "stopOffset";
    private static final String UNITY_BLOCK_LOOP_PERIOD_KEY = "loopPeriod";
    private static final String UNITY_EFFECT_PATH_KEY = "path";
    private static final String UNITY_EFFECT_COLOR_KEY = "color";
    private static final String UNITY_EFFECT_GRADIENT_PERIOD_KEY = "gradientPeriod";
    private static final String UNITY_EFFECT_NAME_KEY = "effect";
    private static final String UNITY_EFFECT_SET_OFFSET_KEY = "setOffset";
    private static final String UNITY_EFFECT_ALPHA_KEY = "alpha";
    private static final String UNITY_EFFECT_MESSAGE_KEY = "message";
    private static final String UNITY_EFFECT_MESSAGE_FONT_KEY = "messageFont";
    private static final String UNITY_EFFECT_STATE_KEY = "state";
    private static final String UNITY_EFFECT_IMAGE_TEMPLATE_KEY = "template";
    private static final String UNITY_EFFECT_IMAGE_TEMPLATE_PARAM_KEY = "parameters";
    private static final String UNITY_EFFECT_MAX_BRIGHTNESS = "maxBrightness";
    private static final String UNITY_IMAGE_TEMPLATE_PARAM_NAME_KEY = "name";
    private static final String UNITY_IMAGE_TEMPLATE_PARAM_BACKGROUND_IMAGE_KEY = "backgroundImage";
    private static final String UNITY_IMAGE_TEMPLATE_PARAM_HEADER_IMAGE_KEY = "headerImage";
    private static final String UNITY_IMAGE_TEMPLATE_PARAM_FIGHTERS_IMAGE_KEY = "fightersImage";
    private static final String UNITY_IMAGE_TEMPLATE_PARAM_FOOTER_IMAGE_KEY = "footerImage";
    private static final String UNITY_IMAGE_TEMPLATE_PARAM_VALUE_LEFT = "valueLeft";
    private static final String UNITY_IMAGE_TEMPLATE_PARAM_VALUE_RIGHT = "valueRight";

    private static final String UNITY_EFFECT_SET_BITMAP = "setBitmap";
    private static final String UNITY_EFFECT_SET_VIDEO = "setVideo";
    private static final String UNITY_EFFECT_SET_AUDIO = "setAudio";
    private static final String UNITY_EFFECT_SET_ALPHA = "setAlpha";
    private static final String UNITY_EFFECT_SET_COLOR = "setColor";
    private static final String UNITY_EFFECT_SET_MESSAGE = "setMessage";
    private static final String UNITY_EFFECT_SET_CUSTOM_SCREEN = "setCustomScreen";
    private static final String UNITY_EFFECT_SET_VIBRATE = "setVibrate";
    private static final String UNITY_EFFECT_SET_FLASH = "setFlash";

    // Unity layer ids
    private static final int UNITY_LAYER_ALL_LAYERS = -1;
    /**
     * Fixed layer numbers for message kinds that are not addressed by scene number; scene messages
     * use the sender's scene number as their layer. UNITY_LAYER_ALL_LAYERS (-1) targets every
     * layer in Unity, empties mFlashLayers in stopFlashForLayer() and wipes the whole offline
     * queue in addToQueue().
     */
    private static final int UNITY_LAYER_MESSAGE_LAYER = 100;
    private static final int UNITY_LAYER_UFC_STAT_LAYER = 101;
    private static final int UNITY_LAYER_RED_BULL_STAT_LAYER = 102;
    private static final int UNITY_LAYER_MEDIA_LAYER = 103;

    // Unity template names
    private static final String UNITY_TEMPLATE_UFC_STAT = "UFC Stats";

    // Unity text markup
    private static final String UNITY_MARKUP_MESSAGE_LOWER_PHONE = "<color=#FFFFFF><size=%d><b>Thanks for sharing the moment!\n\n</b>You can lower your phone,\nfor now...</size></color>";
    /**
     * The %d placeholders in the phone prompt markups are filled by the vibration handler with
     * sizes passed through Utils.unityFontSize(). The raise-phone markup takes two sizes, the
     * outer one (30) first and the inner "Get Ready" size (60) second.
     */
    private static final int UNITY_MARKUP_MESSAGE_LOWER_PHONE_FONT_SIZE = 28;
    private static final String UNITY_MARKUP_MESSAGE_RAISE_PHONE = "<color=#FFFFFF><size=%d><size=%d>Get Ready\n</size>Hold Phone High</size></color>";
    private static final int UNITY_MARKUP_MESSAGE_RAISE_PHONE_FONT_SIZE_1 = 30;
    private static final int UNITY_MARKUP_MESSAGE_RAISE_PHONE_FONT_SIZE_2 = 60;
    private static final String UNITY_MARKUP_UFC_STAT_NAME_FORMAT = "<color=#FFFFFF><size=%d>%s</size></color>";
    private static final int UNITY_MARKUP_UFC_STAT_NAME_FONT_SIZE = 26;
    private static final String UNITY_MARKUP_UFC_STAT_FULL_FORMAT = "<color=#A7A7A7><size=%d><color=#FFFFFF><size=%d><b>%d</b></size></color>   of   %d\n%d%%</size></color>";
    private static final int UNITY_MARKUP_UFC_STAT_FULL_FORMAT_FONT_SIZE_1 = 16;
    private static final int UNITY_MARKUP_UFC_STAT_FULL_FORMAT_FONT_SIZE_2 = 26;
    private static final String UNITY_MARKUP_UFC_STAT_TIME_FORMAT = "<color=#FFFFFF><size=%d><b>%d:%02d</b></size></color>";
    private static final int UNITY_MARKUP_UFC_STAT_TIME_FORMAT_FONT_SIZE = 26;
    private static final String UNITY_MARKUP_UFC_STAT_INT_FORMAT = "<color=#FFFFFF><size=%d><b>%d</b></size></color>";
    private static final int UNITY_MARKUP_UFC_STAT_INT_FORMAT_FONT_SIZE = 26;

    /**
     * Watchdog timeout used when the event manager reports that BLE is not required. Otherwise the
     * timeout comes from the latest heartbeat, held in mHeartbeatTimeout.
     */
    private static final long OUT_OF_VENUE_HEARTBEAT_TIMEOUT = 60; // seconds

    private final static LuminaireManager ourInstance = new LuminaireManager();

    /**
     * Absolute time, in seconds, of a cue boundary. It is set by the heartbeat handler only while
     * cueing is on, and startOfNextCue() projects it forward by whole cue periods.
     */
    private BigDecimal mNextCueTime;
    /**
     * Length of one cue in seconds: the bar duration times the bar count derived from the
     * heartbeat's beat mode.
     */
    private BigDecimal mCuePeriod;
    /**
     * Seconds per bar, computed as 60 / BPM × beats per bar. The speed tables scale this value;
     * queued messages save it and replay restores it.
     */
    private double mBarDuration;
    /**
     * True when the last processed heartbeat had a non-zero beat mode. While it is set, color
     * scenes, flashes and the OnCue stop types start at startOfNextCue() instead of at the message
     * time.
     */
    private boolean mUseCueing;
    /**
     * Layer id of the native stat layer while it is shown, 0 otherwise. A StopNow or OnCue stop
     * whose scene number equals it removes that layer.
     */
    private int mUFCStatSimpleMediaLayerID;
    /**
     * Time of the last heartbeat that passed the 4-second throttle; it stays null until the first
     * heartbeat arrives.
     */
    private Date mPreviousHeartbeatTime;
    /**
     * Runs the heartbeat watchdog. Because it is built with the no-argument constructor, it posts
     * to the looper of the thread that initializes this class.
     */
    private Handler mHeartbeatTimeoutHandler = new Handler();
    /**
     * Layer ids currently running a flashlight effect. When the set becomes empty,
     * stopFlashForLayer() asks for the camera to stop.
     */
    private Set<Integer> mFlashLayers = new HashSet<>();

    /**
     * Latest admin message accepted while the luminaire was visible.
     */
    private BaseMessage mAdminMessage;
    /**
     * Messages held while the luminaire is hidden, at most one per target layer. stop() persists
     * them.
     */
    private List<QueuedMessage> mQueuedMessages = new ArrayList<>();
    /**
     * Native media layers shown over the luminaire, with the top layer at index 0 and at most one
     * layer of each concrete class.
     */
    private List<SimpleMediaLayer> mSimpleMediaLayers = new ArrayList<>();

    /**
     * Indexed by a message's gradient or blink speed, and multiplied into the bar duration. Index
     * 7 gives one bar per loop, index 6 half a bar, index 8 two bars, and index 0 a zero-length
     * period.
     */
    private float[] mSpeedFactors = new float[] {0f, 1/64f, 1/32f, 1/16f, 1/8f, 1/4f, 1/2f, 1f, 2f, 4f, 8f, 16f, 32f, 64f};
    /**
     * Indexed by a message's gradient and blink in/out codes, giving the share of a step that a
     * fade lasts. Values run from 1.0 (the whole step) at index 0 down to 0.0 (an instant change)
     * at index 11.
     */
    private double[] mEffectValues = new double[] {1.0, 0.9, 0.8, 0.7, 0.6, 0.5, 0.4, 0.3, 0.2, 0.1, 0.05, 0.0};
    /**
     * Indexed by blink fill, giving the share of each blink period the light is on, from 3% at
     * index 0 to 90% at index 10.
     */
    private double[] mBlinkFillValues = new double[] {0.03, 0.05, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9};

    /**
     * Set by every heartbeat and by replay of saved messages, and cleared by the watchdog. Color
     * scenes and flashes are ignored while it is false.
     */
    private boolean mHeartbeatInSync = false;
    /**
     * Watchdog timeout in seconds, replaced by each heartbeat's value.
     */
    private long mHeartbeatTimeout = 10; // seconds
    /**
     * Marks that the watchdog has already granted its one extra period after a recent BLE restart.
     * Every incoming message resets it.
     */
    private boolean mMissedPossibleHeartbeat;

    private LuminaireManager() {
        // No action
    }

    /**
     * Returns the eagerly created instance, so every caller shares one queue and one set of timing
     * state.
     */
    public static LuminaireManager getInstance() { return ourInstance; }

    /**
     * Returns the next cue boundary in seconds. This is mNextCueTime while that time is still
     * ahead; otherwise it is the first boundary strictly after now. It needs mNextCueTime and
     * mCuePeriod from a heartbeat with a non-zero beat mode, so every caller checks mUseCueing
     * first.
     */
    private BigDecimal startOfNextCue() {
        BigDecimal nextCueTime;
        Date now = new Date();
        // Current wall-clock time in seconds with a millisecond fraction, on the same scale as
        // mNextCueTime.
        BigDecimal commandTime =  BigDecimal.valueOf(now.getTime() / 1000.0);
        Log.v(LOG_TAG, "commandTime: " + commandTime + ",cuePeriod: " + mCuePeriod + ", nextCueTime: " + mNextCueTime);
        if (commandTime.compareTo(mNextCueTime) <0) {
            nextCueTime = mNextCueTime;
        } else {
            // Example: mNextCueTime 100, period 4, now 109.5. Then 9.5 rem 4 = 1.5 s into the
            // current cue, so the result is 109.5 + 2.5 = 112. At exactly 108 the remainder is 0
            // and the result is 112, one full period later.
            BigDecimal timeSinceLastCue = commandTime.subtract(mNextCueTime).remainder(mCuePeriod);
            nextCueTime = commandTime.add(mCuePeriod.subtract(timeSinceLastCue));
            Log.v(LOG_TAG, "timeSinceLastCue: " + timeSinceLastCue);
        }
        Log.v(LOG_TAG, "startOfNextCue: " + nextCueTime);
        return nextCueTime;
    }

    /**
     * Removes the layer at index 0, which is the most recently added one, and tells listeners to
     * redraw. When the stack is empty it does nothing and sends no broadcast.
     */
    public void closeTopSimpleMediaLayer() {
        if (!mSimpleMediaLayers.isEmpty()) {
            mSimpleMediaLayers.remove(0);
            Intent layerUpdateIntent = new Intent(ACTION_UPDATE_MEDIA_LAYER);
            LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(layerUpdateIntent);
        }
    }

    /**
     * Returns the field itself, so receivers of ACTION_UPDATE_MEDIA_LAYER see the current stack
     * with its top at index 0.
     */
    public List<SimpleMediaLayer> getSimpleMediaLayers() { return mSimpleMediaLayers; }

    public BaseMessage getAdminMessage() {
        return mAdminMessage;
    }

    /**
     * A message arriving while the luminaire is hidden is dropped and the previous admin message
     * stays. Otherwise the stored message is replaced and listeners are told to fetch it.
     */
    public void processAdminMessage(BaseMessage message) {
        if (AllenixManager.getInstance().isLuminaireVisible()) {
            mAdminMessage = message;
            Intent layerUpdateIntent = new Intent(ACTION_UPDATE_ADMIN_LAYER);
            LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(layerUpdateIntent);
        }
    }

    /**
     * Entry point for every incoming message. It first re-arms the watchdog, so any message (not
     * only heartbeats) postpones the timeout, and then dispatches by type. An exception from a
     * handler is logged and swallowed, so one bad message does not block later ones.
     */
    public void processMessage(final BaseMessage message) {

        // A fresh message means the link is alive, so the next timeout may again be deferred once
        // after a BLE restart.
        mMissedPossibleHeartbeat = false;

        // With every message received we want to see if heartbeat timeout fires.  If it does,
        // we want to tag the Luminaire with an out of sync status so incoming commands don't
        // immediately to get executed once heartbeats resume.
        mHeartbeatTimeoutHandler.removeCallbacksAndMessages(null); // clears any pending runnables

        // Example: with BLE required and a heartbeat timeout of 10, the watchdog fires 10,000 ms
        // after the last message; when BLE is not required it waits 60,000 ms.
        final long heartbeatTimeout = AllenixManager.getInstance().getEventManager().isBleRequired() ? mHeartbeatTimeout : OUT_OF_VENUE_HEARTBEAT_TIMEOUT;
        mHeartbeatTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Milliseconds since the app last restarted Bluetooth, compared below against one
                // timeout period.
                long timeSinceRestart = System.currentTimeMillis() - AllenixManager.getInstance().getLastBleRestartTime();
                Log.d(LOG_TAG, "Time since last BLE restart: " + timeSinceRestart + " millis");
                // Grace path: if BLE restarted within one timeout and no grace has been used since
                // the last message, the runnable re-posts itself for another period and forces a
                // BLE restart. The following firing takes the timeout branch unless a message
                // arrives first and cancels it.
                if (timeSinceRestart < (heartbeatTimeout * 1000) && !mMissedPossibleHeartbeat) {
                    Log.d(LOG_TAG, "Delaying heartbeat timeout handling because BLE was restarted recently.");
                    mHeartbeatTimeoutHandler.postDelayed(this, heartbeatTimeout * 1000);
                    AllenixManager.getInstance().forceRestartBluetooth(); // try to reconnect

                    // Only delay once before handling the timeout
                    mMissedPossibleHeartbeat = true;
                } else {
                    // On timeout the manager is marked out of sync, so scenes and flashes are
                    // ignored until a heartbeat returns. It then drops the offline queue and its
                    // saved copy, broadcasts a camera stop, clears native media, and sends Unity
                    // an empty block list for every layer, timed at the message that armed this
                    // watchdog.
                    Log.d(LOG_TAG, "Communications timeout, stopping all layers");
                    mHeartbeatInSync = false;
                    clearMessageQueue();
                    stopFlashForLayer(UNITY_LAYER_ALL_LAYERS);
                    removeAllSimpleMediaLayers();

                    // Tell Unity to clear loops
                    try {
                        // @formatter:off
                        JSONObject unityCommand = new JSONObject().put(UNITY_LAYERS_KEY, new JSONArray()
                                .put(new JSONObject()
                                    .put(UNITY_LAYER_BLOCK_TIME_REFERENCE_KEY, message.getTime())
                                    .put(UNITY_LAYER_BLOCK_LAYER_NUM_KEY, String.valueOf(UNITY_LAYER_ALL_LAYERS))
                                    .put(UNITY_LAYER_BLOCK_BLOCKS_KEY, new JSONArray())
                                ));
                        // @formatter:on

                        handleUnityCommand(unityCommand);

                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }, heartbeatTimeout * 1000);

        try {
            switch (message.getType()) {
                case HEARTBEAT:
                case LOCATIONHEARTBEAT:
                    // The cast makes the compiler choose the matching private overload; with the
                    // static type BaseMessage this call would recurse into the public method.
                    processMessage((HeartbeatMessage)message);
                    break;
                case COLORSCENE:
                case COLORSCENE_ONCUE:
                    processMessage((ColorSceneMessage)message);
                    break;
                case PROGRAMMEDSCENE:
                case PROGRAMMEDSCENE_ONCUE:
                    processMessage((ProgrammedSceneMessage)message);
                    break;
                case STOP:
                    processMessage((StopMessage)message);
                    break;
                case FLASH:
                    // FLASH messages are handled only below Android 12 (API 31); on newer releases
                    // they are discarded here without being queued.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        processMessage((FlashMessage) message);
                    }
                    break;
                case VIBRATION:
                    processMessage((VibrationMessage)message);
                    break;
                case MEDIASCENE:
                    processMessage((MediaSceneMessage)message);
                    break;
                case UFCSTAT:
                    processMessage((UFCStatMessage)message);
                    break;
                case REDBULLSTAT:
                    processMessage((RedBullStatMessage)message);
                    break;
                // CUSTOM messages of the three listed subclasses are dropped silently; any other
                // CUSTOM message only logs a warning.
                case CUSTOM:
                    if (message instanceof NotificationMessage) {
                        // ignore these
                    } else if (message instanceof ProgramGuideMessage) {
                        // ignore these
                    } else if (message instanceof ScriptMessage) {
                        // ignore these
                    } else {
                        Log.w(LOG_TAG, "Unknown message type " + message.getType());
                    }
                    break;
                default:
                    Log.w(LOG_TAG, "Unknown message type " + message.getType());
            }
        } catch(Exception exception) {
            Log.e(LOG_TAG, "Could not process message " + message.toString() + " exception " + exception.getMessage());
            exception.printStackTrace();
        }
    }


    /**
     * The timeout and the in-sync flag are updated on every heartbeat. Bar duration and cue time
     * are recomputed only when more than 4,000 ms have passed since the last processed heartbeat;
     * heartbeats inside that window leave them unchanged.
     */
    private void processMessage(HeartbeatMessage message) {

        mHeartbeatTimeout = message.getHeartbeatTimeout();
        mHeartbeatInSync = true;

        Date date = new Date();
        if (mPreviousHeartbeatTime == null || date.getTime() - mPreviousHeartbeatTime.getTime() > 4000) {

            // Throttle heartbeat processing to at most one every 4 seconds
            Log.v(LOG_TAG, "process HeartbeatMessage " + BigDecimal.valueOf((date.getTime() - (mPreviousHeartbeatTime == null ? 0 : mPreviousHeartbeatTime.getTime())) / 1000.0));
            mPreviousHeartbeatTime = date;

            mUseCueing = (message.getBeatMode() != 0);
            // Example: 120 BPM with 4 beats per bar gives (60 / 120) × 4 = 2.0 s per bar.
            double oneMeasureTime = (60.0 / message.getBPM()) * message.getTimeSignature();
            mBarDuration = oneMeasureTime;
            if (mUseCueing) {
                // Beat mode 1 or 2 gives a one-bar cue, and any mode n > 1 gives n − 1 bars. At
                // 2.0 s per bar, mode 3 yields a 4.0 s period.
                mCuePeriod = BigDecimal.valueOf(oneMeasureTime * (message.getBeatMode() > 1 ? message.getBeatMode() - 1 : message.getBeatMode()));
                Log.v(LOG_TAG, "Cue period: " + mCuePeriod);
                // The heartbeat reports milliseconds since the last cue. Example: 500 ms into a
                // 4.0 s cue leaves 3.5 s, so mNextCueTime becomes the message time + 3.5.
                BigDecimal timeSinceLastCue = BigDecimal.valueOf(message.getTimeSinceLastCue() / 1000.0);
                BigDecimal timeToNextCue = mCuePeriod.subtract(timeSinceLastCue);
                BigDecimal timeNowOffset = message.getTime();
                mNextCueTime = timeNowOffset.add(timeToNextCue);
            }
        }

    }

    /**
     * Builds a looping color gradient on the layer named by the scene number, plus an optional
     * blink block that fades alpha over it. It needs a heartbeat in sync because the periods
     * derive from mBarDuration. With cueing on it starts at the next cue, and while the luminaire
     * is hidden it is only queued.
     */
    private void processMessage(ColorSceneMessage message) throws JSONException {

        Log.v(LOG_TAG, "process ColorSceneMessage");

        if (!mHeartbeatInSync) {
            Log.w(LOG_TAG, "Ignoring ColorSceneMessage, heartbeat not in sync.");
            return;
        }

        // figure out a start time, if we are on cue use the next cue time, otherwise suggest now
        BigDecimal startTime = mUseCueing ? startOfNextCue() : message.getTime();
        if (addToQueue(message, message.getSceneNum(), startTime)) return;

        // @formatter:off
        // create ueffects block
        JSONArray effects = new JSONArray();
        List<Integer> colorIds = message.getColorIds();

        // figure out offset to start at
        final Random myRandom = new Random();
        float startOffset = 0;
        if (message.getRandomGradient()) {
            // With random gradient, colorIds is rotated left by nextInt() % count positions; a
            // negative remainder leaves the order unchanged. Example: a shift of 2 on [A, B, C]
            // gives [C, A, B].
            int randomStartColor = (myRandom.nextInt() % colorIds.size());
            for (int i = 0; i < randomStartColor && randomStartColor > 0; i++) {
                colorIds.add(colorIds.get(0));
                colorIds.remove(0);
            }
        }

        // Loop length in frames is bar duration × speed factor × 30. Example: a 2.0 s bar at speed
        // index 7 gives 60 frames.
        float period = SMPTEFrames(mBarDuration * mSpeedFactors[message.getGradientSpeed()]);
        // An odd color count is doubled together with the period, which keeps the entry count
        // even. Example: 3 colors over 60 frames become 6 entries over 120 frames.
        if (message.getColorIds().size() % 2 == 1) {
            colorIds.addAll(colorIds);
            period = period * 2;
        }

        // Each entry gets an equal slot, for example 120 / 6 = 20 frames, and the fade times are
        // fractions of that slot. Gradient index 5 (0.5) gives a 10-frame fade.
        float offsetInterval = period / colorIds.size();
        float gradInPeriod = (float)mEffectValues[message.getGradientA()] * offsetInterval;
        float gradOutPeriod = (float)mEffectValues[message.getGradientB()] * offsetInterval;

        if (message.getRandomGradient()) {
            // With random gradient the whole block is shifted by up to ±99% of one slot. Example:
            // r = 50 on a 20-frame slot gives a 10-frame start offset.
            float gradientRandomness = message.getRandomGradient() ? myRandom.nextInt() % 100 : 0;
            startOffset = (offsetInterval * gradientRandomness) / 100f;
        }

        for (int i = 0; i < colorIds.size(); i++) {
            int colorId = message.getColorIds().get(i);
            String colorHex = DataManager.getInstance().getColors().get(colorId);
            // Color ids missing from the color table are skipped, but later entries keep their i ×
            // slot offset, so the loop keeps a gap where the color would have been.
            if (colorHex == null) {
               continue;
            }

            // Even-indexed entries use gradOutPeriod, derived from gradient B, and odd ones use
            // gradInPeriod, derived from gradient A.
            effects.put(new JSONObject()
                    .put(UNITY_EFFECT_SET_OFFSET_KEY, i * offsetInterval)
                    .put(UNITY_EFFECT_COLOR_KEY, colorHex)
                    .put(UNITY_EFFECT_GRADIENT_PERIOD_KEY, i % 2 == 0 ? gradOutPeriod : gradInPeriod)
                    .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_COLOR)
                    .put(UNITY_EFFECT_MAX_BRIGHTNESS, String.valueOf(true)));
        }

        JSONObject effectBlock = new JSONObject()
                .put(UNITY_BLOCK_START_OFFSET_KEY, startOffset)
                .put(UNITY_BLOCK_LOOP_PERIOD_KEY, period)
                .put(UNITY_BLOCK_EFFECTS_KEY, effects);

        JSONArray blocks = null;
        // Blink speed 0 means no blink block. Otherwise a second looping block, listed after the
        // color block, toggles alpha.
        if (message.getBlinkSpeed() != 0) {
            // create blink block
            float blinkPeriod = SMPTEFrames(mBarDuration * mSpeedFactors[message.getBlinkSpeed()]);
            float blinkPeriodOnTime = (float) mBlinkFillValues[message.getBlinkFill()] * blinkPeriod;
            float blinkOnPeriod = blinkPeriodOnTime / 2;

            float blinkInPeriod = (float) mEffectValues[message.getBlinkIn()] * blinkOnPeriod;
            float blinkOutPeriod = (float) mEffectValues[message.getBlinkOut()] * blinkOnPeriod;
            // Each blink loop has three alpha keys: 0 at frame 0, 255 at blinkInPeriod, and 0 at
            // the end of the lit time. With the example above and in/out indexes 0 and 5, these
            // fall at 0, 9 (with a 9-frame fade) and 18 (with a 4.5-frame fade).
            float blinkOffsetInterval = blinkPeriodOnTime;

            float blinkStartOffset = 0;
            // Random blink shifts the blink loop by up to ±99% of its period.
            if (message.getRandomBlink()) {
                float r = myRandom.nextInt() % 100;
                blinkStartOffset = (blinkPeriod * r) / 100f;
            }

            blocks = new JSONArray()
                    .put(effectBlock)
                    .put(new JSONObject()
                            .put(UNITY_BLOCK_START_OFFSET_KEY, blinkStartOffset)
                            .put(UNITY_BLOCK_LOOP_PERIOD_KEY, blinkPeriod)
                            .put(UNITY_BLOCK_EFFECTS_KEY, new JSONArray()
                                .put(new JSONObject()
                                    .put(UNITY_EFFECT_SET_OFFSET_KEY, 0)
                                    .put(UNITY_EFFECT_GRADIENT_PERIOD_KEY, 0)
                                    .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_ALPHA)
                                    .put(UNITY_EFFECT_ALPHA_KEY, 0))
                                .put(new JSONObject()
                                    .put(UNITY_EFFECT_SET_OFFSET_KEY, blinkInPeriod)
                                    .put(UNITY_EFFECT_GRADIENT_PERIOD_KEY, blinkInPeriod)
                                    .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_ALPHA)
                                    .put(UNITY_EFFECT_ALPHA_KEY, 255))
                                .put(new JSONObject()
                                    .put(UNITY_EFFECT_SET_OFFSET_KEY, blinkOffsetInterval)
                                    .put(UNITY_EFFECT_GRADIENT_PERIOD_KEY, blinkOutPeriod)
                                    .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_ALPHA)
                                    .put(UNITY_EFFECT_ALPHA_KEY, 0))));

        } else {
            blocks = new JSONArray().put(effectBlock);
        }

        // The layer is timed by the message's time reference, which addToQueue() filled with
        // startTime when the sender gave none.
        JSONObject commands = new JSONObject();
        commands.put(UNITY_LAYERS_KEY, new JSONArray()
                .put(new JSONObject()
                    .put(UNITY_LAYER_BLOCK_TIME_REFERENCE_KEY, message.getTimeReference())
                    .put(UNITY_LAYER_BLOCK_LAYER_NUM_KEY, message.getSceneNum())
                    .put(UNITY_LAYER_BLOCK_BLOCKS_KEY, blocks)
                )
        );

        // Delay in milliseconds until 10 ms before the scene's time reference. Example: a
        // reference 2.5 s ahead gives 2,490 ms; a reference already past makes the removal run at
        // once.
        long millisecondsFromNow = message.getTimeReference().subtract(BigDecimal.valueOf(0.01)).subtract(BigDecimal.valueOf(new Date().getTime() / 1000.0)).multiply(BigDecimal.valueOf(1000)).longValue();
        // Clear the simple media layers around the time the scene starts
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                removeAllSimpleMediaLayers();
            }
        }, millisecondsFromNow > 0 ? millisecondsFromNow : 0);

        handleUnityCommand(commands);
    }

    /**
     * Programmed scenes are only logged; nothing is queued or sent to Unity.
     */
    private void processMessage(ProgrammedSceneMessage message) {
        Log.v(LOG_TAG, "process ProgrammedSceneMessage");
        // Not supported
    }

    /**
     * Ends playback on one layer or on all layers, either at the message time or at the next cue,
     * and clears matching native media layers. A stop never joins the offline queue; while the
     * luminaire is hidden it only prunes queued messages for its layer.
     */
    private void processMessage(StopMessage message) throws JSONException {
        Log.v(LOG_TAG, "process StopMessage");
        // These defaults (time 0, layer 0) remain only when the stop type matches none of the
        // cases below.
        BigDecimal stopTime = new BigDecimal(0);  // immediate!
        int layer = 0;
        // StopNow and ClearStage take effect at the message time, and OnCue and AllOnCue at the
        // next cue boundary (at the message time while cueing is off). The Clear and All variants
        // target every layer.
        switch (message.getStopType()) {
            case StopNow:
                stopTime = message.getTime();
                layer = message.getSceneNum();
                // A stop whose scene number equals the stat layer id also removes the native stat
                // layer at once.
                if (mUFCStatSimpleMediaLayerID > 0 && mUFCStatSimpleMediaLayerID == layer) {
                    mUFCStatSimpleMediaLayerID = 0;
                    removeSimpleUFCStatLayer();
                }
                break;
            case ClearStage:
                stopTime = message.getTime();
                layer = UNITY_LAYER_ALL_LAYERS;
                // Native media layers are removed here even while the luminaire is hidden, because
                // this step runs before addToQueue().
                removeAllSimpleMediaLayers();
                break;
            case OnCue:
                stopTime = mUseCueing ? startOfNextCue() : message.getTime();
                layer = message.getSceneNum();
                if (mUFCStatSimpleMediaLayerID > 0 && mUFCStatSimpleMediaLayerID == layer) {
                    // Same removal as StopNow, but deferred until the cue time. Example: a stop
                    // time 1.8 s ahead gives an 1,800 ms delay, and a past time gives 0.
                    long millisecondsFromNow = stopTime.subtract(BigDecimal.valueOf(new Date().getTime() / 1000.0)).multiply(BigDecimal.valueOf(1000)).longValue();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mUFCStatSimpleMediaLayerID = 0;
                            removeSimpleUFCStatLayer();
                        }
                    }, millisecondsFromNow > 0 ? millisecondsFromNow : 0);
                }
                break;
            case AllOnCue:
                stopTime = mUseCueing ? startOfNextCue() : message.getTime();
                layer = UNITY_LAYER_ALL_LAYERS;
                // For AllOnCue the native media are cleared when the cue arrives, not at once.
                long millisecondsFromNow = stopTime.subtract(BigDecimal.valueOf(new Date().getTime() / 1000.0)).multiply(BigDecimal.valueOf(1000)).longValue();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeAllSimpleMediaLayers();
                    }
                }, millisecondsFromNow > 0 ? millisecondsFromNow : 0);
                break;
        }

        // While the luminaire is hidden, the stop only deletes queued messages for its layer (all
        // of them for the all-layers stop). The method then ends here without touching the flash
        // or Unity.
        if (addToQueue(message, layer, stopTime)) return;

        // Releases this layer's flashlight claim before the empty layer is sent. When no flashing
        // layer remains, this also broadcasts the camera stop.
        stopFlashForLayer(layer);

        // @formatter:off
        // create ueffects block
        JSONObject commands = new JSONObject()
                .put(UNITY_LAYERS_KEY, new JSONArray()
                        .put(new JSONObject()
                                .put(UNITY_LAYER_BLOCK_TIME_REFERENCE_KEY, stopTime)
                                .put(UNITY_LAYER_BLOCK_LAYER_NUM_KEY, layer)
                                .put(UNITY_LAYER_BLOCK_BLOCKS_KEY, new JSONArray())
                        )
                );

        handleUnityCommand(commands);
    }

    /**
     * Drives the camera flashlight through Unity setFlash effects on the scene's layer. Code 0
     * turns it off at the message time; any other code turns it on, either steadily or blinking in
     * a loop. The sync, cue and queue rules are the same as for color scenes.
     */
    private void processMessage(FlashMessage message) throws JSONException {

        Log.v(LOG_TAG, "process FlashMessage");

        if (!mHeartbeatInSync) {
            Log.w(LOG_TAG, "Ignoring FlashMessage, heartbeat not in sync.");
            return;
        }

        // figure out a start time, if we are on cue use the next cue time, otherwise suggest now
        BigDecimal startTime = mUseCueing ? startOfNextCue() : message.getTime();
        if (addToQueue(message, message.getSceneNum(), startTime)) return;

        // @formatter:off
        // create effects block
        JSONObject commands = new JSONObject();

        // Flash code 0 removes the layer from mFlashLayers before Unity is told to switch the
        // flash off.
        if (message.getFlashCode() == 0) {
            stopFlashForLayer(message.getSceneNum());

            commands.put(UNITY_LAYERS_KEY, new JSONArray()
                    .put(new JSONObject()
                            .put(UNITY_LAYER_BLOCK_TIME_REFERENCE_KEY, message.getTime())
                            .put(UNITY_LAYER_BLOCK_LAYER_NUM_KEY, message.getSceneNum())
                            .put(UNITY_LAYER_BLOCK_BLOCKS_KEY, new JSONArray()
                                    .put(new JSONObject()
                                            .put(UNITY_BLOCK_START_OFFSET_KEY, 0)
                                            .put(UNITY_BLOCK_EFFECTS_KEY, new JSONArray()
                                                    .put(new JSONObject()
                                                            .put(UNITY_EFFECT_SET_OFFSET_KEY, 0)
                                                            .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_FLASH)
                                                            .put(UNITY_EFFECT_STATE_KEY, false))
                                            )
                                    )
                            )
                    )
            );
        } else {

            JSONArray blocks = new JSONArray();

            if (message.getBlinkSpeed() != 0) {
                // Registers the layer and asks for camera setup before the blink command goes to
                // Unity.
                setFlashForLayer(message.getSceneNum());

                // create blink block
                float period = SMPTEFrames(mBarDuration * mSpeedFactors[message.getBlinkSpeed()]);
                // Example: a 2.0 s bar at speed index 7 gives a 60-frame loop; fill index 10 (0.9)
                // keeps the flash on for 54 frames and off for 6.
                float onTime = (float) mBlinkFillValues[message.getBlinkFill()] * period;

                float startOffset = 0;
                // Random blink is an int flag here (1 means on), unlike the boolean in color
                // scenes; the start shifts by up to ±99% of the period.
                if (message.getRandomBlink() == 1) {    // 1 = yes!
                    float r = (new Random().nextInt() % 100);
                    startOffset = (period * r) / 100f;
                }

                blocks.put(new JSONObject()
                        .put(UNITY_BLOCK_START_OFFSET_KEY, startOffset)
                        .put(UNITY_BLOCK_LOOP_PERIOD_KEY, period)
                        .put(UNITY_BLOCK_EFFECTS_KEY, new JSONArray()
                            .put(new JSONObject()
                                    .put(UNITY_EFFECT_SET_OFFSET_KEY, 0)
                                    .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_FLASH)
                                    .put(UNITY_EFFECT_STATE_KEY, true))
                            .put(new JSONObject()
                                    .put(UNITY_EFFECT_SET_OFFSET_KEY, onTime)
                                    .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_FLASH)
                                    .put(UNITY_EFFECT_STATE_KEY, false))
                ));

            } else {
                // no blink info, just turn on the flash immediately
                blocks.put(new JSONObject()
                        .put(UNITY_BLOCK_START_OFFSET_KEY, 0)
                        .put(UNITY_BLOCK_EFFECTS_KEY, new JSONArray()
                                .put(new JSONObject()
                                        .put(UNITY_EFFECT_SET_OFFSET_KEY, 0)
                                        .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_FLASH)
                                        .put(UNITY_EFFECT_STATE_KEY, true))
                ));
            }

            // This layer is timed by the message's time reference, while the off case above uses
            // the message time.
            commands.put(UNITY_LAYERS_KEY, new JSONArray().put(new JSONObject()
                            .put(UNITY_LAYER_BLOCK_TIME_REFERENCE_KEY, message.getTimeReference())
                            .put(UNITY_LAYER_BLOCK_LAYER_NUM_KEY, message.getSceneNum())
                            .put(UNITY_LAYER_BLOCK_BLOCKS_KEY, blocks)
                        )
            );
        }

        handleUnityCommand(commands);
    }

    /**
     * Plays a vibration pattern on the message layer (100), optionally with a full-screen text
     * prompt. It skips both the sync check and the offline queue, so it runs at once whether or
     * not the luminaire is visible.
     */
    private void processMessage(VibrationMessage message) throws JSONException {
        Log.v(LOG_TAG, "process VibrationMessage");

        // Every pattern block, and the prompt blocks that go with it, stops at 5 s, which is 150
        // frames.
        final float duration = SMPTEFrames(5);
        // Each buzz lasts 1 s, which is 30 frames.
        final float vibrateSecondsOn = 1;

        // One buzz: on at frame 0, off at frame 30.
        JSONObject singleVibration = new JSONObject()
                .put(UNITY_BLOCK_START_OFFSET_KEY, 0)
                .put(UNITY_BLOCK_STOP_OFFSET_KEY, duration)
                .put(UNITY_BLOCK_EFFECTS_KEY, new JSONArray()
                    .put(new JSONObject()
                            .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_VIBRATE)
                            .put(UNITY_EFFECT_SET_OFFSET_KEY, 0)
                            .put(UNITY_EFFECT_STATE_KEY, true))
                    .put(new JSONObject()
                            .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_VIBRATE)
                            .put(UNITY_EFFECT_SET_OFFSET_KEY, SMPTEFrames(vibrateSecondsOn))
                            .put(UNITY_EFFECT_STATE_KEY, false))
                );

        // Two buzzes: frames 0–30 and 45–75.
        JSONObject doubleVibration = new JSONObject()
                .put(UNITY_BLOCK_START_OFFSET_KEY, 0)
                .put(UNITY_BLOCK_STOP_OFFSET_KEY, duration)
                .put(UNITY_BLOCK_EFFECTS_KEY, new JSONArray()
                        .put(new JSONObject()
                                .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_VIBRATE)
                                .put(UNITY_EFFECT_SET_OFFSET_KEY, 0)
                                .put(UNITY_EFFECT_STATE_KEY, true))
                        .put(new JSONObject()
                                .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_VIBRATE)
                                .put(UNITY_EFFECT_SET_OFFSET_KEY, SMPTEFrames(vibrateSecondsOn))
                                .put(UNITY_EFFECT_STATE_KEY, false))

                        .put(new JSONObject()
                                .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_VIBRATE)
                                .put(UNITY_EFFECT_SET_OFFSET_KEY, SMPTEFrames(1.5))
                                .put(UNITY_EFFECT_STATE_KEY, true))
                        .put(new JSONObject()
                                .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_VIBRATE)
                                .put(UNITY_EFFECT_SET_OFFSET_KEY, SMPTEFrames(2.5))
                                .put(UNITY_EFFECT_STATE_KEY, false))
                );

        // Three buzzes: frames 0–30, 45–75 and 90–120.
        JSONObject longVibration = new JSONObject()
                .put(UNITY_BLOCK_START_OFFSET_KEY, 0)
                .put(UNITY_BLOCK_STOP_OFFSET_KEY, duration)
                .put(UNITY_BLOCK_EFFECTS_KEY, new JSONArray()
                        .put(new JSONObject()
                                .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_VIBRATE)
                                .put(UNITY_EFFECT_SET_OFFSET_KEY, 0)
                                .put(UNITY_EFFECT_STATE_KEY, true))
                        .put(new JSONObject()
                                .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_VIBRATE)
                                .put(UNITY_EFFECT_SET_OFFSET_KEY, SMPTEFrames(vibrateSecondsOn))
                                .put(UNITY_EFFECT_STATE_KEY, false))

                        .put(new JSONObject()
                                .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_VIBRATE)
                                .put(UNITY_EFFECT_SET_OFFSET_KEY, SMPTEFrames(1.5))
                                .put(UNITY_EFFECT_STATE_KEY, true))
                        .put(new JSONObject()
                                .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_VIBRATE)
                                .put(UNITY_EFFECT_SET_OFFSET_KEY, SMPTEFrames(2.5))
                                .put(UNITY_EFFECT_STATE_KEY, false))

                        .put(new JSONObject()
                                .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_VIBRATE)
                                .put(UNITY_EFFECT_SET_OFFSET_KEY, SMPTEFrames(3))
                                .put(UNITY_EFFECT_STATE_KEY, true))
                        .put(new JSONObject()
                                .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_VIBRATE)
                                .put(UNITY_EFFECT_SET_OFFSET_KEY, SMPTEFrames(4))
                                .put(UNITY_EFFECT_STATE_KEY, false))
                );

        JSONObject effect = null;
        String text = null;
        // RaisePhone gives two buzzes with the raise-phone text, LowerPhone one buzz with the
        // lower-phone text, and VibrateOnly three buzzes without text. Any other code sends
        // nothing.
        switch (message.getVibrateCode()) {
            case RaisePhone:
                effect = doubleVibration;
                text = String.format(Locale.getDefault(), UNITY_MARKUP_MESSAGE_RAISE_PHONE,
                        Utils.unityFontSize(UNITY_MARKUP_MESSAGE_RAISE_PHONE_FONT_SIZE_1),
                        Utils.unityFontSize(UNITY_MARKUP_MESSAGE_RAISE_PHONE_FONT_SIZE_2));
                break;
            case LowerPhone:
                effect = singleVibration;
                text = String.format(Locale.getDefault(), UNITY_MARKUP_MESSAGE_LOWER_PHONE,
                        Utils.unityFontSize(UNITY_MARKUP_MESSAGE_LOWER_PHONE_FONT_SIZE));
                break;
            case VibrateOnly:
                effect = longVibration;
                break;
            default:
                // No action
                break;
        }

        if (effect != null) {
            // @formatter:off
            // create effects block
            JSONArray blocks = new JSONArray();

            // For a message here we set the color to transparent black and display the message in a single command
            if (text != null) {
                // Three blocks share the message layer: the color fill from frame 0, the text from
                // frame 1, and the vibration pattern.
                String unityText = Utils.unityText(text);
                    blocks.put(new JSONObject()
                            .put(UNITY_BLOCK_START_OFFSET_KEY, 0)
                            .put(UNITY_BLOCK_STOP_OFFSET_KEY, duration)
                            .put(UNITY_BLOCK_EFFECTS_KEY, new JSONArray()
                                    .put(new JSONObject()
                                            .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_COLOR)
                                            .put(UNITY_EFFECT_SET_OFFSET_KEY, 0)
                                            .put(UNITY_EFFECT_COLOR_KEY, "000000FF")
                                    )
                            )
                    )
                    .put(new JSONObject()
                            .put(UNITY_BLOCK_START_OFFSET_KEY, 0)
                            .put(UNITY_BLOCK_STOP_OFFSET_KEY, duration)
                            .put(UNITY_BLOCK_EFFECTS_KEY, new JSONArray()
                                    .put(new JSONObject()
                                            .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_MESSAGE)
                                            .put(UNITY_EFFECT_SET_OFFSET_KEY, 1)
                                            .put(UNITY_EFFECT_MESSAGE_KEY, unityText)
                                    )
                            )
                    )
                    .put(effect);

                // Showing a prompt also removes every native media layer.
                removeAllSimpleMediaLayers();

            } else {
                blocks.put(effect);
            }

            // Timed at the message time, never at a cue boundary.
            JSONObject commands = new JSONObject();
            commands.put(UNITY_LAYERS_KEY, new JSONArray()
                    .put(new JSONObject()
                            .put(UNITY_LAYER_BLOCK_TIME_REFERENCE_KEY, message.getTime())
                            .put(UNITY_LAYER_BLOCK_LAYER_NUM_KEY, UNITY_LAYER_MESSAGE_LAYER)
                            .put(UNITY_LAYER_BLOCK_BLOCKS_KEY, blocks)
                    )
            );

            // @formatter:on

            handleUnityCommand(commands);
        }
    }

    /**
     * Shows or hides a sponsor or event image, video or audio. Bitmaps, and videos on Android 10
     * and later, become native layers in mSimpleMediaLayers. Audio, and video on older releases,
     * go to Unity on the media layer (103). While the luminaire is hidden the message is queued on
     * layer 103 at the message time.
     */
    private void processMessage(MediaSceneMessage message) throws JSONException {

        Log.v(LOG_TAG, "process MediaSceneMessage");

        // Queue the media scene while the Luminaire isn't visible
        if (addToQueue(message, UNITY_LAYER_MEDIA_LAYER, message.getTime())) return;

        String path = null;
        String backgroundColor = null;
        String linkUrl = null;
        boolean showOrHide = message.getShowHide();
        boolean closeable = message.isCloseable();

        // Bitmap is the default effect; a sponsor's media type can switch it to video or audio.
        String effect = UNITY_EFFECT_SET_BITMAP;
        if (message.getImageType() == MediaSceneMessage.ImageType.SPONSOR) {
            // Sponsors are grouped by show id and then keyed by sponsor id. An unknown sponsor or
            // event leaves path null, so a show request then adds no media.
            SparseArray<Sponsor> eventSponsors = DataManager.getInstance().getSponsors().get(message.getShowId());
            Sponsor sponsor = eventSponsors.get(message.getSponsorId());
            if (sponsor != null) {
                path = sponsor.getImage();
                backgroundColor = sponsor.getColor();
                linkUrl = sponsor.getUrl();
                if (sponsor.getMediaType() == Sponsor.MediaType.VIDEO) {
                    effect = UNITY_EFFECT_SET_VIDEO;
                } else if (sponsor.getMediaType() == Sponsor.MediaType.AUDIO) {
                    effect = UNITY_EFFECT_SET_AUDIO;

                    // Audio pages get no background color and can't be closed
                    backgroundColor = "";
                    closeable = false;
                }
            }
        } else if (message.getImageType() == MediaSceneMessage.ImageType.EVENT) {
            AllenixEvent event = DataManager.getInstance().getEvents().get(message.getShowId());
            if (event != null) {
                // Only the event's first image is used, and it carries no link.
                path = event.getImages().get(0);
                backgroundColor = event.getColor();
                linkUrl = null;
            }
        }

        // The media is routed by type: bitmap goes to a native image layer, video on SDK above P
        // to a native video layer, and everything else (audio, or video on older releases) to a
        // Unity command.
        if (effect.equals(UNITY_EFFECT_SET_BITMAP)) {
            if (showOrHide) {
                if (!TextUtils.isEmpty(path)) {
                    // Native layers get an absolute path under the media directory, while the
                    // Unity branch passes the stored path unchanged.
                    String fullLocalPath = DataManager.getInstance().getMediaFilePath() + "/" + path;
                    SimpleImageLayer imageLayer = new SimpleImageLayer(fullLocalPath, backgroundColor, linkUrl);
                    // Closeability is read from the message; the local closeable flag differs from
                    // it only for audio, which never reaches this branch.
                    imageLayer.setCloseable(message.isCloseable());
                    addSimpleMediaLayer(imageLayer);
                }
            } else {
                // Hide image
                removeSimpleImageLayer();
            }
        } else if (effect.equals(UNITY_EFFECT_SET_VIDEO) && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (showOrHide) {
                if (!TextUtils.isEmpty(path)) {
                    String fullLocalPath = DataManager.getInstance().getMediaFilePath() + "/" + path;
                    SimpleVideoLayer videoLayer = new SimpleVideoLayer(fullLocalPath, backgroundColor, linkUrl);
                    videoLayer.setCloseable(message.isCloseable());
                    addSimpleMediaLayer(videoLayer);
                }
            } else {
                // Hide video
                removeSimpleVideoLayer();
            }
        } else {
            // @formatter:off
            // create effects block
            JSONArray blocks = new JSONArray();

            // Show the media over an optional background color
            if (showOrHide) {
                // An empty path with show on still sends an empty block list, as hide does, so the
                // Unity media layer is cleared.
                if (!TextUtils.isEmpty(path)) {
                    JSONObject image = new JSONObject()
                            .put(UNITY_BLOCK_START_OFFSET_KEY, 0)
                            .put(UNITY_BLOCK_EFFECTS_KEY, new JSONArray()
                                    .put(new JSONObject()
                                            .put(UNITY_EFFECT_NAME_KEY, effect)
                                            .put(UNITY_EFFECT_SET_OFFSET_KEY, 0)
                                            .put(UNITY_EFFECT_PATH_KEY, path)
                                    )
                            );

                    // The background color block is placed before the media block.
                    if (!TextUtils.isEmpty(backgroundColor)) {
                        blocks.put(new JSONObject()
                                .put(UNITY_BLOCK_START_OFFSET_KEY, 0)
                                .put(UNITY_BLOCK_EFFECTS_KEY, new JSONArray()
                                        .put(new JSONObject()
                                                .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_COLOR)
                                                .put(UNITY_EFFECT_SET_OFFSET_KEY, 0)
                                                .put(UNITY_EFFECT_COLOR_KEY, backgroundColor)
                                        )
                                )
                        ).put(image);
                    } else {
                        blocks.put(image);
                    }
                }
            }

            JSONObject commands = new JSONObject();
            commands.put(UNITY_LAYERS_KEY, new JSONArray()
                    .put(new JSONObject()
                            .put(UNITY_LAYER_BLOCK_TIME_REFERENCE_KEY, message.getTimeReference())
                            .put(UNITY_LAYER_BLOCK_LAYER_NUM_KEY, UNITY_LAYER_MEDIA_LAYER)
                            .put(UNITY_LAYER_BLOCK_BLOCKS_KEY, blocks)
                            .put(UNITY_LAYER_BLOCK_CLOSEABLE_KEY, closeable)
                    )
            );

            // @formatter:on
            if (showOrHide) {
                // Showing Unity media first removes all native media layers; hiding leaves them in
                // place.
                removeAllSimpleMediaLayers();
            }

            handleUnityCommand(commands);

        }

    }

    /**
     * Shows a stat card as a native layer, built from three bundled image resources, the fighter's
     * headshot and the stat looked up by id; nothing is sent to Unity. While the luminaire is
     * hidden the message is queued on layer 101.
     */
    private void processMessage(UFCStatMessage message) throws JSONException {

        Log.v(LOG_TAG, "process UFCStatMessage");
        if (addToQueue(message, UNITY_LAYER_UFC_STAT_LAYER, message.getTime())) return;

        UFCStat stat = DataManager.getInstance().getUFCStats().get(message.getStatId());
        if (stat != null) {
            String headerPath = AllenixApp.get().getString(R.string.ufc_stat_header_filepath);
            String fighterDefaultPath = AllenixApp.get().getString(R.string.ufc_stat_default_headshot_filepath);
            String backgroundPath = AllenixApp.get().getString(R.string.ufc_stat_background_filepath);
            // The message is ignored if the stat id is unknown or any of the three resource paths
            // is empty.
            if (!TextUtils.isEmpty(headerPath) && !TextUtils.isEmpty(fighterDefaultPath) && !TextUtils.isEmpty(backgroundPath)) {
                headerPath = Utils.getLocalAssetsPath() + headerPath;
                backgroundPath = Utils.getLocalAssetsPath() + backgroundPath;

                // Fall back to the default headshot when none is available for the fighter
                String fighterPath = DataManager.getInstance().getUfcFighterHeadshots().get(message.getFighter1Id());
                // Headshots are stored relative to the media directory; a missing one falls back
                // to the bundled default under the assets path.
                if (TextUtils.isEmpty(fighterPath)) {
                    fighterDefaultPath = Utils.getLocalAssetsPath() + fighterDefaultPath;
                    fighterPath = fighterDefaultPath;
                } else {
                    fighterPath = DataManager.getInstance().getMediaFilePath() + "/" + fighterPath;
                }
                SimpleUFCStatLayer ufcLayer = new SimpleUFCStatLayer();
                ufcLayer.setHeaderImagePath(headerPath);
                ufcLayer.setHeadshotImagePath(fighterPath);
                ufcLayer.setBackgroundImagePath(backgroundPath);
                ufcLayer.setStat(stat);
                ufcLayer.setMessage(message);
                ufcLayer.setCloseable(false);

                addSimpleMediaLayer(ufcLayer);
                // Recording the id lets a later stop for scene 101 remove this layer.
                mUFCStatSimpleMediaLayerID = UNITY_LAYER_UFC_STAT_LAYER;
            }
        }
    }

    /**
     * Shows a title and text on layer 102 in Unity, or clears that layer when show() is false.
     * While the luminaire is hidden the message is queued at the message time.
     */
    private void processMessage(RedBullStatMessage message) throws JSONException {

        Log.v(LOG_TAG, "process RedBullStatMessage");

        if (addToQueue(message, UNITY_LAYER_RED_BULL_STAT_LAYER, message.getTime())) return;

        JSONArray blocks = new JSONArray();

        // For a message here we set the color to transparent black and display the message in a single command
        if (message.show()) {
            // @formatter:off
            // create effects block
            blocks.put(new JSONObject()
                    .put(UNITY_BLOCK_START_OFFSET_KEY, 0)
                    .put(UNITY_BLOCK_EFFECTS_KEY, new JSONArray()
                            .put(new JSONObject()
                                    .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_COLOR)
                                    .put(UNITY_EFFECT_SET_OFFSET_KEY, 0)
                                    .put(UNITY_EFFECT_COLOR_KEY, "000000FF")
                            )
                            .put(new JSONObject()
                                    .put(UNITY_EFFECT_NAME_KEY, UNITY_EFFECT_SET_MESSAGE)
                                    .put(UNITY_EFFECT_SET_OFFSET_KEY, 0)
                                    .put(UNITY_EFFECT_MESSAGE_KEY, String.format(Locale.getDefault(), "%s\n\n%s", message.notificationTitle(), message.notificationMessage()))
                            )
                    )
            );
        }

        // Unlike the other handlers, this one puts the time reference and layer number as strings.
        JSONObject commands = new JSONObject();
        commands.put(UNITY_LAYERS_KEY, new JSONArray()
                .put(new JSONObject()
                        .put(UNITY_LAYER_BLOCK_TIME_REFERENCE_KEY, String.valueOf(message.getTimeReference()))
                        .put(UNITY_LAYER_BLOCK_LAYER_NUM_KEY, String.valueOf(UNITY_LAYER_RED_BULL_STAT_LAYER))
                        .put(UNITY_LAYER_BLOCK_BLOCKS_KEY, blocks)
                )
        );

        // @formatter:on

        handleUnityCommand(commands);
    }

    /**
     * Serializes the command with 4-space indentation and passes it to the UpdateLayers method of
     * the Unity object named Canvas.
     */
    private void handleUnityCommand(JSONObject commands) throws JSONException {
        String unityCommand = commands.toString(4);
        Log.d(LOG_TAG, "Handle Unity command " + BigDecimal.valueOf(System.currentTimeMillis() / 1000.0) + " : " + unityCommand);

        UnityPlayer.UnitySendMessage("Canvas", "UpdateLayers", unityCommand);
    }

    /**
     * Returns true when the caller must stop because the message was queued (or, for a stop, only
     * used to prune the queue). Returns false when the luminaire is visible and the caller should
     * send the command now. Either way it first fills a missing time reference with startTime,
     * which callers read afterwards through getTimeReference().
     */
    private boolean addToQueue(BaseMessage message, int targetLayer, BigDecimal startTime) {
        if (message.getTimeReference() == null) {
            // A suggested start time for the message was given, it will be used if the message
            // doesn't supply its own timeReference for scheduling before/after other commands
            message.setTimeReference(startTime);
        }

        if (!AllenixManager.getInstance().isLuminaireVisible()) {
            // For messages that come in while the Luminaire is not visible, we need to queue
            // them up as we cannot start going through these commands yet
            QueuedMessage queuedMessage = new QueuedMessage();
            queuedMessage.targetLayer = targetLayer;
            queuedMessage.barDuration = mBarDuration;
            queuedMessage.timeReference = startTime;
            queuedMessage.messageDataString = message.getMessageDataString();

            Log.d(LOG_TAG, "Process message for queueing, layer: " + targetLayer + " current size: " + mQueuedMessages.size());
            // The loop walks backwards, so removing index i leaves the indexes still to visit
            // unchanged. Example: queue layers [5, 103, 5] and a new scene for layer 5 prune to
            // [103], then the new entry is appended to give [103, 5].
            for (int i = mQueuedMessages.size() - 1; i >= 0; i--) {
                // Remove any prior queued messages that were set for this destination since the
                // most recent message will override with the desired state.
                if (targetLayer == UNITY_LAYER_ALL_LAYERS) {
                    // An all-layers target empties the queue on the first pass; on an empty queue
                    // the loop body never runs.
                    mQueuedMessages.clear();
                    break;
                } else if (mQueuedMessages.get(i).targetLayer == targetLayer) {
                    mQueuedMessages.remove(i);
                }
            }

            if (!(message instanceof StopMessage)) {
                // Stop messages only clear the queue
                mQueuedMessages.add(queuedMessage);
                Log.d(LOG_TAG, "Added message for layer " + targetLayer + " to queue, size is now " + mQueuedMessages.size());
            }

            Log.d(LOG_TAG, "Finished adding message to queue, size is now " + mQueuedMessages.size());

            return true;

        }

        // Manager is visible and can handle the command itself
        return false;

    }

    /**
     * Replays the messages saved by stop(). Each ';'-separated entry is split on ',' into message
     * data, time reference and bar duration, decoded, and passed to the public processMessage() as
     * if just received, which also re-arms the watchdog. Afterwards the saved queue is cleared, in
     * preferences and in memory, even when nothing was stored.
     */
    public void processQueuedMessages() {
        String data = AllenixApp.get().getPrefs().getString(PREF_MESSAGE_QUEUE_KEY, null);
        if (!TextUtils.isEmpty(data)) {
            List<String> queuedMessages = Arrays.asList(TextUtils.split(data, ";"));
            if (queuedMessages.size() == 0) return;

            // Without this, replayed color scenes and flashes would be ignored until a new
            // heartbeat arrived.
            mHeartbeatInSync = true;    // assume the heartbeat is still in sync for the saved messages
            Log.d(LOG_TAG, "Process message queue, size " + queuedMessages.size());
            for (int i = 0; i < queuedMessages.size(); i++) {
                String[] messageData = TextUtils.split(queuedMessages.get(i), ",");
                BaseMessage baseMessage = BaseMessage.decodeMessage(messageData[0], 0);
                // Setting the saved time reference before dispatch makes addToQueue() keep it
                // instead of taking a fresh start time.
                baseMessage.setTimeReference(new BigDecimal(messageData[1]));
                // Restores the bar duration that applied when the message was queued, so gradient
                // and blink periods follow that tempo. The last entry's value remains in effect
                // afterwards.
                mBarDuration = Double.valueOf(messageData[2]);

                // Process message as we would while in foreground
                processMessage(baseMessage);
            }
        }

        clearMessageQueue();
    }

    /**
     * Persists the offline queue for processQueuedMessages(), forgets all flash layers and cancels
     * the watchdog, so no timeout fires afterwards. mHeartbeatInSync and the cue timing are left
     * unchanged.
     */
    public void stop() {

        // The flash layers are forgotten without an ACTION_STOP_CAMERA broadcast.
        mFlashLayers.clear();

        Log.d(LOG_TAG, "Saving message queue, size " + mQueuedMessages.size());
        // Save the queue so it can be processed later by processQueuedMessages()
        StringBuilder messageDataString = new StringBuilder();
        // Example: two entries give "D1,100.5,2.0;D2,102.0,2.0" with no separator after the last
        // one; an empty queue writes an empty string.
        for (int i = 0; i < mQueuedMessages.size(); i++) {
            QueuedMessage message = mQueuedMessages.get(i);

            messageDataString.append(message.messageDataString);
            messageDataString.append(",");
            messageDataString.append(message.timeReference.toString());
            messageDataString.append(",");
            messageDataString.append(message.barDuration);
            if (i < (mQueuedMessages.size() - 1)) {
                messageDataString.append(";");
            }
        }

        AllenixApp.get().getPrefs().put(PREF_MESSAGE_QUEUE_KEY, messageDataString.toString());
        mQueuedMessages.clear();

        // Cancel any pending heartbeat timeout
        mHeartbeatTimeoutHandler.removeCallbacksAndMessages(null);

        mMissedPossibleHeartbeat = false;
    }

    /**
     * Drops both the persisted queue and the in-memory one.
     */
    public void clearMessageQueue() {
        Log.d(LOG_TAG, "Clear message queue");
        AllenixApp.get().getPrefs().remove(PREF_MESSAGE_QUEUE_KEY);
        mQueuedMessages.clear();
    }

    /**
     * Adds the layer to the set, where duplicates collapse, and broadcasts ACTION_PREPARE_CAMERA
     * on every call, even when the layer was already flashing.
     */
    private void setFlashForLayer(int layerID) {
        mFlashLayers.add(layerID);

        // Send local broadcast asking for setup of camera device for flashlight command invocation
        Intent prepareCameraIntent = new Intent(ACTION_PREPARE_CAMERA);
        LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(prepareCameraIntent);
    }

    /**
     * Layer -1 empties the whole set. The stop broadcast goes out whenever the set ends up empty,
     * including when it was already empty.
     */
    private void stopFlashForLayer(int layerID) {
        if (layerID == UNITY_LAYER_ALL_LAYERS) {
            mFlashLayers.clear();
        } else {
            mFlashLayers.remove(layerID);
        }

        if (mFlashLayers.isEmpty()) {
            // Send local broadcast asking to stop the camera device once no layer uses the flashlight
            Intent stopCameraIntent = new Intent(ACTION_STOP_CAMERA);
            LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(stopCameraIntent);
        }
    }

    /**
     * Example: a call with false followed by a call with true. The first stores true, so the
     * second sends ClearState to Unity and stores false; a further call with true then sends
     * nothing.
     */
    public void clearState(boolean clear) {
        // Clear Unity state if we went through the reset steps earlier
        if (clear && AllenixApp.get().getPrefs().getBoolean(PREF_LUMINAIRE_CLEAR_STATE, false)) {
            Log.d(LOG_TAG, "Clearing Luminaire state");
            UnityPlayer.UnitySendMessage("Canvas", "ClearState", "");
        }

        // Set state for next iteration
        AllenixApp.get().getPrefs().put(PREF_LUMINAIRE_CLEAR_STATE, !clear);
    }

    /**
     * Replacement matches the exact class, not subclasses. The new layer always goes on top at
     * index 0, and the update broadcast is sent whether or not a layer was replaced.
     */
    private void addSimpleMediaLayer(SimpleMediaLayer simpleMediaLayer) {
        // Only one layer per media layer type is kept; a new layer replaces the existing one
        SimpleMediaLayer prevLayer = null;
        for (SimpleMediaLayer layer : mSimpleMediaLayers) {
            if (layer.getClass() == simpleMediaLayer.getClass()) {
                prevLayer = layer;
                break;
            }
        }

        if (prevLayer != null) {
            mSimpleMediaLayers.remove(prevLayer);
        }

        mSimpleMediaLayers.add(0, simpleMediaLayer);

        Intent layerUpdateIntent = new Intent(ACTION_UPDATE_MEDIA_LAYER);
        LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(layerUpdateIntent);
    }

    /**
     * Broadcasts even when the list was already empty.
     */
    private void removeAllSimpleMediaLayers() {
        mSimpleMediaLayers.clear();

        Intent layerUpdateIntent = new Intent(ACTION_UPDATE_MEDIA_LAYER);
        LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(layerUpdateIntent);
    }

    private void removeSimpleImageLayer() {
        removeSimpleMediaLayer(SimpleImageLayer.class);
    }

    private void removeSimpleVideoLayer() {
        removeSimpleMediaLayer(SimpleVideoLayer.class);
    }

    private void removeSimpleUFCStatLayer() {
        removeSimpleMediaLayer(SimpleUFCStatLayer.class);
    }

    /**
     * Removes only the first layer whose class equals clazz exactly, and broadcasts only when such
     * a layer was found.
     */
    private void removeSimpleMediaLayer(Class clazz) {
        SimpleMediaLayer previousLayer = null;
        for (SimpleMediaLayer layer : mSimpleMediaLayers) {
            if (layer.getClass() == clazz) {
                previousLayer = layer;
                break;
            }
        }
        if (previousLayer != null) {
            mSimpleMediaLayers.remove(previousLayer);

            Intent layerUpdateIntent = new Intent(ACTION_UPDATE_MEDIA_LAYER);
            LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(layerUpdateIntent);
        }
    }

    /**
     * Narrows the seconds to float and multiplies by 30; for example, 2.5 s gives 75 frames.
     */
    private float SMPTEFrames(double seconds) {
        return (float)seconds * SMPTE_FRAMES_PER_SECOND;
    }

}
