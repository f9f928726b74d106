/*
 * Turns each background Nearby delivery into a notification. handleIntent decodes the intent and
 * calls onFound or onLost. onFound maps the iBeacon id to a configured beacon through DataManager,
 * and that beacon's major picks the welcome notification or the regular beacon one.
 */
package com.allenix.allenix.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allenix.allenix.components.data.AllenixIBeacon;
import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.components.notifications.NotificationManager;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;

/**
 * Receives the background Nearby subscription that MainActivity registers with a PendingIntent.
 * Each known iBeacon found posts its notification; unknown beacons are ignored.
 */
public class BeaconMessageReceiver extends BroadcastReceiver {

    static final String LOG_TAG = BeaconMessageReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Nearby.getMessagesClient(context).handleIntent(intent, new MessageListener() {
            @Override
            public void onFound(Message message) {
                IBeaconId iBeaconId = IBeaconId.from(message);
                Log.d(LOG_TAG, "Found iBeacon: " + iBeaconId);
                // A null result means the id is not among DataManager's configured beacons, so
                // nothing is posted for it.
                AllenixIBeacon beacon = DataManager.getInstance().getIBeaconForId(iBeaconId);
                if (beacon == null) {
                    return;
                }
                if (beacon.getMajor() == DataManager.IBEACON_WELCOME_MAJOR) {
                    NotificationManager.getInstance().postWelcomeNotification(beacon);
                } else {
                    // The flag is false only for the safety major and true for every other
                    // non-welcome major, so postIBeaconNotification can tell safety beacons apart.
                    NotificationManager.getInstance().postIBeaconNotification(beacon,
                            beacon.getMajor() != DataManager.IBEACON_SAFETY_MAJOR);
                }
            }

            @Override
            public void onLost(Message message) {
                // Losing a beacon only logs; no notification is withdrawn here.
                Log.d(LOG_TAG, "Lost iBeacon: " + IBeaconId.from(message));
            }
        });
    }
}
