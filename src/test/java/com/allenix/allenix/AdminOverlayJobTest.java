/*
 * Enters an event through the normal launch flow, then hands two system packets straight to
 * AllenixManager.onMessageReceived and reads the luminaire's admin text views. The second packet's
 * RSSI replacing the first shows the overlay tracks the latest packet.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.ui.LuminaireActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class AdminOverlayJobTest extends ServedAppTest {

    @Test
    public void systemPacketsFillTheAdminOverlay() throws Exception {
        LuminaireActivity luminaire = AppStart.enter(launchWithEventContent().get()).get();
        // Same 31-byte layout as BeaconMessagesJobTest.scan, with the 16 message bytes at offsets
        // 13-28 and two hex characters per byte.
        byte[] packet = new byte[31];
        for (int i = 0; i < 16; i++) {
            packet[13 + i] = (byte) Integer.parseInt(BeaconMessagesJobTest.STANDBY_HEARTBEAT.substring(2 * i, 2 * i + 2), 16);
        }
        AllenixManager.getInstance().onMessageReceived(packet, -61, true);
        // Idling lets the work that onMessageReceived posts to the main thread update the views
        // before the next packet arrives.
        ShadowLooper.idleMainLooper();
        AllenixManager.getInstance().onMessageReceived(packet, -60, true);
        ShadowLooper.idleMainLooper();

        assertEquals("RSSI: -60", text(luminaire, R.id.rssi_tv));
        assertEquals("Brand: ALLENIX", text(luminaire, R.id.brand_tv));
        assertEquals("Standby: ON", text(luminaire, R.id.standby_tv));
        // The expected text is the message split into groups of four hex characters, four groups
        // per line.
        assertEquals("BA11 5001 1000 4047\n8000 0100 0000 0000", text(luminaire, R.id.message_data_tv));
    }

    private static String text(LuminaireActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
