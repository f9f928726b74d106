/*
 * Stand-in for Firebase (com.google.firebase), a push service that can't be had here.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sInstance;

    /**
     * Never returns null, unlike Firebase, which gives null when no options are found in the app's
     * resources.
     */
    public static FirebaseApp initializeApp(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseApp();
        }
        return sInstance;
    }
}
