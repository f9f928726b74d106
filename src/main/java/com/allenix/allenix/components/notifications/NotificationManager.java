/*
 * Builds and posts the app's system notifications from incoming event messages and nearby iBeacon
 * sightings, and shows them only while the app is in the background. processMessage routes each
 * message by type to a handler that looks up titles and texts in DataManager and passes them to
 * postNotification or postStatNotification; beacon callers post directly. Every notification uses
 * id 0, so each new one replaces the one before. Two snoozes gate posting: an in-memory date for
 * stat notifications and a stored preference for welcome and iBeacon notifications. A broadcast
 * receiver registered by the constructor sets both when the notification buttons are pressed.
 */
package com.allenix.allenix.components.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.allenix.allenix.AllenixApp;
import com.allenix.allenix.R;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.data.AllenixIBeacon;
import com.allenix.allenix.components.data.BaseNotification;
import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.components.data.UFCStat;
import com.allenix.allenix.components.messages.BaseMessage;
import com.allenix.allenix.components.messages.NotificationMessage;
import com.allenix.allenix.components.messages.RedBullStatMessage;
import com.allenix.allenix.components.messages.UFCStatMessage;
import com.allenix.allenix.components.messages.VibrationMessage;
import com.allenix.allenix.helpers.Utils;
import com.google.android.gms.nearby.messages.IBeaconId;

import java.util.Date;
import java.util.Locale;

public class NotificationManager {

    private static final String LOG_TAG = NotificationManager.class.getSimpleName();

    /**
     * Channel for plain title-and-text notifications, including those built from notification
     * messages and get-ready vibration codes.
     */
    private static final String DEFAULT_CHANNEL_ID = "default_channel_id";

    private static final String PUSH_CHANNEL_ID = "push_channel_id";

    /**
     * Channel for stat notifications; on API 26 and up, each stat post deletes the channel named
     * by OBSOLETE_STATS_CHANNEL_ID if it still exists and creates this one in its place.
     */
    private static final String STATS_CHANNEL_ID = "high_priority_stats_channel_id";

    /**
     * Shared by the beacon postNotification variants, postWelcomeNotification and
     * postIBeaconNotification.
     */
    private static final String IBEACON_CHANNEL_ID = "ibeacon_channel_id";

    private static final String OBSOLETE_STATS_CHANNEL_ID = "stats_channel_id";


    /**
     * Broadcast actions for the notification buttons. Only the last three are in the receiver's
     * filter, and each one is also the action of the implicit Intent that the matching button
     * fires.
     */
    private static String CANCEL_NOTIFICATION = "CancelNotification";
    private static String OPEN_APPLICATION = "OpenApplication";
    private static String SNOOZE_NOTIFICATION = "SnoozeNotifications";
    private static String STOP_NOTIFICATION = "StopNotifications";
    private static String SNOOZE_WELCOME_NOTIFICATION = "SnoozeWelcomeNotifications";

    /**
     * Preference key holding an epoch-millisecond time before which welcome notifications, and
     * iBeacon notifications posted with snoozing, are held back.
     */
    private static final String PREF_WELCOME_NOTIFICATION_SNOOZE_DATE = "pref_welcome_notification_snooze_date";


    /**
     * Format strings for the red and blue stat lines; the notification format puts the two
     * fighters on separate lines, each as name followed by value.
     */
    private static final String UFC_STAT_INT_FORMAT = "%d";
    private static final String UFC_STAT_FULL_FORMAT = "%d";
    private static final String UFC_STAT_TIME_FORMAT = "%02d:%02d";
    private static final String UFC_STAT_NOTIFICATION_FORMAT = "%s: %s\n%s: %s";

    /**
     * Durations in seconds; callers multiply by 1000 for milliseconds, and the largest,
     * EVENT_DURATION at 21,600 seconds, gives 21,600,000, well inside int range.
     */
    private static final int FIVE_MIN = 5 * 60;
    private static final int FIFTEEN_MIN = 15 * 60;
    private static final int TWO_HOURS = 2 * 60 * 60;

    /**
     * Length of the silence that the Stop button puts on stat notifications.
     */
    private static final int EVENT_DURATION = 6 * 60 * 60;


    /**
     * Created eagerly when the class loads, so AllenixApp.get() must already return the application
     * when this class is first touched.
     */
    private static final NotificationManager ourInstance = new NotificationManager();

    /**
     * Returns the instance built when the class loaded, whose constructor has already registered
     * the button receiver.
     */
    public static NotificationManager getInstance() {
        return ourInstance;
    }

    /**
     * Receiver for the notification buttons, registered on the application context in the
     * constructor.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Time before which stat notifications are suppressed; null means no snooze. It is held only
     * in memory, so it resets when the process restarts, unlike the welcome snooze kept in
     * preferences.
     */
    private Date mSnoozeDate;

    private NotificationManager() {

        // Only these three actions reach the receiver, matching the buttons added by the stat,
        // welcome and iBeacon notifications.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SNOOZE_NOTIFICATION);
        intentFilter.addAction(STOP_NOTIFICATION);
        intentFilter.addAction(SNOOZE_WELCOME_NOTIFICATION);

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Snooze silences stat notifications for 15 minutes from now: 900 seconds times
                // 1000 is 900,000 ms added to the current time.
                if (intent.getAction().equals(SNOOZE_NOTIFICATION)) {
                    mSnoozeDate = new Date();
                    mSnoozeDate.setTime(System.currentTimeMillis() + FIFTEEN_MIN * 1000);

                } else if (intent.getAction().equals(STOP_NOTIFICATION)) {
                    // Stop silences stat notifications for the full six-hour event span,
                    // 21,600,000 ms from now.
                    mSnoozeDate = new Date();
                    mSnoozeDate.setTime(System.currentTimeMillis() + EVENT_DURATION * 1000);

                } else if (intent.getAction().equals(SNOOZE_WELCOME_NOTIFICATION)) {
                    // The welcome snooze is stored in preferences, so it lasts until the time
                    // returned by Utils.getEndOfDay even across process restarts, and it also
                    // gates postIBeaconNotification when that method is asked to snooze.
                    Date endOfDay = Utils.getEndOfDay(new Date());

                    AllenixApp.get().getPrefs().put(PREF_WELCOME_NOTIFICATION_SNOOZE_DATE, endOfDay.getTime());
                }

                // Every button dismisses the notification; id 0 is the only id this class posts
                // with, so this removes whichever notification is showing.
                android.app.NotificationManager notificationManager = (android.app.NotificationManager) AllenixApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
            }
        };

        // Registered on the application context so the receiver is tied to the app process rather
        // than to any one activity.
        AllenixApp.get().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Creates the push channel once on API 26 and up, where channels exist; below that the call
     * does nothing. The null check means repeat calls leave an existing channel as it is.
     */
    public void initializePushChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) AllenixApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel(PUSH_CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(PUSH_CHANNEL_ID,
                        AllenixApp.get().getString(R.string.push_notifications_channel_name),
                        android.app.NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    public void postNotification(String title, String message) {
        // Posts on the default channel; used for get-ready vibration codes and
        // notification-message content.
        postNotification(title, message, DEFAULT_CHANNEL_ID);
    }

    public void postNotification(String title, String message, String channelId) {

        // Notifications are shown only while the app is in the background; in the foreground the
        // call is dropped without a log, so callers that need foreground feedback, such as
        // processVibrationMessage, handle that case themselves.
        if (!AllenixManager.getInstance().isInBackground()) {
            return;
        }

        Log.i(LOG_TAG, "Posting notification " + title + " : " + message);

        // Tapping the notification reopens the launcher activity, brought to the front and reused
        // if it is already on top rather than stacked again.
        Intent startAppActivity = AllenixApp.get().getPackageManager().getLaunchIntentForPackage(AllenixApp.get().getPackageName());
        startAppActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);


        // From API 31 every PendingIntent must state its mutability, so FLAG_IMMUTABLE is set
        // there and no flag is set below it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Request code 0 with the same launch intent is used by every notification here, so they
        // all share one content PendingIntent.
        PendingIntent startAppPendingIntent = PendingIntent.getActivity(AllenixApp.get(), 0, startAppActivity, flags);


        // PRIORITY_MAX and DEFAULT_ALL control sound, vibration and heads-up display before API
        // 26; from API 26 the channel's importance decides instead.
        Notification.Builder notificationBuilder = new Notification.Builder(AllenixApp.get())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(startAppPendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_MAX);

        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        // BigTextStyle lets a long message expand past the single collapsed line.
        notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(message));

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) AllenixApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created lazily on first use, labelled with the app name, so any
            // channelId passed in becomes a high-importance channel; an existing channel is reused
            // unchanged.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        AllenixApp.get().getString(R.string.app_name),
                        android.app.NotificationManager.IMPORTANCE_HIGH );

                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationBuilder.setChannelId(channelId);
        }

        // Fixed id 0 replaces any notification this class is already showing.
        notificationManager.notify(0, notificationBuilder.build());

    }

    private void postStatNotification(String title, String message) {

        // Posts only in the background when no snooze is set or it has passed. For example, after
        // Snooze at 20:00 the date is 20:15, so a stat arriving at 20:10 is only logged and one at
        // 20:16 is posted.
        if (AllenixManager.getInstance().isInBackground() && (mSnoozeDate == null || mSnoozeDate.before(new Date()))) {
            Log.i(LOG_TAG, "Posting stat notification " + title + " : " + message);

            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;

            Intent snoozeIntent = new Intent(SNOOZE_NOTIFICATION);
            // Distinct request codes keep the Snooze and Stop broadcasts apart, and
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same intent while
            // refreshing its contents.
            PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(AllenixApp.get(), 12347, snoozeIntent, flags | PendingIntent.FLAG_UPDATE_CURRENT);

            Intent stopIntent = new Intent(STOP_NOTIFICATION);
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(AllenixApp.get(), 12348, stopIntent, flags | PendingIntent.FLAG_UPDATE_CURRENT);


            Intent startAppActivity = AllenixApp.get().getPackageManager().getLaunchIntentForPackage(AllenixApp.get().getPackageName());
            startAppActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent startAppPendingIntent = PendingIntent.getActivity(AllenixApp.get(), 0, startAppActivity, flags);


            // The two action buttons fire the broadcasts handled in the constructor, which set
            // mSnoozeDate and then cancel this notification.
            Notification.Builder notificationBuilder = new Notification.Builder(AllenixApp.get())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(startAppPendingIntent)
                    .setSmallIcon(R.drawable.ic_notification)
                    .addAction(0, "Snooze Event Info", snoozePendingIntent)
                    .addAction(0, "Stop Event Info", stopPendingIntent)
                    .setPriority(Notification.PRIORITY_MAX);

            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(message));

            android.app.NotificationManager notificationManager = (android.app.NotificationManager) AllenixApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Remove the obsolete stats notification channel
                if (notificationManager.getNotificationChannel(OBSOLETE_STATS_CHANNEL_ID) != null) {
                    notificationManager.deleteNotificationChannel(OBSOLETE_STATS_CHANNEL_ID);
                }

                // Created once, with the app name as its label like the other channels.
                if (notificationManager.getNotificationChannel(STATS_CHANNEL_ID) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(STATS_CHANNEL_ID,
                            AllenixApp.get().getString(R.string.app_name),
                            android.app.NotificationManager.IMPORTANCE_HIGH);

                    notificationChannel.enableVibration(true);
                    notificationChannel.enableLights(true);

                    notificationManager.createNotificationChannel(notificationChannel);
                }
                notificationBuilder.setChannelId(STATS_CHANNEL_ID);
            }

            notificationManager.notify(0, notificationBuilder.build());
        }
        else {
            // Reached both when the app is in the foreground and while a snooze is still pending.
            Log.i(LOG_TAG, String.format(Locale.getDefault(), "NOT posting stat notification %s: %s (snooze active)", title, message));
        }
    }


    /**
     * Resolves the beacon through DataManager; an id it does not know posts nothing.
     */
    public void postNotification(IBeaconId iBeaconId) {
        AllenixIBeacon allenixIBeacon = DataManager.getInstance().getIBeaconForId(iBeaconId);
        if (allenixIBeacon != null) {
            postNotification(allenixIBeacon.getNotificationTitle(), allenixIBeacon.getNotificationMessage(), IBEACON_CHANNEL_ID);
        }
    }

    /**
     * Null beacons are ignored; like the id variant, this posts on the iBeacon channel with no
     * Snooze button and no snooze check, only the background check.
     */
    public void postNotification(AllenixIBeacon allenixIBeacon) {
        if (allenixIBeacon != null) {
            postNotification(allenixIBeacon.getNotificationTitle(), allenixIBeacon.getNotificationMessage(), IBEACON_CHANNEL_ID);
        }
    }

    public void postWelcomeNotification(AllenixIBeacon allenixIBeacon) {

        // A missing preference reads as the default 0, the epoch, which is before now, so the
        // first welcome notification passes the check.
        Date snoozeDate = new Date(AllenixApp.get().getPrefs().getLong(PREF_WELCOME_NOTIFICATION_SNOOZE_DATE, 0));

        // Outside the background nothing is posted or logged and the stored date is left alone.
        if (AllenixManager.getInstance().isInBackground()) {
            if (snoozeDate.before(new Date())) {
                Log.i(LOG_TAG, "Posting welcome notification");

                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;

                Intent snoozeIntent = new Intent(SNOOZE_WELCOME_NOTIFICATION);
                // Request code 12349 and this action are also used by postIBeaconNotification, so
                // both notifications share one Snooze PendingIntent.
                PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(AllenixApp.get(), 12349, snoozeIntent, flags | PendingIntent.FLAG_UPDATE_CURRENT);


                Intent startAppActivity = AllenixApp.get().getPackageManager().getLaunchIntentForPackage(AllenixApp.get().getPackageName());
                startAppActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent startAppPendingIntent = PendingIntent.getActivity(AllenixApp.get(), 0, startAppActivity, flags);


                // The single Snooze button triggers the receiver, which moves the stored snooze to
                // the end-of-day time and cancels the notification.
                Notification.Builder notificationBuilder = new Notification.Builder(AllenixApp.get())
                        .setContentTitle(allenixIBeacon.getNotificationTitle())
                        .setContentText(allenixIBeacon.getNotificationMessage())
                        .setAutoCancel(true)
                        .setContentIntent(startAppPendingIntent)
                        .setSmallIcon(R.drawable.ic_notification)
                        .addAction(0, "Snooze", snoozePendingIntent)
                        .setPriority(Notification.PRIORITY_MAX);

                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(allenixIBeacon.getNotificationMessage()));

                android.app.NotificationManager notificationManager = (android.app.NotificationManager) AllenixApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (notificationManager.getNotificationChannel(IBEACON_CHANNEL_ID) == null) {
                        NotificationChannel notificationChannel = new NotificationChannel(IBEACON_CHANNEL_ID,
                                AllenixApp.get().getString(R.string.app_name),
                                android.app.NotificationManager.IMPORTANCE_HIGH);

                        notificationChannel.enableVibration(true);
                        notificationChannel.enableLights(true);

                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    notificationBuilder.setChannelId(IBEACON_CHANNEL_ID);
                }

                notificationManager.notify(0, notificationBuilder.build());

                // After posting, the next welcome notification is held off for two hours: a post
                // at 10:00 stores 12:00 in epoch ms, so a call at 11:30 is logged and skipped.
                // Pressing Snooze later overwrites this with the end-of-day time.
                AllenixApp.get().getPrefs()
                        .put(PREF_WELCOME_NOTIFICATION_SNOOZE_DATE, System.currentTimeMillis() + TWO_HOURS * 1000);
            }
            else {
                Log.i(LOG_TAG, String.format(Locale.getDefault(), "NOT Posting welcome notification (snooze active until %s)", snoozeDate.toString()));
            }
        }
    }

    /**
     * When snoozeNotifications is set, the posting condition reads the stored welcome snooze, which
     * this notification's Snooze button sets.
     */
    public void postIBeaconNotification(AllenixIBeacon allenixIBeacon, boolean snoozeNotifications) {
        // Read in both modes because the else branch logs it.
        Date snoozeDate = new Date(AllenixApp.get().getPrefs().getLong(PREF_WELCOME_NOTIFICATION_SNOOZE_DATE, 0));

        // With snoozeNotifications false, the stored date is ignored and only the background check
        // applies; with it true, this behaves like postWelcomeNotification.
        if (AllenixManager.getInstance().isInBackground() && (!snoozeNotifications || snoozeDate.before(new Date()))) {
            // Only the snoozing case logs itself as a welcome notification.
            if (snoozeNotifications) {
                Log.i(LOG_TAG, "Posting welcome notification");
            }

            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;

            Intent snoozeIntent = new Intent(SNOOZE_WELCOME_NOTIFICATION);
            // Same request code and action as the welcome notification's Snooze button, so both
            // share one PendingIntent.
            PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(AllenixApp.get(), 12349, snoozeIntent, flags | PendingIntent.FLAG_UPDATE_CURRENT);


            Intent startAppActivity = AllenixApp.get().getPackageManager().getLaunchIntentForPackage(AllenixApp.get().getPackageName());
            startAppActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent startAppPendingIntent = PendingIntent.getActivity(AllenixApp.get(), 0, startAppActivity, flags);


            Notification.Builder notificationBuilder = new Notification.Builder(AllenixApp.get())
                    .setContentTitle(allenixIBeacon.getNotificationTitle())
                    .setContentText(allenixIBeacon.getNotificationMessage())
                    .setAutoCancel(true)
                    .setContentIntent(startAppPendingIntent)
                    .setSmallIcon(R.drawable.ic_notification)
                    .addAction(0, "Snooze", snoozePendingIntent)
                    .setPriority(Notification.PRIORITY_MAX);

            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(allenixIBeacon.getNotificationMessage()));

            android.app.NotificationManager notificationManager = (android.app.NotificationManager) AllenixApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager.getNotificationChannel(IBEACON_CHANNEL_ID) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(IBEACON_CHANNEL_ID,
                            AllenixApp.get().getString(R.string.app_name),
                            android.app.NotificationManager.IMPORTANCE_HIGH);

                    notificationChannel.enableVibration(true);
                    notificationChannel.enableLights(true);

                    notificationManager.createNotificationChannel(notificationChannel);
                }
                notificationBuilder.setChannelId(IBEACON_CHANNEL_ID);
            }

            notificationManager.notify(0, notificationBuilder.build());

            // The two-hour hold is written in both modes, so a non-snoozing post still delays
            // later snoozing posts and later calls to postWelcomeNotification.
            AllenixApp.get().getPrefs()
                    .put(PREF_WELCOME_NOTIFICATION_SNOOZE_DATE, System.currentTimeMillis() + TWO_HOURS * 1000);
        }
        else {
            // Reached both when a snooze is pending in the background and when the app is in the
            // foreground, where the logged date may already have passed.
            Log.i(LOG_TAG, String.format(Locale.getDefault(), "NOT Posting welcome notification (snooze active until %s)", snoozeDate.toString()));
        }
    }


    public void processMessage(BaseMessage message) {
        // Each cast depends on getType matching the message's actual class.
        switch (message.getType()) {
            case VIBRATION:
                processVibrationMessage((VibrationMessage) message);
                break;
            case UFCSTAT:
                processUFCStatMessage((UFCStatMessage) message);
                break;
            case REDBULLSTAT:
                processRedBullStatMessage((RedBullStatMessage) message);
                break;
            case CUSTOM:
                // Only notification messages are handled among the custom messages
                if (message instanceof NotificationMessage) {
                    processNotificationMessage((NotificationMessage) message);
                }
                break;
            default:
                // The remainder of the messages types are not of interest to the notification manager
                break;
        }
    }

    private void processVibrationMessage(VibrationMessage message) {
        Log.v(LOG_TAG, "processVibrationMessage");

        // Only GetReady is handled; any other vibrate code falls through the switch with no
        // effect.
        switch (message.getVibrateCode()) {
            case GetReady:

                String title = AllenixApp.get().getString(R.string.get_ready_title);
                String getReadyMessage = AllenixApp.get().getString(R.string.get_ready_message);

                // postNotification shows this only in the background, and the dialog below needs
                // the foreground with the luminaire not visible, so at most one of the two
                // appears.
                postNotification(title, getReadyMessage);

                if (!AllenixManager.getInstance().isLuminaireVisible() && !AllenixManager.getInstance().isInBackground()) {
                    AllenixManager.getInstance().showDialog(title, getReadyMessage, null, null);
                }

                break;
        }
    }

    private void processUFCStatMessage(UFCStatMessage message) {

        Log.v(LOG_TAG, "process UFCStatMessage");

        // A stat is posted only if it is flagged for notification and its stat id is known to
        // DataManager.
        if (message.sendNotification()) {

            UFCStat ufcStat = DataManager.getInstance().getUFCStats().get(message.getStatId());
            if (ufcStat != null) {
                // Fighter 1 is shown as red and fighter 2 as blue; a missing or empty name falls
                // back to a generic label.
                String redFighter = DataManager.getInstance().getUfcFighterNames().get(message.getFighter1Id());
                String blueFighter = DataManager.getInstance().getUfcFighterNames().get(message.getFighter2Id());

                if (TextUtils.isEmpty(redFighter)) {
                    redFighter = "Red Fighter";
                }
                if (TextUtils.isEmpty(blueFighter)) {
                    blueFighter = "Blue Fighter";
                }

                String redFighterText;
                String blueFighterText;

                // Full stats print the land counts, RelativeTime stats show a seconds value as
                // mm:ss, and every other type prints the raw values.
                switch (ufcStat.getType()) {
                    case Full:
                        redFighterText = String.format(Locale.getDefault(), UFC_STAT_FULL_FORMAT, message.getLand1());
                        blueFighterText = String.format(Locale.getDefault(), UFC_STAT_FULL_FORMAT, message.getLand2());
                        break;
                    case RelativeTime:
                        // Integer division and remainder split the seconds: 125 gives 125/60 = 2
                        // and 125%60 = 5, shown as 02:05.
                        redFighterText = String.format(Locale.getDefault(), UFC_STAT_TIME_FORMAT, message.getValue1() / 60, message.getValue1() % 60);
                        blueFighterText = String.format(Locale.getDefault(), UFC_STAT_TIME_FORMAT, message.getValue2() / 60, message.getValue2() % 60);
                        break;
                    default:
                        redFighterText = String.format(Locale.getDefault(), UFC_STAT_INT_FORMAT, message.getValue1());
                        blueFighterText = String.format(Locale.getDefault(), UFC_STAT_INT_FORMAT, message.getValue2());
                        break;
                }

                // With both names missing this gives two lines such as Red Fighter: 02:05 over
                // Blue Fighter: 01:10, and the stat's description becomes the title.
                String notificationMessage = String.format(Locale.getDefault(), UFC_STAT_NOTIFICATION_FORMAT, redFighter, redFighterText, blueFighter, blueFighterText);
                // Still subject to the background check and the Snooze or Stop silence in
                // postStatNotification.
                postStatNotification(ufcStat.getDescription(), notificationMessage);
            }
        }
    }

    private void processRedBullStatMessage(RedBullStatMessage message) {

        Log.v(LOG_TAG, "processRedBullStatMessage");

        // Both the show flag and the notification flag must be set; the message carries its own
        // title and text, so no DataManager lookup is needed.
        if (message.show() && message.sendNotification()) {
            postStatNotification(message.notificationTitle(), message.notificationMessage());
        }
    }

    private void processNotificationMessage(NotificationMessage message) {
        Log.v(LOG_TAG, "processNotificationMessage");

        // Messages without a notification are ignored.
        if (message.hasNotification()) {

            BaseNotification baseNotification = null;

            // The id is looked up in the predefined or the event-defined table according to the
            // type; any other type, or an unknown id, leaves baseNotification null and nothing is
            // posted.
            switch (message.getNotificationMessageType()) {
                case Predefined:
                    baseNotification = DataManager.getInstance().getPredefinedNotifications().get(message.getNotificationMessageId());
                    break;

                case EventDefined:
                    baseNotification = DataManager.getInstance().getEventDefinedNotifications().get(message.getNotificationMessageId());
                    break;

                default:
                    break;
            }

            if (baseNotification != null) {
                String title = baseNotification.getNotificationTitle();
                String body = baseNotification.getNotificationBody();

                // Sent on the default channel, with only the background check and no snooze check.
                postNotification(title, body);
            }
        }
    }

}
