/*
 * Serves the several-events data, picks the beacon event and accepts the live content update, then
 * expects the Bad Download dialog. The pack folder must be absent from the files directory
 * afterwards and the event must still report an update, so the download is offered again.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class BadPackJobTest extends ServedAppTest {

    @Override
    protected File dataFolder() {
        return new File("src/test/resources/servers/several");
    }

    @Test
    public void aPackWithoutTheMediaFoldersIsRefusedAndOfferedAgain() throws Exception {
        MainActivity main = AppStart.launch().get();
        assertTrue(AppStart.waitFor(() -> AppStart.chooser(main) != null));
        AppStart.chooserRow(main, "Beacon Night").performClick();
        assertTrue(AppStart.waitFor(() -> ContentPackJobTest.isShowing("Update Live Content")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppStart.waitFor(() -> ContentPackJobTest.isShowing("Bad Download")));
        // The refused pack is never kept under the event's folder in the app's files directory.
        assertFalse(new File(main.getFilesDir(), "ble-event/bad-pack").exists());
        assertTrue(AllenixManager.getInstance().getEventManager().isMediaPackUpdateAvailable());
    }
}
