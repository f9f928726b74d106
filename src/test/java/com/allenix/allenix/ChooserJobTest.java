/*
 * Exercises the event chooser against the several-events server data: which events are listed, a
 * wrong and a right password, Cancel, the poster versus placeholder views, an active event dropped
 * for an expiry date that does not parse, and a chooser requested while the app is stopped
 * appearing on return. The steps wait or idle the looper because event loading, dialogs and images
 * all finish through posts to the main thread.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.ui.EventChooserFragment;
import com.allenix.allenix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ChooserJobTest extends ServedAppTest {

    @Override
    protected File dataFolder() {
        return new File("src/test/resources/servers/several");
    }

    @Test
    public void offeredEventsAreListedAndPasswordsChecked() throws Exception {
        ActivityController<MainActivity> controller = AppStart.launch();
        MainActivity main = controller.get();
        assertTrue(AppStart.waitFor(() -> AppStart.chooser(main) != null));
        RecyclerView list = AppStart.chooser(main).getDialog().findViewById(R.id.events_rv);
        assertEquals("three server events beside the local one; the expired and the undated one dropped",
                4, list.getAdapter().getItemCount());
        assertNotNull(AppStart.chooserRow(main, "Local Light Show"));
        assertNull(AppStart.chooserRow(main, "Last Year"));

        enterPassword(main, "Members Night", "wrong");
        assertEquals("Invalid Password", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(AllenixManager.getInstance().getEventManager().getActiveEvent());

        AppStart.chooser(main).getDialog().findViewById(R.id.cancel_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(AppStart.chooser(main));
        assertNull(AllenixManager.getInstance().getEventManager().getActiveEvent());

        // findEvents asks the server again, and the chooser comes back asynchronously, hence the
        // waitFor.
        AllenixManager.getInstance().findEvents();
        assertTrue(AppStart.waitFor(() -> AppStart.chooser(main) != null));
        enterPassword(main, "Members Night", "secret");
        // The right password both makes the event active and closes the chooser.
        assertEquals("locked-event", AllenixManager.getInstance().getEventManager().getActiveEvent().id);
        assertNull(AppStart.chooser(main));

        // A poster that fails to load hides; the placeholder shows again once the event is gone,
        // here for an expiry date that does not parse.
        ImageView poster = main.findViewById(R.id.event_poster_iv);
        assertTrue(AppStart.waitFor(() -> {
            // Picasso delivers its results in batches, 200 ms apart.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return poster.getVisibility() == View.GONE;
        }));
        // expiryDate is a public field, so an unparsable value is set directly on the active
        // event.
        AllenixManager.getInstance().getEventManager().getActiveEvent().expiryDate = "soon";
        // Pausing and resuming drives the activity through onResume again, after which the active
        // event is gone and the placeholder shows.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(AllenixManager.getInstance().getEventManager().getActiveEvent());
        assertEquals(View.VISIBLE, poster.getVisibility());

        // A chooser asked for while the app is stopped shows when it comes back.
        controller.pause().stop();
        AllenixManager.getInstance().findEvents();
        // Looks for the fragment itself rather than a showing dialog, since the activity is
        // stopped at this point.
        assertTrue(AppStart.waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof EventChooserFragment)));
        // restart, start and resume bring the activity back in the normal lifecycle order, after
        // which the chooser dialog must show.
        controller.restart().start().resume();
        assertTrue(AppStart.waitFor(() -> AppStart.chooser(main) != null));
    }

    private static void enterPassword(MainActivity main, String eventName, String password) {
        // Clicking a locked event's row opens a password dialog instead of choosing the event.
        AppStart.chooserRow(main, eventName).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Password Required", Shadows.shadowOf(passwordDialog).getTitle());
        // The password field is found by walking the dialog's decor view rather than by an id.
        EditText passwordField = findEditText(passwordDialog.getWindow().getDecorView());
        passwordField.setText(password);
        // The positive button submits the password, and idling lets the outcome, an alert or the
        // chosen event, appear.
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
