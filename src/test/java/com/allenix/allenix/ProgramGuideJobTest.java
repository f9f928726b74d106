/*
 * Feeds program-guide packets into the running app, then checks the visible widget ids, the guide
 * list's row count and the saved widget states. Each packet is built as a bit string, the header
 * followed by 8-bit records, and turned into hex. The main looper is idled so that posted UI work
 * runs before the checks.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.programguide.ProgramGuideManager;
import com.allenix.allenix.components.programguide.widgets.BaseProgramGuideWidget;
import com.allenix.allenix.helpers.Utils;
import com.allenix.allenix.ui.LuminaireActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

public class ProgramGuideJobTest extends ServedAppTest {

    // brand, show, id, type CUSTOM, sub-type program guide: the first 48 bits
    private static final String HEADER = Utils.hexToBinary("BA1150011E01");

    @Test
    public void liveUpdatesChangeTheWidgetsShownAndAreSaved() throws Exception {
        LuminaireActivity luminaire = AppStart.enter(launchWithEventContent().get()).get();
        RecyclerView guide = luminaire.findViewById(R.id.dynamic_event_details_rv);
        assertEquals("[1, 2, 4, 5]", visibleWidgets());

        // one packet: widget 3 on, widget 1 off
        inject(Utils.binaryToHex(HEADER + "0" + record(3, true) + record(1, false)));
        // Runs the posted main-thread work before the views are read.
        ShadowLooper.idleMainLooper();
        assertEquals("[2, 3, 4, 5]", visibleWidgets());
        assertEquals(4, guide.getAdapter().getItemCount());
        // The states are saved as JSON under a key that holds the event id.
        assertTrue(AllenixApp.get().getPrefs().getString("WidgetStates_demo-event", "")
                .contains("\"3\":{\"active\":\"true\""));

        // two chunks of update 1; the last record spans them
        String records = record(1, true) + record(2, true) + record(3, true) + record(1, true)
                + record(2, true) + record(3, true) + record(2, false) + record(3, false);
        String chunkHeader = HEADER + "1" + "001";
        // Each chunk header is 64 bits: the chunk flag 1, update 001, the chunk number, then the
        // count 2. Chunk one takes 63 of the 64 record bits, which leaves the last record's active
        // bit for chunk two. The trailing 0 is there because the decoder drops a payload's last
        // bit.
        String first = chunkHeader + "000001" + "000010" + records.substring(0, 63) + "0";
        String second = chunkHeader + "000010" + "000010" + records.substring(63);
        inject(Utils.binaryToHex(first));
        assertEquals("[2, 3, 4, 5]", visibleWidgets());
        inject(Utils.binaryToHex(second));
        ShadowLooper.idleMainLooper();
        // The records apply in order: 1 on, 2 on, 3 on, the same again, then 2 off and 3 off.
        // Widgets 4 and 5 are never touched.
        assertEquals("[1, 4, 5]", visibleWidgets());
        assertEquals(3, guide.getAdapter().getItemCount());

        // Another event's guide of the same version is built anew.
        Event other = new Gson().fromJson("{\"_id\": \"other-event\"}", Event.class);
        // Renames widget 1 to 6; the replace relies on the JSON's exact spacing.
        other.programGuideJson = AllenixManager.getInstance().getEventManager().getActiveEvent().programGuideJson
                .replace("\"id\": \"1\", \"type\": \"single_image\"", "\"id\": \"6\", \"type\": \"single_image\"");
        AllenixManager.getInstance().getEventManager().selectEvent(other);
        ShadowLooper.idleMainLooper();
        // Widget 2 is back on, so demo-event's saved states are not carried over to this event.
        assertEquals("[6, 2, 4, 5]", visibleWidgets());
    }

    /**
     * Builds the id zero-padded to seven bits, then 1 for on; record(3, true) is 00000111. Ids
     * above 127 make substring throw.
     */
    private static String record(int id, boolean active) {
        String bits = Integer.toBinaryString(id);
        return "0000000".substring(bits.length()) + bits + (active ? "1" : "0");
    }

    private static String visibleWidgets() {
        List<String> ids = new ArrayList<>();
        for (BaseProgramGuideWidget widget : ProgramGuideManager.getInstance().getVisibleWidgets()) {
            ids.add(widget.getIdentity());
        }
        return ids.toString();
    }
}
