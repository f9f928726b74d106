/*
 * Stand-in for Nearby Messages' client. It scans nothing: it keeps the subscriptions it is given,
 * and handleIntent hands the listener the iBeacon that a subscription's intent carries in this
 * stand-in's own extras (EXTRA_PROXIMITY_UUID, EXTRA_MAJOR, EXTRA_MINOR).
 */
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessagesClient {

    public static final String EXTRA_PROXIMITY_UUID = "com.google.android.gms.nearby.messages.PROXIMITY_UUID";
    public static final String EXTRA_MAJOR = "com.google.android.gms.nearby.messages.MAJOR";
    public static final String EXTRA_MINOR = "com.google.android.gms.nearby.messages.MINOR";

    private final List<MessageListener> mListeners = new ArrayList<>();
    private final List<PendingIntent> mPendingIntents = new ArrayList<>();

    /**
     * Options are ignored and no scan starts, here or in the PendingIntent overload, whereas the
     * real client scans and returns a Task.
     */
    public synchronized void subscribe(MessageListener listener, SubscribeOptions options) {
        mListeners.add(listener);
    }

    public synchronized void subscribe(PendingIntent pendingIntent, SubscribeOptions options) {
        mPendingIntents.add(pendingIntent);
    }

    public synchronized void unsubscribe(MessageListener listener) {
        mListeners.remove(listener);
    }

    public synchronized List<PendingIntent> getPendingIntents() {
        return new ArrayList<>(mPendingIntents);
    }

    /**
     * Calls only onFound and never onLost; a missing major or minor gives 0.
     */
    public void handleIntent(Intent intent, MessageListener listener) {
        String uuid = intent.getStringExtra(EXTRA_PROXIMITY_UUID);
        if (uuid != null) {
            listener.onFound(new Message(new IBeaconId(UUID.fromString(uuid),
                    intent.getShortExtra(EXTRA_MAJOR, (short) 0),
                    intent.getShortExtra(EXTRA_MINOR, (short) 0))));
        }
    }
}
