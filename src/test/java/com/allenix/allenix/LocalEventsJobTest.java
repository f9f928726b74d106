/*
 * Checks that the event bundled with the app is offered in the chooser next to served ones, as
 * "Local Light Show", because the local events are not cleared here. Picking it makes "local-demo"
 * the active event. It also unpacks the bundled pack, which leads DataManager to load colours and
 * puts colors.json under the event's media folder.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.ui.MainActivity;

import org.junit.Test;

import java.io.File;

public class LocalEventsJobTest extends ServedAppTest {

    @Test
    public void theBundledEventIsOfferedAndUnpacksTheBundledPack() throws Exception {
        MainActivity main = AppStart.launch().get();
        assertTrue(AppStart.waitFor(() -> AppStart.chooser(main) != null));
        AppStart.chooserRow(main, "Local Light Show").performClick();

        // A non-empty colour list is the sign that the pack has been unpacked and loaded.
        assertTrue(AppStart.waitFor(() -> DataManager.getInstance().getColors().size() > 0));
        assertEquals("local-demo", AllenixManager.getInstance().getEventManager().getActiveEvent().id);
        assertTrue(new File(main.getFilesDir(), "local-demo/media/media/colors.json").isFile());
    }
}
