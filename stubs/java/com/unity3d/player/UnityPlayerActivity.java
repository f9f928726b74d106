/*
 * Stand-in for Unity's UnityPlayerActivity: an Activity whose content view is the UnityPlayer
 * stand-in, so the app's own views can be added on top of it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    /**
     * No pause, resume or focus calls reach the player, unlike Unity's activity, which forwards
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
