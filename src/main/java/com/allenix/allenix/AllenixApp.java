/*
 * Application subclass that, when the process starts, stores itself in a static slot, creates the
 * shared preferences store, and initializes Firebase, the app manager and the push channel in that
 * order. Its helpers open the main screen or the error screen from the application context.
 */
package com.allenix.allenix;

import android.app.Application;
import android.content.Intent;

import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.notifications.NotificationManager;
import com.allenix.allenix.ui.ErrorActivity;
import com.allenix.allenix.ui.MainActivity;
import com.google.firebase.FirebaseApp;

import net.grandcentrix.tray.AppPreferences;

public class AllenixApp extends Application {

    private AppPreferences mAppPreferences;
    private static AllenixApp sInstance;

    public static AllenixApp get() {
        return sInstance;
    }

    public AppPreferences getPrefs() {
        return mAppPreferences;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, and the preferences before the initialize calls, so that
        // code reached from those calls already finds get() and getPrefs() set.
        sInstance = this;
        mAppPreferences = new AppPreferences(this);
        FirebaseApp.initializeApp(this);
        AllenixManager.getInstance().initialize(getApplicationContext());
        NotificationManager.getInstance().initializePushChannel();
    }

    public void showMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        // A start from a non-activity context needs NEW_TASK, or Android refuses to launch it.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
    }

    public void showError(String message, boolean isVersionError) {
        Intent errIntent = new Intent(this, ErrorActivity.class);
        // The message and the version-error flag travel as extras under these two keys.
        errIntent.putExtra("message", message);
        errIntent.putExtra("isVersionError", isVersionError);
        errIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(errIntent);
    }
}
