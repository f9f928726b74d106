/*
 * Stand-in for Unity's player (com.unity3d.player), the engine and renderer that draws the light
 * show; it is not rebuilt here. The player is a plain FrameLayout that holds the app's views, and
 * UnitySendMessage only logs what the app sends to the engine.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static final String LOG_TAG = "UnityPlayer";

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        Log.i(LOG_TAG, gameObject + "." + method + "(" + argument + ")");
    }
}
