/*
 * Launch helpers shared by the Robolectric job tests. launch builds MainActivity as the home
 * screen would, enter moves on to LuminaireActivity, chooser and chooserRow find the event chooser
 * dialog and its rows, and waitFor polls while background threads post results back. Each step
 * idles the main looper, because the app posts its UI work there and assertions would otherwise
 * run before that work.
 */
package com.allenix.allenix;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.allenix.allenix.ui.LuminaireActivity;
import com.allenix.allenix.ui.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Starts the app as Android does: the manifest's content providers, then the launcher activity
 * with the launcher intent, and lets the main looper run.
 */
public class AppStart {

    public static ActivityController<MainActivity> launch() {
        // Robolectric does not set up manifest content providers by itself, so these two are
        // created before any activity, as on a device, giving the process lifecycle owner and
        // Picasso their initialisation.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                "com.allenix.allenix.lifecycle-process");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.allenix.allenix.com.squareup.picasso");
        // setClassName makes the intent explicit with the app's package and activity, the same
        // MAIN/LAUNCHER intent the home screen sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.allenix.allenix", MainActivity.class.getName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Taps Enter on the event screen and starts the activity that it asks for.
     */
    public static ActivityController<LuminaireActivity> enter(MainActivity main) {
        main.findViewById(R.id.enter_event_btn).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity also removes the intent from the recorded queue, so a later call
        // sees only activities started after this one.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        ActivityController<LuminaireActivity> controller =
                Robolectric.buildActivity(LuminaireActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * The event chooser while it shows, else null.
     */
    public static DialogFragment chooser(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // A DialogFragment counts only while its dialog exists and is showing, so a dismissed
            // chooser or one not yet shown gives null.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    /**
     * The chooser's row for the named event.
     */
    public static View chooserRow(MainActivity main, String eventName) {
        RecyclerView list = chooser(main).getDialog().findViewById(R.id.events_rv);
        // Only rows the RecyclerView has laid out are children, so an event that is scrolled off
        // screen is not found and null is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (eventName.equals(((TextView) row.findViewById(R.id.event_name_tv)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Lets the main looper run, as the network and background threads post to it, until the
     * condition holds or ten seconds have passed.
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The deadline is wall-clock time, not looper time, because background threads really run.
        // Each round idles the looper, checks the condition, then sleeps 20 ms so those threads
        // can progress.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
