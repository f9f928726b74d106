/*
 * Walks the full life of a content pack from the event chooser: a download that fails to write, a
 * download that succeeds and loads its data, and deleting the pack. Each attempt picks "Demo Light
 * Show" in the chooser and answers yes on the "Update Live Content" dialog. After the pack loads,
 * the test reads colours and notifications through DataManager and checks the unpacked scripts
 * file. isShowing is shared with other tests to match the newest alert dialog by its title.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

public class ContentPackJobTest extends ServedAppTest {

    @Test
    public void thePackDownloadsOnYesLoadsAndCanBeDeleted() throws Exception {
        MainActivity main = AppStart.launch().get();
        assertTrue(AppStart.waitFor(() -> AppStart.chooser(main) != null));
        AppStart.chooserRow(main, "Demo Light Show").performClick();

        // A pack that can't be written leaves no progress dialog behind.
        File blocker = new File(main.getFilesDir(), "demo-pack.zip/blocker");
        // Making demo-pack.zip a directory with a child in it means the pack file can't be written
        // to that path. The test then checks that the failed write still closes the dialog.
        assertTrue(blocker.mkdirs());
        assertTrue(AppStart.waitFor(() -> isShowing("Update Live Content")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppStart.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        // Only the inner directory is removed here. demo-pack.zip stays behind as an empty
        // directory.
        assertTrue(blocker.delete());

        // The chooser was used up by the failed attempt, so a new event search is needed to show
        // it again before the second try.
        AllenixManager.getInstance().findEvents();
        assertTrue(AppStart.waitFor(() -> AppStart.chooser(main) != null));
        AppStart.chooserRow(main, "Demo Light Show").performClick();
        assertTrue(AppStart.waitFor(() -> isShowing("Update Live Content")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The colour list stays empty until the pack's data has loaded, so a non-empty list is the
        // sign to go on checking values.
        assertTrue(AppStart.waitFor(() -> DataManager.getInstance().getColors().size() > 0));
        // The values are checked at positions 1 and 3 of the loaded colour list, so the order in
        // the pack's data matters.
        assertEquals("FF0000", DataManager.getInstance().getColors().get(1));
        assertEquals("0000FFFF", DataManager.getInstance().getColors().get(3));
        assertEquals("Doors are open", DataManager.getInstance().getEventDefinedNotifications().get(1).getAlertTitle());
        File pack = new File(main.getFilesDir(), "demo-event/demo-pack");
        assertTrue(new File(pack, "media/data/scripts.json").isFile());

        // Searching again rebuilds the chooser, and now its row for the downloaded event shows the
        // delete button.
        AllenixManager.getInstance().findEvents();
        assertTrue(AppStart.waitFor(() -> AppStart.chooser(main) != null));
        View delete = AppStart.chooserRow(main, "Demo Light Show").findViewById(R.id.delete_event_ib);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Idling the looper lets the posted confirmation dialog show before its title is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(isShowing(main.getString(R.string.delete_content)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Answering yes removes the pack folder from disk and also empties the event's
        // notifications held in DataManager.
        assertFalse(pack.exists());
        assertEquals(0, DataManager.getInstance().getEventDefinedNotifications().size());
    }

    /**
     * Returns false when no dialog has been shown yet, or when the newest one is closed.
     * String.valueOf turns a null title into the text "null" instead of throwing.
     */
    static boolean isShowing(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && title.equals(String.valueOf(Shadows.shadowOf(dialog).getTitle()));
    }
}
