/*
 * Keeps one Pusher realtime connection for the current event and turns its "command" events into
 * beacon packets for AllenixManager. The first startSocket call builds the client from app
 * resources, connects and subscribes to the channel named by the event id. Later calls swap the
 * subscription when the id changes and reconnect when the client is not connected. stopSocket only
 * disconnects, keeping the client and channel, so a later startSocket can resume. Each event's
 * "messages" value, an array or a single value, is split into strings, and each non-empty one is
 * posted to the main looper.
 */
package com.allenix.allenix.components.outofvenue;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.allenix.allenix.AllenixApp;
import com.allenix.allenix.R;
import com.allenix.allenix.components.AllenixManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

/**
 * Process-wide singleton. It holds one Pusher connection and at most one subscribed channel, and
 * passes the messages of "command" events to AllenixManager.
 */
public class OutOfVenueManager {
    private static final String LOG_TAG = OutOfVenueManager.class.getSimpleName();

    private static final OutOfVenueManager ourInstance = new OutOfVenueManager();

    /**
     * Created lazily by the first startSocket and never cleared, so a stopSocket followed by
     * startSocket reuses the same client and its listener.
     */
    private Pusher mPusher;
    /**
     * Channel of the most recent eventId passed to startSocket; it is unsubscribed before a
     * channel for a different id replaces it.
     */
    private Channel mChannel;

    public static OutOfVenueManager getInstance() {
        return ourInstance;
    }

    private OutOfVenueManager() {
    }

    /**
     * Decides whether to subscribe, then binds the handler. Example: subscribed to "A",
     * startSocket("B") finds no channel "B", unsubscribes "A" and subscribes "B"; a second
     * startSocket("B") finds the channel and only reconnects if the state is not CONNECTED.
     */
    public void startSocket(String eventId) {
        Log.d(LOG_TAG, "Setup connection for event id: " + eventId);

        boolean subscribe = false;

        if (mPusher != null) {
            if (mPusher.getChannel(eventId) == null) {
                if (mChannel != null) {
                    Log.d(LOG_TAG, "Unsubscribe channel: " + mChannel.getName());
                    mPusher.unsubscribe(mChannel.getName());
                    mChannel = null;
                }
                subscribe = true;
            }

            // A disconnected client, for example after stopSocket, needs this reconnect because
            // the subscription code below is skipped when the channel already exists.
            if (mPusher.getConnection().getState() != ConnectionState.CONNECTED) {
                Log.d(LOG_TAG, "Reconnnecting Pusher");
                mPusher.connect();
            }
        }

        else {
            mPusher = createPusherInstance(AllenixApp.get());
            // The listener only logs; ConnectionState.ALL makes every state transition reach it.
            mPusher.connect(new ConnectionEventListener() {
                @Override
                public void onConnectionStateChange(ConnectionStateChange change) {
                    Log.d(LOG_TAG, "State changed to " + change.getCurrentState() + " from " + change.getPreviousState());
                }

                @Override
                public void onError(String message, String code, Exception e) {
                    Log.e(LOG_TAG, "Error connecting: " + message + ", code: " + code + ", exception: " + (e != null ? e.getMessage() : "NA"));
                }
            }, ConnectionState.ALL);
            subscribe = true;
        }

        if (subscribe) {
            Log.d(LOG_TAG, "Subscribing to channel: " + eventId);

            mChannel = mPusher.subscribe(eventId);
            // The handler is bound on each fresh subscription, so each subscribed channel gets
            // exactly one "command" handler from this class.
            mChannel.bind("command", new SubscriptionEventListener() {
                @Override
                public void onEvent(PusherEvent event) {
                    Log.d(LOG_TAG, "Received Pusher event: " + event.getData());

                    // Expected payload is an object with a "messages" key holding either an array
                    // of strings or one string; any other shape of "messages" is ignored.
                    JsonObject json = new JsonParser().parse(event.getData()).getAsJsonObject();

                    if (json != null) {
                        JsonElement jsonElement = json.get("messages");
                        if (jsonElement != null) {
                            String message;
                            if (jsonElement.isJsonArray()) {
                                JsonArray jsonArray = (JsonArray) jsonElement;
                                for (int i=0; i<jsonArray.size(); i++) {
                                    message = jsonArray.get(i).getAsString();
                                    processMessage(message);
                                }
                            }
                            else if (jsonElement.isJsonPrimitive()) {
                                message = jsonElement.getAsString();
                                processMessage(message);
                            }
                        }
                    }
                }
            });
        }
    }

    public void stopSocket() {
        if (mPusher != null) {
            Log.d(LOG_TAG, "Disconnecting pusher");
            mPusher.disconnect();
        }
    }

    /**
     * Empty strings are dropped. The rest are posted to the main looper, so AllenixManager always
     * receives packets on the main thread, whatever thread delivered the Pusher event.
     */
    private void processMessage(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run () {
                AllenixManager.getInstance().injectOutOfVenueAllenixBeaconPacket(message);
            }
        });
    }

    private Pusher createPusherInstance(Context context) {
        Resources resources = context.getResources();
        PusherOptions options = new PusherOptions();

        // A non-empty cluster resource takes precedence; only when it is empty are the host, WSS
        // port and TLS flag read from resources. The API key is used in both cases.
        String cluster = resources.getString(R.string.pusher_cluster);
        if (cluster.length() > 0) {
            options.setCluster(cluster);
        }
        else {
            options.setHost(resources.getString(R.string.pusher_host));
            options.setWssPort(resources.getInteger(R.integer.pusher_wss_port));
            options.setUseTLS(resources.getBoolean(R.bool.pusher_use_tls));
        }
        return new Pusher(resources.getString(R.string.pusher_api_key), options);
    }
}
