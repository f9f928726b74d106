/*
 * Stand-in for Google Play services' Nearby Messages (com.google.android.gms.nearby), a beacon
 * scanning service that can't be had here. See messages.MessagesClient.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;

public class Nearby {

    private static final MessagesClient sMessagesClient = new MessagesClient();

    /**
     * Ignores the context, whereas the Play services client is built with it.
     */
    public static MessagesClient getMessagesClient(Context context) {
        return sMessagesClient;
    }
}
