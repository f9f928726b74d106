/*
 * Keeps the app's event data, Bluetooth beacon scanning and incoming beacon messages working
 * together as one shared instance. `initialize` builds the scanner and event manager and registers
 * for app lifecycle changes; it must run before the other methods, which read `mEventManager` and
 * `mBtManager` without null checks. `setCurrentActivity` starts scanning, the Bluetooth state
 * receiver and the out-of-venue socket when an activity appears, and stops them when it is
 * cleared. Beacon payloads from the scanner or injected as strings are filtered for repeats,
 * decoded, and passed to the luminaire, notification, program guide and script managers. Event
 * manager callbacks are re-sent as local broadcasts, and the active event also drives version
 * checks and Firebase topic subscriptions.
 */
package com.allenix.allenix.components;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import allenix.allenix.com.appixandroidbtlibrary.AndroidBTManager;
import allenix.allenix.com.appixandroidbtlibrary.BluetoothServiceListener;

import com.allenix.allenix.AllenixApp;
import com.allenix.allenix.R;
import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.appixcontentlibrary.content.EventManager;
import com.allenix.allenix.appixcontentlibrary.content.PackageDownloadedListener;
import com.allenix.allenix.appixcontentlibrary.content.VersionCheckListener;
import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.components.luminaire.LuminaireManager;
import com.allenix.allenix.components.messages.BaseMessage;
import com.allenix.allenix.components.messages.HeartbeatMessage;
import com.allenix.allenix.components.messages.NotificationMessage;
import com.allenix.allenix.components.notifications.NotificationManager;
import com.allenix.allenix.components.outofvenue.OutOfVenueManager;
import com.allenix.allenix.components.programguide.ProgramGuideManager;
import com.allenix.allenix.components.scripting.ScriptManager;
import com.allenix.allenix.helpers.Utils;
import com.allenix.allenix.ui.OnNotificationMessageEventListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the event manager and Bluetooth listener interfaces, so `EventManager` and
 * `AndroidBTManager` call back into this instance, which it passes to them as `this`.
 */
public class AllenixManager implements PackageDownloadedListener,
                                     BluetoothServiceListener,
                                     LifecycleObserver,
                                     VersionCheckListener {
    // Singleton instance
    private final static AllenixManager ourInstance = new AllenixManager();
    /**
     * In milliseconds, so 60000 is one minute with no decoded message before the scanner is put
     * into low power mode.
     */
    private final static long SIGNAL_IDLE_DURATION = 60000;
    /**
     * In seconds; `validateVersion` multiplies it by 1000L, so 3600 allows one passed check per
     * hour.
     */
    private static final int VERSION_CHECK_FREQUENCY = 3600;
    /**
     * Preference key holding the wall-clock millis of the last passed minimum-version check; 0 or
     * absent means no check has passed yet.
     */
    private static final String PREF_VERSION_CHECK_PASSED_DATE = "pref_version_check_passed_date_key";
    private static final String LOG_TAG = AllenixManager.class.getSimpleName();
    /**
     * These action strings are sent only through `LocalBroadcastManager`, so only receivers inside
     * this app see them; their values serve only as identifiers.
     */
    public final static String ACTION_EVENT_UPDATED = "action_event_package_available";
    public final static String ACTION_CONTENT_UPDATED = "action_event_package_downloaded";
    public final static String ACTION_MEDIA_UPDATE_FOUND = "action_event_package_updated";
    public final static String ACTION_BLE_STATE_UPDATED = "action_ble_state_updated";
    public final static String ACTION_GET_UPDATED_MENU_EVENT = "action_get_menu_event";
    public final static String ACTION_SHOW_EVENT_CHOOSER = "action_show_event_chooser";
    public final static String ACTION_KEEP_SCREEN_ON_UPDATE = "action_keep_screen_on_update";

    // Before Marshmallow, scanning is restarted every 30s; on Marshmallow and later every 750s.
    private static final long BLE_RESTART_INTERVAL = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
            30000 : 750000;

    // Members
    private EventManager mEventManager;
    /**
     * The scanner; its `btConfig` fields are filled in `configureBluetooth` and `restartScan`
     * before `start` is called.
     */
    private AndroidBTManager mBtManager;
    /**
     * Created on the first decoded message and reused afterwards, so at most one idle timer is
     * pending.
     */
    private Handler mSignalIdleHandler;
    private BroadcastReceiver mBleStateReceiver;
    /**
     * Null while no activity is attached; dialogs and permission checks depend on it.
     */
    private Activity mCurrentActivity;
    /**
     * The most recently shown dialog, kept so it can be dismissed when Bluetooth turns on or when
     * another dialog replaces it.
     */
    private AlertDialog mAlertDialog;
    /**
     * The last notification message let through, compared with `equals` to drop an identical
     * notification that arrives next.
     */
    private BaseMessage mPreviousNotificationMessage;
    /**
     * Starts true, so the first non-null activity passed to `setCurrentActivity` runs the full
     * start-up path.
     */
    private boolean mPaused = true;
    private boolean mBleEnabled;
    private boolean mLuminaireActive = false;
    /**
     * Starts true and changes only on lifecycle ON_START and ON_STOP.
     */
    private boolean mInBackground = true;
    private boolean mOverrideKeepScreenOn = false;
    /**
     * A no-argument `Handler` binds to the looper of the thread that first loads this class,
     * because the singleton is built when the class initializes.
     */
    private Handler mBleRestartHandler = new Handler();
    /**
     * Wall-clock millis of the last scanner start, exposed through `getLastBleRestartTime`.
     */
    private long mLastBleRestartTime;

    /**
     * Hex payload of the last Allenix packet handled, from the scanner or out-of-venue injection,
     * compared case-insensitively to skip repeats.
     */
    private String previousMessage;

    // Restart Bluetooth scanning regularly
    private Runnable mBleRestartRunnable = new Runnable() {
        // Stops the scanner, starts it again 500 ms later, and posts itself again, so once posted
        // it repeats every `BLE_RESTART_INTERVAL` until removed from `mBleRestartHandler`.
        @Override
        public void run() {
            Log.d(LOG_TAG, "BLE service restart");
            mBtManager.stop();
            // This delayed start goes through a separate handler, so clearing `mBleRestartHandler`
            // does not cancel a start that is already pending.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBtManager.start();
                }
            }, 500);
            mBleRestartHandler.postDelayed(this, BLE_RESTART_INTERVAL);
            // The time is recorded when the scanner is stopped, about 500 ms before the actual
            // restart.
            mLastBleRestartTime = System.currentTimeMillis();
        }
    };

    // Singleton constructor
    private AllenixManager() {
    }

    /**
     * The instance is created eagerly when the class loads, so this never returns null.
     */
    public static AllenixManager getInstance() {
        return ourInstance;
    }

    /**
     * Initialize the manager.
     */
    public void initialize(Context context) {
        // All setup uses the application instance from AllenixApp.get().
        mBtManager = new AndroidBTManager(AllenixApp.get());
        // The event manager gets its brand id, server URL, monitoring rate and update blackout
        // time from app resources.
        mEventManager = new EventManager(AllenixApp.get(), AllenixApp.get().getPackageName(),
                                         AllenixApp.get().getString(R.string.brand_id),
                                         AllenixApp.get().getString(R.string.server_url),
                                         AllenixApp.get().getResources().getInteger(R.integer.event_monitoring_rate),
                                         AllenixApp.get().getResources().getInteger(R.integer.event_update_blackout_time));

        // Locally parsed events are stored before any server update, so an active event can exist
        // offline.
        mEventManager.storeLocalEvents(DataManager.getInstance().parseLocalEvents());

        // A device with no adapter counts as disabled.
        mBleEnabled = (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled());

        // Listen for Bluetooth state changes
        mBleStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This receiver is only built here; it is registered and unregistered in
                // `setCurrentActivity`.
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Only the final OFF state raises the disabled dialog; TURNING_OFF only clears
                    // the enabled flag.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        onBluetoothDisabled();
                    }
                    // TURNING_ON already counts as enabled, so an open dialog closes as soon as
                    // the user turns the radio on.
                    mBleEnabled = state == BluetoothAdapter.STATE_ON ||
                            state == BluetoothAdapter.STATE_TURNING_ON;
                    Log.d(LOG_TAG, "Bluetooth enabled: " + mBleEnabled);
                    if (mBleEnabled && mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    // Notify listeners that BLE state has changed
                    Intent bleIntent = new Intent(ACTION_BLE_STATE_UPDATED);
                    LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(bleIntent);
                }
            }
        };

        // Initialize ProgramGuide data
        ProgramGuideManager.getInstance();
        // Adding an observer replays lifecycle events up to the current state, so
        // `onMoveToForeground` may run right away; `mEventManager` is assigned above for that
        // reason.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    }

    /**
     * True only when the adapter was last seen on and both coarse and fine location permissions
     * are granted.
     */
    public boolean isBleEnabled() {
        return mBleEnabled && ContextCompat.checkSelfPermission(AllenixApp.get(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(AllenixApp.get(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public EventManager getEventManager() {
        return mEventManager;
    }

    /**
     * A null activity tears down monitoring, the socket, periodic restarts, the receiver and the
     * luminaire. A non-null activity after that runs start-up once. A non-null activity while
     * already running only swaps the reference.
     */
    public void setCurrentActivity(Activity activity) {
        Log.d(LOG_TAG, "Set current activity " + (activity != null ? activity.toString() : " null"));
        mCurrentActivity = activity;
        mEventManager.setActivity(activity);
        if (activity == null) {
            mEventManager.stopEventMonitoring();
            OutOfVenueManager.getInstance().stopSocket();
            mBleRestartHandler.removeCallbacksAndMessages(null);
            // `unregisterReceiver` throws `IllegalArgumentException` if the receiver is not
            // registered, for example when null is passed twice in a row; that case is logged and
            // ignored.
            try {
                AllenixApp.get().unregisterReceiver(mBleStateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            LuminaireManager.getInstance().stop();
            mPaused = true;
        } else if (mPaused) {
            // `mCurrentActivity` is assigned above first because `configureBluetooth` uses it for
            // the permission request and any dialog.
            handleOutOfVenue();
            configureBluetooth();
            mPaused = false;
            // load current event data
            Event activeEvent = mEventManager.getActiveEvent();
            subscribeToNotifications(activeEvent);
            // With no active event, null is passed as the media path.
            DataManager.getInstance().loadMediaData(activeEvent != null  ?
                    mEventManager.getEventUtils().fullDownloadedContentPath(activeEvent) : null);
            // Registered last; the matching unregister happens on the next null activity.
            AllenixApp.get().registerReceiver(mBleStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    /**
     * Passes this instance as the listener, so results come back through `onEventUpdated`,
     * `onContentUpdated` and the other callbacks below.
     */
    public void updateEvent(boolean autoDownloadContent, boolean checkOnly, boolean force) {
        mEventManager.updateEvent(this, autoDownloadContent, checkOnly, force);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // app moved to foreground
        Log.d(LOG_TAG, "In foreground");
        // The version check runs only when an activity is attached; with (false, false) it is
        // time-gated and does not open the main screen.
        if (mCurrentActivity != null) {
            AllenixManager.getInstance().validateVersion(false, false);
        }
        mInBackground = false;
        // Event monitoring starts on every ON_START, even with no activity attached.
        mEventManager.startEventMonitoring(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // app moved to background
        Log.d(LOG_TAG, "In background");
        mInBackground = true;
    }

    public boolean isInBackground() {
        return mInBackground;
    }

    /**
     * Only stores the flag that `isLuminaireVisible` returns.
     */
    public void setLuminaireActive(boolean active) {
        Log.d(LOG_TAG, "Set Luminaire active: " + active);
        this.mLuminaireActive = active;
    }

    public boolean isLuminaireVisible() {
        return mLuminaireActive;
    }

    // Configure Bluetooth manager
    private void configureBluetooth() {
        // Admin builds with the "admin messages only" preference on scan with the admin beacon
        // key; all other cases use the regular key.
        Resources resources = AllenixApp.get().getResources();
        String beaconKey = resources.getString(R.string.beacon_key);
        if (resources.getBoolean(R.bool.admin) && PreferenceManager.getDefaultSharedPreferences(AllenixApp.get())
                .getBoolean(AllenixApp.get().getString(R.string.pref_key_admin_messages_only), false)) {
            beaconKey = resources.getString(R.string.admin_beacon_key);
        }
        mBtManager.btConfig.beaconKey = beaconKey;
        mBtManager.btConfig.uuid = resources.getString(R.string.uuid);
        mBtManager.btConfig.admin = resources.getBoolean(R.bool.admin);
        mBtManager.btConfig.duration = resources.getInteger(R.integer.scan_duration);
        mBtManager.btConfig.minuteDuration = resources.getInteger(R.integer.minute_duration);

        // Set up message listener
        mBtManager.setMessageListener(this);
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        // Requests both location permissions, using the rationale string. Scanning starts only in
        // `onGranted`, so without permission no scan or periodic restart is scheduled.
        Permissions.check(mCurrentActivity, permissions, resources.getString(R.string.bluetooth_disabled_message),
                null, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        mBtManager.checkBluetooth();
                        mBtManager.start();
                        mLastBleRestartTime = System.currentTimeMillis();
                        // Removing first keeps a single periodic restart chain when start-up runs
                        // again after a pause.
                        mBleRestartHandler.removeCallbacks(mBleRestartRunnable);
                        mBleRestartHandler.postDelayed(mBleRestartRunnable, BLE_RESTART_INTERVAL);
                    }

                    @Override
                    public boolean onBlocked(Context context, ArrayList<String> blockedList) {
                        // Denied permissions show a dialog only when the active event requires
                        // BLE; returning true tells the library the denial was handled.
                        if (AllenixManager.getInstance().getEventManager().isBleRequired()) {
                            showDialog(context.getString(R.string.bluetooth_not_authorized_title),
                                    context.getString(R.string.bluetooth_not_authorized_message), null, null);
                        }
                        return true;
                    }
                });
    }

    /**
     * Re-reads the beacon key, for example after the admin preference changed, and restarts the
     * scanner at once without touching the periodic restart timer or `mLastBleRestartTime`.
     */
    public void restartScan() {
        Resources resources = AllenixApp.get().getResources();
        String beaconKey = resources.getString(R.string.beacon_key);
        if (resources.getBoolean(R.bool.admin) && PreferenceManager.getDefaultSharedPreferences(AllenixApp.get())
                .getBoolean(AllenixApp.get().getString(R.string.pref_key_admin_messages_only), false)) {
            beaconKey = resources.getString(R.string.admin_beacon_key);
        }
        mBtManager.btConfig.beaconKey = beaconKey;
        mBtManager.stop();
        mBtManager.start();
    }

    public long getLastBleRestartTime() {
        return mLastBleRestartTime;
    }

    public void forceRestartBluetooth() {
        Log.d(LOG_TAG, "Force restart Bluetooth scanning.");
        // Clears every pending restart, then runs the restart now; the runnable posts its own next
        // run, so the periodic cycle restarts from this moment.
        mBleRestartHandler.removeCallbacksAndMessages(null);
        mBleRestartHandler.post(mBleRestartRunnable);
    }

    public void requestUpdate(final boolean autoDownloadContent) {
        // The three-argument overload of the event manager's `updateEvent`, with this instance as
        // listener.
        mEventManager.updateEvent(this, autoDownloadContent, true);
    }

    public void findEvents() {
        mEventManager.findEvents(this);
    }

    @Override
    public void onEventUpdated() {
        // A new active event may carry a different topic and out-of-venue setting, so both are
        // re-applied before receivers hear of the change.
        Log.d(LOG_TAG, "On event updated");
        // subscribe app for new event notification
        subscribeToNotifications(mEventManager.getActiveEvent());
        handleOutOfVenue();
        // Broadcast event
        Intent intent = new Intent(ACTION_EVENT_UPDATED);
        LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(intent);

    }

    @Override
    public void onContentUpdated(final String path) {
        Log.d(LOG_TAG, "On content updated " + path);
        // Media data is loaded from the new path before the broadcast goes out.
        DataManager.getInstance().loadMediaData(path);
        // Broadcast event
        Intent intent = new Intent(ACTION_CONTENT_UPDATED);
        LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(intent);

    }

    @Override
    public void onMediaPackUpdateFound() {
        Log.d(LOG_TAG, "On media package found");
        // Broadcast event
        Intent intent = new Intent(ACTION_MEDIA_UPDATE_FOUND);
        LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(intent);

    }

    @Override
    public void onShowEventChooser() {
        Log.d(LOG_TAG, "On show event chooser");
        // Broadcast event
        Intent intent = new Intent(ACTION_SHOW_EVENT_CHOOSER);
        LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(intent);
    }

    @Override
    public void updateEventInMenu() {
        // Notified main activity to update the current event in menu
        Log.d(LOG_TAG, "updateMenuEvent");
        // Broadcast event
        Intent intent = new Intent(ACTION_GET_UPDATED_MENU_EVENT);
        LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(byte[] bytes, int rssi, boolean system) {

        String messageData = AndroidBTManager.bytesToHexString(Arrays.copyOfRange(bytes, 13, 29));
        handleMessageDataString(messageData, rssi, system, true);
    }

    /**
     * A new Allenix payload is remembered and fully handled. A repeated Allenix payload is
     * dropped, unless it is a system packet, which is decoded with process false so only the admin
     * path sees it. Non-Allenix (script) payloads are always handled and never remembered.
     * Example: "AB" then "ab" from the scanner counts as a repeat.
     */
    private void handleMessageDataString(String messageData, int rssi, boolean isSystemPacket, boolean isAllenixPacket) {

        boolean process = previousMessage == null || !messageData.equalsIgnoreCase(previousMessage);
        // Don't process the message if it is the same as the last message received
        if (process || !isAllenixPacket) {
            if (isAllenixPacket) {
                previousMessage = messageData;
            }
            decodeData(messageData, rssi, isSystemPacket, true);
        } else if (isSystemPacket) {
            decodeData(messageData, rssi, true, false);
        }
    }


    private void decodeData(String messageData, int rssi, boolean system, boolean process) {

        BaseMessage message = BaseMessage.decodeMessage(messageData, rssi);

        // Payloads that do not decode are ignored before the idle timer is touched, so they do not
        // keep the scanner awake.
        if (message == null) {
            return;
        }

        // Reset a timer any time a signal is received.  Force BLE into low power / idle mode when the signal times out
        if (mSignalIdleHandler != null) {
            mSignalIdleHandler.removeCallbacksAndMessages(null);
        } else {
            mSignalIdleHandler = new Handler();
        }
        mSignalIdleHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "STANDBY: Signal Idle");
                mBtManager.setLowPowerMode();
            }
        }, SIGNAL_IDLE_DURATION);
        // A heartbeat with any nonzero standby mode lowers scan power; zero switches the scanner
        // to low latency.
        if (message instanceof HeartbeatMessage) {
            if (((HeartbeatMessage) message).getStandbyMode() != 0) {
                mBtManager.setLowPowerMode();
            } else {
                mBtManager.setLowLatencyMode();
            }
        }

        // Do not process an identical notification message twice in a row
        if (message instanceof NotificationMessage) {
            if (mPreviousNotificationMessage != null && mPreviousNotificationMessage.equals(message)) {
                process = false;
            } else {
                process = true;
                mPreviousNotificationMessage = message;
            }

            if (!process) {
                Log.d(LOG_TAG, "Ignoring identical notification message");
            }
        }

        // System packets always go to the admin message handling
        if (system) {
            // Send the data to the Luminaire Manager
            LuminaireManager.getInstance().processAdminMessage(message);
        }

        if (process) {
            if (!(message instanceof HeartbeatMessage)) {
                Log.d(LOG_TAG, "Received message of type: " + message.getType().toString() + ", process ID: " + Process.myPid());
            }

            // True in admin builds while the "admin content" preference is off; regular content
            // handling is then skipped.
            boolean adminContent = AllenixApp.get().getResources().getBoolean(R.bool.admin) &&
                    !PreferenceManager.getDefaultSharedPreferences(AllenixApp.get())
                            .getBoolean(AllenixApp.get().getString(R.string.pref_key_admin_content), false);

            // Only show regular content if it's not destined for system/admin
            if (!adminContent) {
                // The activity gets the notification first, then each manager receives every
                // processed message, including heartbeats.
                if (message instanceof NotificationMessage) {
                    processNotificationMessage((NotificationMessage) message);
                }

                // Send the data to the Luminaire Manager
                LuminaireManager.getInstance().processMessage(message);

                // Send the data to the Notification Manager
                NotificationManager.getInstance().processMessage(message);

                // Send data to ProgramGuide Manager
                ProgramGuideManager.getInstance().processMessage(message);

                // Send data to Script Manager
                ScriptManager.getInstance().processMessage(message);

            }
        }
    }

    @Override
    public void onBluetoothDisabled() {
        // Shown only when the active event requires BLE. The enable button turns the adapter on
        // and re-runs the configuration and permission flow.
        if (AllenixManager.getInstance().getEventManager().isBleRequired()) {
            showDialog(AllenixApp.get().getString(R.string.bluetooth_disabled_title),
                    AllenixApp.get().getString(R.string.bluetooth_disabled_message),
                    AllenixApp.get().getString(R.string.bluetooth_action_enable),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
                            if (bluetooth != null) {
                                bluetooth.enable();
                                configureBluetooth();
                            }
                        }
                    });
        }
    }

    @Override
    public void onBluetoothNotSupported() {
        // Shown only when the active event requires BLE, with a single OK button.
        if (AllenixManager.getInstance().getEventManager().isBleRequired()) {
            showDialog(AllenixApp.get().getString(R.string.bluetooth_not_supported_title),
                    AllenixApp.get().getString(R.string.bluetooth_not_supported_message),
                    null,
                    null);
        }
    }

    // Process Notification Message
    private void processNotificationMessage(NotificationMessage notificationMessage) {
        Log.v(LOG_TAG, "process NotificationMessage");
        // Delivered only when the current activity implements the listener; otherwise the
        // notification reaches just the managers.
        if (mCurrentActivity instanceof OnNotificationMessageEventListener) {
            ((OnNotificationMessageEventListener) mCurrentActivity).onNotificationMessage(notificationMessage);
        }
    }

    /**
     * Show a dialog on the current activity.
     */
    public void showDialog(final String title, final String message, final String actionString, final DialogInterface.OnClickListener actionListener) {
        // Nothing is shown without a live, non-finishing activity; the builder runs on the UI
        // thread because callers may be on other threads.
        if (mCurrentActivity != null && !mCurrentActivity.isFinishing()) {
            try {
                mCurrentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any open dialog is dismissed first, so only one is on screen and
                        // `mAlertDialog` tracks it.
                        if (mAlertDialog != null && mAlertDialog.isShowing()) {
                            mAlertDialog.dismiss();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(mCurrentActivity, android.R.style.Theme_Material_Dialog_Alert);
                        builder
                                .setTitle(title)
                                .setMessage(message);

                        if (actionString != null) {
                            builder.setPositiveButton(actionString, actionListener);
                        }
                        // The negative button reads Cancel when there is an action button and OK
                        // when it is the only button.
                        builder.setNegativeButton(actionString != null ? android.R.string.cancel : android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        mAlertDialog = builder.show();
                    }
                });
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Failed to show dialog: " + Log.getStackTraceString(e));
            }
        }
    }

    public void injectOutOfVenueAllenixBeaconPacket(String rawPacketData) {
        Log.d(LOG_TAG, "OUT OF VENUE: Injected Packet: " + rawPacketData);
        // Treated as an Allenix packet with RSSI 0, so it shares repeat filtering with scanned
        // packets.
        handleMessageDataString(rawPacketData, 0, false, true);
    }

    public void injectScriptAllenixBeaconPacket(String rawPacketData) {
        Log.d(LOG_TAG, "SCRIPTING: Injected Packet: " + rawPacketData);
        // Marked non-Allenix, so the same script payload is handled each time it is injected.
        handleMessageDataString(rawPacketData, 0, false, false);
    }

    private void handleOutOfVenue() {
        Event activeEvent = mEventManager.getActiveEvent();
        // The socket runs only for an active event with out-of-venue enabled; otherwise it is
        // stopped.
        if (activeEvent != null && activeEvent.outOfVenueEnabled) {
            OutOfVenueManager.getInstance().startSocket(activeEvent.id);
        } else {
            OutOfVenueManager.getInstance().stopSocket();
        }
    }

    /**
     * Example: a check passed at T; a call at T+30 min skips, and one at T+2 h runs. A stored 0
     * always runs, and `checkEventMinimum` forces the check. When skipped, `checkInitial` opens
     * the main screen directly.
     */
    public void validateVersion(boolean checkInitial, boolean checkEventMinimum) {
        // determine whether to perform validation check
        boolean performCheck = checkEventMinimum;
        if (!checkEventMinimum) {
            long lastCheck = AllenixApp.get().getPrefs().getLong(PREF_VERSION_CHECK_PASSED_DATE, 0);
            // skip the check if validation passed less than the check frequency ago
            if (!(lastCheck > 0l && (System.currentTimeMillis() - lastCheck < VERSION_CHECK_FREQUENCY * 1000L))) {
                performCheck = true;
            }
        }
        if (performCheck) {
            mEventManager.checkMinVersion(AllenixManager.getInstance(), checkInitial);
        } else {
            if (checkInitial) {
                AllenixApp.get().showMain();
            }
        }
    }

    @Override
    public void onMinVersionCheckResult(String minVersion, boolean showMain) {
        // An empty minimum version saves no timestamp, so the next `validateVersion` checks again;
        // an out-of-date version shows the error and does not open the main screen.
        if (!TextUtils.isEmpty(minVersion)) {
            if (!Utils.validateMinVersionString(minVersion)) {
                AllenixApp.get().showError("Your app version is out of date, please update your app to continue.", true);
                return;
            } else {
                // just save latest timestamp
                AllenixApp.get().getPrefs().put(PREF_VERSION_CHECK_PASSED_DATE, System.currentTimeMillis());
            }
        }
        if (showMain) {
            AllenixApp.get().showMain();
        }
    }

    /**
     * Receivers are expected to re-query `keepScreenOn`, since the broadcast carries no value.
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        mOverrideKeepScreenOn = keepScreenOn;
        Intent intent = new Intent(ACTION_KEEP_SCREEN_ON_UPDATE);
        LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(intent);
    }

    public boolean keepScreenOn() {
        // The screen stays on if either the active event asks for it or the override is set.
        return (mEventManager.getActiveEvent() != null && mEventManager.getActiveEvent().keepScreenOn) ||
                mOverrideKeepScreenOn;
    }

    /**
     * Subscribes to the active event's topic, then unsubscribes from every other stored topic. The
     * stored list changes only in the asynchronous success callbacks.
     */
    private void subscribeToNotifications(final Event event) {
        String subscribeTopic = "";
        if (event != null && !TextUtils.isEmpty(event.firebaseTopic)) {
            // subscribe to firebase messaging using event's notification
            FirebaseMessaging.getInstance().subscribeToTopic(event.firebaseTopic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d(LOG_TAG, "Subscribed to topic " + event.firebaseTopic);
                                mEventManager.addSubscribedTopic(event.firebaseTopic);
                            } else {
                                Log.w(LOG_TAG, "Failed to subscribe to topic " +event.firebaseTopic + " with error: " + task.getException());
                            }

                        }
                    });
            // Assigned before the subscription completes, so the active topic is excluded from
            // removal even while the subscribe is still pending.
            subscribeTopic = event.firebaseTopic;
        }
        // unsubscribe from not needed notification topics
        List<String> subscribedTopics = mEventManager.getSubscribedTopics();
        // With no stored list, no unsubscribing is attempted.
        if (subscribedTopics == null) {
            return;
        }
        // Topics are collected first and unsubscribed in a second pass rather than while iterating
        // the stored list.
        List<String> topicsForDelete = new ArrayList<>();
        for (final String topic : subscribedTopics) {
            if (!topic.contentEquals(subscribeTopic)) {
                topicsForDelete.add(topic);
            }
        }
        for (final String topic : topicsForDelete) {
            unsubscribeTopic(topic);
        }
    }

    private void unsubscribeTopic(final String topic) {
        // The topic is removed from the stored list only on success; after a failure it stays
        // stored, and the next `subscribeToNotifications` tries again.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.w(LOG_TAG, "Unsubscribed topic " + topic);
                            mEventManager.removeSubscribedTopic(topic);
                        } else {
                            Log.w(LOG_TAG, "Failed to unsubscribe topic " + topic + " with error: " + task.getException());
                        }

                    }
                });
    }

}
